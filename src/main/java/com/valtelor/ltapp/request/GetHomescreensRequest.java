/*
 * Fetches the home screen content for a language and builds a HomescreensList from it. Each page's
 * components become Item objects, chosen by their "type" value. Articles and playlists get text,
 * date and image fields. Videos also get media URLs, ad data and nested dates, events, locations,
 * people and tags lists. A missing required key anywhere throws, so one bad component fails the
 * whole request and no page is returned.
 */
package com.valtelor.ltapp.request;

import com.valtelor.ltapp.model.Date;
import com.valtelor.ltapp.model.DatesList;
import com.valtelor.ltapp.model.Event;
import com.valtelor.ltapp.model.EventsList;
import com.valtelor.ltapp.model.Homescreen;
import com.valtelor.ltapp.model.HomescreensList;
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
 * Parses an object whose "pages" array holds pages, each with a "components" array of items. Page
 * and item order follow the response; a page without components is left out.
 */
public class GetHomescreensRequest extends SpringAndroidSpiceRequest<HomescreensList>{

	/**
	 * Language, token and device id are only passed on to HttpManager.getHomeScreens.
	 */
	private String authToken;
	private String deviceId;
	private String language;
	
	public GetHomescreensRequest(String language, String authToken, String deviceId) {
		super(HomescreensList.class);
		// Clearing the retry policy means a failed load is reported rather than retried.
		setRetryPolicy(null);
		this.authToken = authToken;
		this.deviceId = deviceId;
		this.language = language;
	}

	@Override
	public HomescreensList loadDataFromNetwork() throws Exception {
		String response = HttpManager.getHomeScreens(language, authToken, deviceId);
		JSONObject jsonObject = new JSONObject(response);
		// The response must be an object with a "pages" array; a bare array or a missing key
		// throws JSONException.
		JSONArray homescreensArray = jsonObject.getJSONArray("pages");
		HomescreensList homescreensList = new HomescreensList();
		List<Homescreen> homescreens = new ArrayList<Homescreen>();
		for(int i =0; i < homescreensArray.length(); i ++){
			JSONObject homescreenObject = homescreensArray.getJSONObject(i);
			// Every page must have "components", so a page without that key fails the request;
			// only an empty array leads to the page being dropped below.
			JSONArray itemsArray = homescreenObject.getJSONArray("components");
			// The page title comes from "featured_text" and is null when that key is absent.
			String title = homescreenObject.optString("featured_text", null);
			ItemsList itemsList = new ItemsList();
			List<Item> items = new ArrayList<Item>();
			for(int j = 0; j < itemsArray.length(); j ++){
				JSONObject itemObject = itemsArray.getJSONObject(j);
				// The type string decides which fields are read. The Item is created before the
				// check, so a component of any other type is still added to the page with none of
				// its fields set.
				String type = itemObject.getString("type");
				Item item = new Item();
				// For articles the "content" key fills the description; id and title are required,
				// and the rest fall back to null.
				if(type.equals("article")){
					String dateCivil = itemObject.optString("date_civil", null);
					String dateHebrew = itemObject.optString("date_hebrew", null);
					String description = itemObject.optString("content", null);
					long id = itemObject.getLong("id");
					String imageUrl = itemObject.optString("image_url", null);
					String subtitle = itemObject.optString("subtitle", null);				
					String articleTitle = itemObject.getString("title");
					item.setDateCivil(dateCivil);
					item.setDateHebrew(dateHebrew);
					item.setDescription(description);
					item.setId(id);
					item.setImageUrl(imageUrl);
					item.setSubtitle(subtitle);
					item.setTitle(articleTitle);
					item.setType(type);
				}
				else if(type.equals("playlist")){
					String dateCivil = itemObject.optString("date_civil", null);
					String dateHebrew = itemObject.optString("date_hebrew", null);
					long id = itemObject.getLong("id");
					String imageUrl = itemObject.optString("image_url", null);
					String subtitle = itemObject.optString("subtitle", null);				
					String playlistTitle = itemObject.getString("title");
					item.setDateCivil(dateCivil);
					item.setDateHebrew(dateHebrew);
					item.setId(id);
					item.setImageUrl(imageUrl);
					item.setSubtitle(subtitle);
					item.setTitle(playlistTitle);
					item.setType(type);					
				}
				else if(type.equals("video")){
					// Ad id and placement keep these defaults, 0 and false, and urlAd stays null
					// unless an "ad" object is present.
					long adId = 0;
					boolean adPlacementBefore = false;
					String clipType = itemObject.optString("clip_type", null);
					String dateCivil = itemObject.optString("date_civil", null);
					String dateHebrew = itemObject.optString("date_hebrew", null);
					String description = itemObject.optString("description", null);					
					long id = itemObject.getLong("id");
					String imageUrl = itemObject.optString("image_url", null);
					boolean isBookmarked = itemObject.optBoolean("is_bookmarked", false);
					// Permission is required for videos, unlike the optional text fields, so a
					// video without it fails the request.
					String permission = itemObject.getString("permission");
					String urlAd = null;
					String urlAudioHigh = itemObject.optString("audio_hi", null);
					String urlAudioLow = itemObject.optString("audio_lo", null);
					String urlVideoHigh= itemObject.optString("video_hi", null);
					String urlVideolow = itemObject.optString("video_lo", null);
					String subtitle = itemObject.optString("subtitle", null);					
					String videoTitle = itemObject.getString("title");
					// The ad object is optional, but when it is present its id, is_before and url
					// keys must all be there.
					JSONObject adObject = itemObject.optJSONObject("ad");
					if(adObject != null){
						adId = adObject.getLong("id");
						adPlacementBefore = adObject.getBoolean("is_before");
						urlAd = adObject.getString("url");	
					}
					// Each nested list object is set on the item whether or not its JSON array is
					// present; setDates, setEvents, setPeople and setTags are called only when the
					// array exists.
					DatesList datesList = new DatesList();
					JSONArray datesArray = itemObject.optJSONArray("dates");
					if(datesArray != null){
						List<Date> dates = new ArrayList<Date>();
						for(int w = 0; w < datesArray.length(); w ++){
							JSONObject dateObject = datesArray.getJSONObject(w);
							// Inside the dates array both date keys are required, unlike the
							// optional top-level date fields.
							String datesDateCivil = dateObject.getString("date_civil");
							String datesDateHebrew = dateObject.getString("date_hebrew");
							Date date = new Date();
							date.setDateCivil(datesDateCivil);
							date.setDateHebrew(datesDateHebrew);
							dates.add(date);
						}
						datesList.setDates(dates);
					}
					EventsList eventsList = new EventsList();
					JSONArray eventsArray = itemObject.optJSONArray("events");
					if(eventsArray != null){
						List<Event> events = new ArrayList<Event>();
						for(int k = 0; k < eventsArray.length(); k ++){
							JSONObject eventObject =eventsArray.getJSONObject(k);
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
					// Locations are plain strings, kept in a bare ArrayList with no wrapper, and
					// the list stays empty when the array is absent.
					ArrayList<String> locations = new ArrayList<String>();
					JSONArray locationsArray = itemObject.optJSONArray("locations");
					if(locationsArray != null){
						for(int x = 0; x < locationsArray.length(); x ++){
							String name = locationsArray.getString(x);
							locations.add(name);
						}
					}
					PeopleList peopleList = new PeopleList();
					JSONArray peopleArray = itemObject.optJSONArray("people");
					if(peopleArray != null){
						List<Person> people = new ArrayList<Person>();
						for(int l = 0; l < peopleArray.length(); l ++){
							JSONObject personObject = peopleArray.getJSONObject(l);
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
					TagsList tagsList = new TagsList();
					JSONArray tagsArray = itemObject.optJSONArray("tags");
					if(tagsArray != null){
						List<Tag> tags = new ArrayList<Tag>();
						for(int m = 0; m < tagsArray.length(); m ++){
							JSONObject tagObject = tagsArray.getJSONObject(m);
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
					
					item.setAdId(adId);
					item.setAdBefore(adPlacementBefore);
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
					item.setPermission(permission);
					item.setUrlAd(urlAd);
					item.setUrlAudioHigh(urlAudioHigh);
					item.setUrlAudioLow(urlAudioLow);
					item.setUrlVideoHigh(urlVideoHigh);
					item.setUrlVideoLow(urlVideolow);
					item.setSubtitle(subtitle);
					item.setTagsList(tagsList);
					item.setTitle(videoTitle);					
					item.setType(type);					
				}
				// Every component is added, whatever its type; for example, components of type
				// video and quiz give a page with two items, the second one empty.
				items.add(item);
			}
			itemsList.setItems(items);
			Homescreen homescreen = new Homescreen();
			homescreen.setItemsList(itemsList);
			homescreen.setTitle(title);
			// A homescreen without items has no pager item.
			if (items.size() > 0) {
				homescreens.add(homescreen);
			}
		}
		// Pages keep response order, minus the dropped empty ones; for example, three pages with
		// 2, 0 and 1 components give two homescreens.
		homescreensList.setHomescreens(homescreens);
		return homescreensList;
	}
	
}
