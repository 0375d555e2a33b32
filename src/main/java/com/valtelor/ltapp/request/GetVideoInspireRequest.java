/*
 * Fetches one video for a category id and parses the returned JSON object into a single Item whose
 * type is always "video". The parsing follows the video branch of the search request, with extra
 * disc, program and running-time fields, a count on each date entry, and events read from
 * "event_types". Required keys are "id", "is_bookmarked", "permission" and "title", plus the three
 * ad keys when an ad is present and "count" on every list entry ("id" and "name" too for events,
 * people and tags). A missing one throws a JSONException and fails the request.
 */
package com.valtelor.ltapp.request;

import com.valtelor.ltapp.model.Date;
import com.valtelor.ltapp.model.DatesList;
import com.valtelor.ltapp.model.Event;
import com.valtelor.ltapp.model.EventsList;
import com.valtelor.ltapp.model.Item;
import com.valtelor.ltapp.model.PeopleList;
import com.valtelor.ltapp.model.Person;
import com.valtelor.ltapp.model.Tag;
import com.valtelor.ltapp.model.TagsList;
import com.valtelor.ltapp.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetVideoInspireRequest extends SpringAndroidSpiceRequest<Item> {
	
	private long categoryId;
	private String language;
	private String authToken;
	private String deviceId;
	
	public GetVideoInspireRequest(long categoryId, String language, String authToken, String deviceId) {
		
		super(Item.class);
		// Clears the retry policy, so a failed load is not retried.
		setRetryPolicy(null);
		
		this.categoryId = categoryId;
		this.language = language;
		this.authToken = authToken;
		this.deviceId = deviceId;
		
	}
	
	@Override
	public Item loadDataFromNetwork() throws Exception {
		
		String data = HttpManager.getVideoInspire(categoryId, language, authToken, deviceId);
	
		JSONObject jsonObject = new JSONObject(data);
		
		long adId = 0;
		boolean adIsBefore = false;
		String clipType = jsonObject.optString("clip_type", null);
		String dateCivil = jsonObject.optString("date_civil", null);
		String dateHebrew = jsonObject.optString("date_hebrew", null);
		String description = jsonObject.optString("description", null);
		// Disc number, program number and running time use -1 to mark an absent key, so a missing
		// value can be told apart from zero.
		int discNumber = jsonObject.optInt("disc_number", -1);
		long id = jsonObject.getLong("id");
		String imageUrl = jsonObject.optString("image_url", null);
		// Unlike the search request, "is_bookmarked" is required here, and a response without it
		// fails.
		boolean isBookmarked = jsonObject.getBoolean("is_bookmarked");
		String permissionType = jsonObject.getString("permission");
		int programNumber = jsonObject.optInt("program_number", -1);
		long runningTime = jsonObject.optLong("running_time", -1);
		String urlAd = null;
		String urlAudioHigh = jsonObject.optString("audio_hi", null);
		String urlAudioLow = jsonObject.optString("audio_lo", null);
		String urlVideoHigh = jsonObject.optString("video_hi", null);
		String urlVideolow = jsonObject.optString("video_lo", null);
		String subtitle = jsonObject.optString("subtitle", null);
		String title = jsonObject.getString("title");

		// When an "ad" object exists, all three of its keys are required; otherwise the ad
		// defaults above stand.
		JSONObject jsonObjectAd = jsonObject.optJSONObject("ad");
		if (jsonObjectAd != null) {
			adId = jsonObjectAd.getLong("id");
			adIsBefore = jsonObjectAd.getBoolean("is_before");
			urlAd = jsonObjectAd.getString("url");
		}
		
		DatesList datesList = new DatesList();
		
		JSONArray jsonArrayDates = jsonObject.optJSONArray("dates");
		if (jsonArrayDates != null) {
			
			List<Date> dates = new ArrayList<Date>();
			
			for (int i = 0; i < jsonArrayDates.length(); i++) {
				
				JSONObject jsonObjectDate = jsonArrayDates.getJSONObject(i);
				
				// Date entries here have a required "count" but optional civil and Hebrew dates,
				// the reverse of the search request's date entries.
				int count = jsonObjectDate.getInt("count");
				String datesDateCivil = jsonObjectDate.optString("date_civil", null);
				String datesDateHebrew = jsonObjectDate.optString("date_hebrew", null);
				
				Date date = new Date();
				date.setVideosCount(count);
				date.setDateCivil(datesDateCivil);
				date.setDateHebrew(datesDateHebrew);
				dates.add(date);
				
			}
			
			datesList.setDates(dates);
			
		}
		
		EventsList eventsList = new EventsList();
		
		// Events are read from the "event_types" key, not from "events" as in the search response.
		JSONArray jsonArrayEvents = jsonObject.optJSONArray("event_types");
		if (jsonArrayEvents != null) {
			
			List<Event> events = new ArrayList<Event>();

			for (int i = 0; i < jsonArrayEvents.length(); i++) {
				
				JSONObject jsonObjectEvent = jsonArrayEvents.getJSONObject(i);
				
				int videosCount = jsonObjectEvent.getInt("count");
				long eventsId = jsonObjectEvent.getLong("id");
				String name = jsonObjectEvent.getString("name");
				
				Event event = new Event();
				event.setVideosCount(videosCount);
				event.setId(eventsId);
				event.setName(name);
				
				events.add(event);
				
			}
			
			eventsList.setEvents(events);
			
		}
		
		// The locations list is always non-null and stays empty when the key is absent.
		ArrayList<String> locations = new ArrayList<String>();
		
		JSONArray jsonArrayLocations = jsonObject.optJSONArray("locations");
		if (jsonArrayLocations != null) {
			
			for (int i = 0; i < jsonArrayLocations.length(); i++) {
				
				String name = jsonArrayLocations.getString(i);
                
				locations.add(name);
                
            }
			
		}
		
		PeopleList peopleList = new PeopleList();
		
		JSONArray jsonArrayPeople = jsonObject.optJSONArray("people");
		if (jsonArrayPeople != null) {
			
			List<Person> people = new ArrayList<Person>();

			for (int i = 0; i < jsonArrayPeople.length(); i++) {
				
				JSONObject jsonObjectPeople = jsonArrayPeople.getJSONObject(i);
				
				int videosCount = jsonObjectPeople.getInt("count");
				long peopleId = jsonObjectPeople.getLong("id");
				String name = jsonObjectPeople.getString("name");
				
				Person person = new Person();
				person.setVideosCount(videosCount);
				person.setId(peopleId);
				person.setName(name);
				
				people.add(person);
				
			}
			
			peopleList.setPeople(people);
			
		}
		
		TagsList tagsList = new TagsList();
		
		JSONArray jsonArrayTags = jsonObject.optJSONArray("tags");
		if (jsonArrayTags != null) {
			
			List<Tag> tags = new ArrayList<Tag>();
			
			for (int i = 0; i < jsonArrayTags.length(); i++) {
				
				JSONObject jsonObjectTags = jsonArrayTags.getJSONObject(i);
				
				int videosCount = jsonObjectTags.getInt("count");
				long tagId = jsonObjectTags.getLong("id");
				String name = jsonObjectTags.getString("name");
				
				Tag tag = new Tag();
				tag.setVideosCount(videosCount);
				tag.setId(tagId);
				tag.setName(name);
				
				tags.add(tag);
				
			}
			
			tagsList.setTags(tags);
			
		}
		
		Item item = new Item();
		
		item.setAdId(adId);
		item.setAdBefore(adIsBefore);
		item.setFavorite(isBookmarked);
		item.setClipType(clipType);
		item.setDateCivil(dateCivil);
		item.setDateHebrew(dateHebrew);
		item.setDatesList(datesList);
		item.setDescription(description);
		item.setDiskNumber(discNumber);
		item.setEventsList(eventsList);
		item.setId(id);
		item.setImageUrl(imageUrl);
		item.setLocationsList(locations);
		item.setPeopleList(peopleList);
		item.setPermission(permissionType);
		item.setProgramNumber(programNumber);
		// Running time is divided by 1000 with integer truncation and narrowed to int, while -1
		// passes through unchanged. For example, 93500 becomes 93, and an absent value stays -1.
		item.setRunningTime((int) ((runningTime != -1) ? (runningTime / 1000) : -1));
		item.setUrlAd(urlAd);
		item.setUrlAudioHigh(urlAudioHigh);
		item.setUrlAudioLow(urlAudioLow);
		item.setUrlVideoHigh(urlVideoHigh);
		item.setUrlVideoLow(urlVideolow);
		item.setSubtitle(subtitle);
		item.setTagsList(tagsList);
		item.setTitle(title);
		// The type is fixed to "video"; no "type" key is read from this response.
		item.setType("video");
		
		return item;
		
	}
	
}
