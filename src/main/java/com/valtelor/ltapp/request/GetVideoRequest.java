/*
 * Fetches one video's details with HttpManager.getVideo and turns the JSON object reply into an
 * Item. The top-level fields, an optional ad block and five optional arrays (dates, event types,
 * locations, people, tags) are read in that order. The values are then copied onto a new Item.
 * Optional fields fall back to null, -1 or empty wrappers. A missing required key makes an
 * org.json getter throw, which fails the whole request.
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

public class GetVideoRequest extends SpringAndroidSpiceRequest<Item> {


	/**
	 * These inputs are kept until RoboSpice calls loadDataFromNetwork, and all four are passed
	 * unchanged to HttpManager.getVideo.
	 */
	private long videoId;
	private String language;
	private String authToken, deviceId;


	/**
	 * Item.class tells the base request its result type. Clearing the retry policy means a failed
	 * load is reported once rather than rerun by RoboSpice.
	 */
	public GetVideoRequest(long videoId, String language, String authToken, String deviceId) {
		super(Item.class);
		this.setRetryPolicy(null);
		this.videoId = videoId;
		this.language = language;
		this.authToken = authToken;
		this.deviceId = deviceId;
	}


	@Override
	public Item loadDataFromNetwork() throws Exception {

		String response = HttpManager.getVideo(videoId, language, authToken, deviceId);

		// The reply body must be a single JSON object, otherwise the constructor throws a
		// JSONException.
		JSONObject videoObject = new JSONObject(response);

		// The opt getters return the given fallback when a key is absent, so missing optional text
		// becomes null and missing numbers become -1.
		String clipType = videoObject.optString("clip_type", null);
		String dateCivil = videoObject.optString("date_civil", null);
		String dateHebrew = videoObject.optString("date_hebrew", null);
		String description = videoObject.optString("description", null);
		int diskNumber = videoObject.optInt("disc_number", -1);
		// The get getters throw when a key is absent or has the wrong type, so id, is_bookmarked,
		// permission and title are required.
		long id = videoObject.getLong("id");
		String imageUrl = videoObject.optString("image_url", null);
		boolean isBookmarked = videoObject.getBoolean("is_bookmarked");
		String permission = videoObject.getString("permission");
		int programNumber = videoObject.optInt("program_number", -1);
		long runningTime = videoObject.optLong("running_time", -1);
		// -1 stays as the unknown marker. Any other value is divided using integer division, so
		// 95500 becomes 95.
		if (runningTime != -1) runningTime /= 1000; // milliseconds to seconds
		String urlAudioHigh = videoObject.optString("audio_hi", null);
		String urlAudioLow = videoObject.optString("audio_lo", null);
		String urlVideoHigh = videoObject.optString("video_hi", null);
		String urlVideolow = videoObject.optString("video_lo", null);
		String subtitle = videoObject.optString("subtitle", null);
		String title = videoObject.getString("title");

		// These are the values used when the reply has no "ad" object: id 0, not before, no URL.
		long adId = 0;
		String urlAd = null;
		boolean isAdBefore = false;
		// Once an "ad" object is present, its id, is_before and url keys are all required.
		JSONObject adObject = videoObject.optJSONObject("ad");
		if (adObject != null) {
			adId = adObject.getLong("id");
			isAdBefore = adObject.getBoolean("is_before");
			urlAd = adObject.getString("url");
		}

		/*** dates ***/
		DatesList datesList = new DatesList();
		// The wrapper is created even when the "dates" array is absent, so the Item always
		// receives a non-null DatesList. Its list is set only when the array exists.
		JSONArray datesArray = videoObject.optJSONArray("dates");
		if (datesArray != null) {
			List<Date> dates = new ArrayList<Date>();
			for (int i = 0; i < datesArray.length(); i++) {
				JSONObject dateObject = datesArray.getJSONObject(i);
				// Each entry must be an object with an integer count. Either date string may be
				// missing.
				int count = dateObject.getInt("count");
				String datesDateCivil = dateObject.optString("date_civil", null);
				String datesDateHebrew = dateObject.optString("date_hebrew", null);
				Date date = new Date();
				date.setVideosCount(count);
				date.setDateCivil(datesDateCivil);
				date.setDateHebrew(datesDateHebrew);
				dates.add(date);
			}
			datesList.setDates(dates);
		}

		/*** events ***/
		EventsList eventsList = new EventsList();
		JSONArray eventsArray = videoObject.optJSONArray("event_types");
		if (eventsArray != null) {
			List<Event> events = new ArrayList<Event>();
			for (int i = 0; i < eventsArray.length(); i++) {
				// Event, person and tag entries share one shape: count, id and name, all required.
				JSONObject eventObject = eventsArray.getJSONObject(i);
				int count = eventObject.getInt("count");
				long eventId = eventObject.getLong("id");
				String name = eventObject.getString("name");
				Event event = new Event();
				event.setVideosCount(count);
				event.setId(eventId);
				event.setName(name);
				events.add(event);
			}
			eventsList.setEvents(events);
		}

		/*** locations ***/
		ArrayList<String> locations = new ArrayList<String>();
		// Locations are plain strings kept in reply order. An absent array leaves the list empty
		// rather than null.
		JSONArray locationsArray = videoObject.optJSONArray("locations");
		if (locationsArray != null) {
			for (int i = 0; i < locationsArray.length(); i++) {
				String name = locationsArray.getString(i);
				locations.add(name);
			}

		}

		/*** people ***/
		PeopleList peopleList = new PeopleList();
		JSONArray peopleArray = videoObject.optJSONArray("people");
		if (peopleArray != null) {
			List<Person> people = new ArrayList<Person>();
			for (int i = 0; i < peopleArray.length(); i++) {
				JSONObject personObject = peopleArray.getJSONObject(i);
				int count = personObject.getInt("count");
				long personId = personObject.getLong("id");
				String name = personObject.getString("name");
				Person person = new Person();
				person.setVideosCount(count);
				person.setId(personId);
				person.setName(name);
				people.add(person);
			}
			peopleList.setPeople(people);
		}

		/*** tags ***/
		TagsList tagsList = new TagsList();
		JSONArray tagsArray = videoObject.optJSONArray("tags");
		if (tagsArray != null) {
			List<Tag> tags = new ArrayList<Tag>();
			for (int i = 0; i < tagsArray.length(); i++) {
				JSONObject tagObject = tagsArray.getJSONObject(i);
				int count = tagObject.getInt("count");
				long tagId = tagObject.getLong("id");
				String name = tagObject.getString("name");
				Tag tag = new Tag();
				tag.setVideosCount(count);
				tag.setId(tagId);
				tag.setName(name);
				tags.add(tag);
			}
			tagsList.setTags(tags);
		}

		// The bookmark flag from the reply is stored as the Item's favorite state.
		Item item = new Item();
		item.setAdId(adId);
		item.setAdBefore(isAdBefore);
		item.setFavorite(isBookmarked);
		item.setClipType(clipType);
		item.setDateCivil(dateCivil);
		item.setDateHebrew(dateHebrew);
		item.setDatesList(datesList);
		item.setDescription(description);
		item.setDiskNumber(diskNumber);
		item.setEventsList(eventsList);
		item.setId(id);
		item.setImageUrl(imageUrl);
		item.setLocationsList(locations);
		item.setPeopleList(peopleList);
		item.setPermission(permission);
		item.setProgramNumber(programNumber);
		// The seconds value is narrowed to int, so a missing running time is still -1 here.
		item.setRunningTime((int)runningTime);
		item.setUrlAd(urlAd);
		item.setUrlAudioHigh(urlAudioHigh);
		item.setUrlAudioLow(urlAudioLow);
		item.setUrlVideoHigh(urlVideoHigh);
		item.setUrlVideoLow(urlVideolow);
		item.setSubtitle(subtitle);
		item.setTagsList(tagsList);
		item.setTitle(title);
		// The type is set to "video" regardless of clip_type, which is stored separately.
		item.setType("video");

		return item;

	}

}
