/*
 * Fetches search results for a query and turns the returned JSON array into an ItemsList with one
 * Item per array element, in server order. HttpManager.getSearch makes the call with the stored
 * query, language, auth token and device id. loadDataFromNetwork then reads each element's "type"
 * field: playlists get only a few fields filled, while videos also get media URLs, ad data and
 * related lists. A missing required key raises a JSONException, which leaves the method and fails
 * the whole request.
 */
package com.valtelor.ltapp.request;

import com.valtelor.ltapp.model.Date;
import com.valtelor.ltapp.model.DatesList;
import com.valtelor.ltapp.model.Event;
import com.valtelor.ltapp.model.EventsList;
import com.valtelor.ltapp.model.Item;
import com.valtelor.ltapp.model.ItemsList;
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

/**
 * Request whose result type is ItemsList; the four constructor arguments are kept as given and
 * used only for the single network call.
 */
public class GetSearchRequest extends SpringAndroidSpiceRequest<ItemsList> {
	
	private String authToken;
	private String deviceId;
	private String language;
	private String searchQuery;
	
	public GetSearchRequest(String searchQuery, String language, String authToken, String deviceId) {
		
		super(ItemsList.class);
		// Clears the retry policy, so a failed load is not retried by the spice service.
		setRetryPolicy(null);
		
		this.authToken = authToken;
		this.deviceId = deviceId;
		this.language = language;
		this.searchQuery = searchQuery;
		
	}
	
	@Override
	public ItemsList loadDataFromNetwork() throws Exception {
		
		// The response body must be a JSON array at top level; a JSON object or malformed text
		// makes the JSONArray constructor throw.
		String data = HttpManager.getSearch(searchQuery, language, authToken, deviceId);
		
		JSONArray jsonArray = new JSONArray(data);
		
		ItemsList itemsList = new ItemsList();
		List<Item> items = new ArrayList<Item>();
		
		for (int i = 0; i < jsonArray.length(); i++) {
			
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			
			// "type" is required, so an element without it aborts the whole search instead of
			// being skipped.
			String type = jsonObject.getString("type");
			Item item = new Item();
			
			// Playlists require only "id" and "title"; the two dates, the image URL and the
			// subtitle stay null when their keys are absent.
			if (type.equals("playlist")) {
				
				String dateCivil = jsonObject.optString("date_civil", null);
				String dateHebrew = jsonObject.optString("date_hebrew", null);
				long id = jsonObject.getLong("id");
				String imageUrl = jsonObject.optString("image_url", null);
				String subtitle = jsonObject.optString("subtitle", null);
				String title = jsonObject.getString("title");
				
				item.setDateCivil(dateCivil);
				item.setDateHebrew(dateHebrew);
				item.setId(id);
				item.setImageUrl(imageUrl);
				item.setSubtitle(subtitle);
				item.setTitle(title);
				item.setType(type);
				
			} else if (type.equals("video")) {
				
				// Video defaults: adId 0, adIsBefore false and urlAd null stand unless an "ad"
				// object is present. "is_bookmarked" defaults to false, while "id", "permission"
				// and "title" are required.
				long adId = 0;
				boolean adIsBefore = false;
				String clipType = jsonObject.optString("clip_type", null);
				String dateCivil = jsonObject.optString("date_civil", null);
				String dateHebrew = jsonObject.optString("date_hebrew", null);
				String description = jsonObject.optString("description", null);
				long id = jsonObject.getLong("id");
				String imageUrl = jsonObject.optString("image_url", null);
				boolean isBookmarked = jsonObject.optBoolean("is_bookmarked", false);
				String permissionType = jsonObject.getString("permission");
				String urlAd = null;
				String urlAudioHigh = jsonObject.optString("audio_hi", null);
				String urlAudioLow = jsonObject.optString("audio_lo", null);
				String urlVideoHigh = jsonObject.optString("video_hi", null);
				String urlVideolow = jsonObject.optString("video_lo", null);
				String subtitle = jsonObject.optString("subtitle", null);
				String title = jsonObject.getString("title");
				
				// When an "ad" object exists, its "id", "is_before" and "url" keys are all
				// required, so a partial ad object fails the whole search.
				JSONObject jsonObjectAd = jsonObject.optJSONObject("ad");
				if (jsonObjectAd != null) {
					adId = jsonObjectAd.getLong("id");
					adIsBefore = jsonObjectAd.getBoolean("is_before");
					urlAd = jsonObjectAd.getString("url");
				}
				
				// Each related list object is created even when its key is absent; in that case
				// setDates, setEvents, setPeople or setTags is never called, and the Item gets the
				// object as its constructor left it.
				DatesList datesList = new DatesList();
				
				JSONArray jsonArrayDates = jsonObject.optJSONArray("dates");
				if (jsonArrayDates != null) {
					
					List<Date> dates = new ArrayList<Date>();
					
					for (int j = 0; j < jsonArrayDates.length(); j++) {
						
						JSONObject jsonObjectDate = jsonArrayDates.getJSONObject(j);
						
						// Both dates are required here, unlike the item-level dates read with
						// optString, so a date entry missing either key throws.
						String date_civil = jsonObjectDate.getString("date_civil");
						String date_hebrew = jsonObjectDate.getString("date_hebrew");
						
						Date date = new Date();
						date.setDateCivil(date_civil);
						date.setDateHebrew(date_hebrew);
						dates.add(date);
						
					}
					
					datesList.setDates(dates);
					
				}
				
				EventsList eventsList = new EventsList();
				
				JSONArray jsonArrayEvents = jsonObject.optJSONArray("events");
				if (jsonArrayEvents != null) {
					
					List<Event> events = new ArrayList<Event>();
					
					for (int j = 0; j < jsonArrayEvents.length(); j++) {
						
						JSONObject jsonObjectEvent = jsonArrayEvents.getJSONObject(j);
						
						// Events, people and tags share one entry shape: a required integer
						// "count", long "id" and string "name".
						int videosCount = jsonObjectEvent.getInt("count");
						long eventId = jsonObjectEvent.getLong("id");
						String name = jsonObjectEvent.getString("name");
						
						Event event = new Event();
						event.setVideosCount(videosCount);
						event.setId(eventId);
						event.setName(name);
						events.add(event);
						
					}
					
					eventsList.setEvents(events);
					
				}
				
				// Locations are plain strings; this list is always non-null and stays empty when
				// the key is absent.
				ArrayList<String> locations = new ArrayList<String>();
				
				JSONArray jsonArrayLocations = jsonObject.optJSONArray("locations");
				if (jsonArrayLocations != null) {
					
					for (int j = 0; j < jsonArrayLocations.length(); j++) {
						
						String name = jsonArrayLocations.getString(j);
						
						locations.add(name);
						
					}
					
				}
				
				PeopleList peopleList = new PeopleList();
				
				JSONArray jsonArrayPeople = jsonObject.optJSONArray("people");
				if (jsonArrayPeople != null) {
					
					List<Person> people = new ArrayList<Person>();
					
					for (int j = 0; j < jsonArrayPeople.length(); j++) {
						
						JSONObject jsonObjectPerson = jsonArrayPeople.getJSONObject(j);
						
						int videosCount = jsonObjectPerson.getInt("count");
						long personId = jsonObjectPerson.getLong("id");
						String name = jsonObjectPerson.getString("name");
						
						Person person = new Person();
						person.setVideosCount(videosCount);
						person.setId(personId);
						person.setName(name);
						people.add(person);
						
					}
					
					peopleList.setPeople(people);
					
				}
				
				TagsList tagsList = new TagsList();
				
				JSONArray jsonArrayTags = jsonObject.optJSONArray("tags");
				if (jsonArrayTags != null) {
					
					List<Tag> tags = new ArrayList<Tag>();
					
					for (int j = 0; j < jsonArrayTags.length(); j++) {
						
						JSONObject jsonObjectTag = jsonArrayTags.getJSONObject(j);
					
						int videosCount = jsonObjectTag.getInt("count");
						long tagId = jsonObjectTag.getLong("id");
						String name = jsonObjectTag.getString("name");
						
						Tag tag = new Tag();
						tag.setVideosCount(videosCount);
						tag.setId(tagId);
						tag.setName(name);
						tags.add(tag);
						
					}
					
					tagsList.setTags(tags);
					
				}
				
				item.setAdId(adId);
				item.setAdBefore(adIsBefore);
				item.setFavorite(isBookmarked);
				item.setClipType(clipType);
				item.setDateCivil(dateCivil);
				item.setDateHebrew(dateHebrew);
				item.setDatesList(datesList);
				item.setDescription(description);
				item.setEventsList(eventsList);
				item.setId(id);
				item.setImageUrl(imageUrl);
				item.setLocationsList(locations);
				item.setPeopleList(peopleList);
				item.setPermission(permissionType);
				item.setUrlAd(urlAd);
				item.setUrlAudioHigh(urlAudioHigh);
				item.setUrlAudioLow(urlAudioLow);
				item.setUrlVideoHigh(urlVideoHigh);
				item.setUrlVideoLow(urlVideolow);
				item.setSubtitle(subtitle);
				item.setTagsList(tagsList);
				item.setTitle(title);
				// The type is copied from the response string, which in this branch is always
				// "video".
				item.setType(type);
				
			}
			
			// An element whose type is neither "playlist" nor "video" is still added as a fresh
			// Item with no fields set, so the result keeps one entry per array element. For
			// example, a three-element array with one unknown type yields three items, one of them
			// empty.
			items.add(item);
			
		}
		
		itemsList.setItems(items);
		
		return itemsList;
		
	}
	
}
