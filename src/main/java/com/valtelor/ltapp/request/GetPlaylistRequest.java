/*
 * Fetches a playlist by id and language and turns the "videos" array of the response object into
 * an ItemsList of video Items, in response order. Each video gets the same media, ad and text
 * fields as video components on the home screen, but no dates, events, locations, people or tags
 * lists.
 */
package com.valtelor.ltapp.request;

import com.valtelor.ltapp.model.Item;
import com.valtelor.ltapp.model.ItemsList;
import com.valtelor.ltapp.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPlaylistRequest extends SpringAndroidSpiceRequest<ItemsList>{

	private String language;
	private String authToken;
	private String deviceId;
	/**
	 * The playlist id only selects what HttpManager.getPlaylist loads; it is not stored on the
	 * items.
	 */
	private long playlistId;
	
	public GetPlaylistRequest(long playlistId, String language, String authToken, String deviceId) {
		super(ItemsList.class);
		// Clearing the retry policy means a failed load is reported rather than retried.
		setRetryPolicy(null);
		this.language = language;
		this.authToken = authToken;
		this.deviceId = deviceId;
		this.playlistId = playlistId;
	}

	@Override
	public ItemsList loadDataFromNetwork() throws Exception {
		String response = HttpManager.getPlaylist(playlistId, language, authToken, deviceId);
		JSONObject jsonObject = new JSONObject(response);
		// The response must be an object with a "videos" array; otherwise JSONException fails the
		// request.
		JSONArray videosArray = jsonObject.getJSONArray("videos");
		ItemsList itemsList = new ItemsList();
		List<Item> videos = new ArrayList<Item>();
		for(int i = 0; i < videosArray.length(); i ++){
			JSONObject videoObject = videosArray.getJSONObject(i);
			// These defaults, 0, false and a null ad URL, stay unless the video has an "ad"
			// object.
			long adId = 0;
			boolean adPlacementBefore = false;
			String clipType = videoObject.optString("clip_type", null);
			String dateCivil = videoObject.optString("date_civil", null);
			String dateHebrew = videoObject.optString("date_hebrew", null);
			String description = videoObject.optString("description", null);					
			// Id, permission and title are required on every video, and a missing one throws so no
			// list is returned; the other fields fall back to null or false.
			long id = videoObject.getLong("id");
			String imageUrl = videoObject.optString("image_url", null);
			boolean isBookmarked = videoObject.optBoolean("is_bookmarked", false);
			String permission = videoObject.getString("permission");
			String urlAd = null;
			String urlAudioHigh = videoObject.optString("audio_hi", null);
			String urlAudioLow = videoObject.optString("audio_lo", null);
			String urlVideoHigh= videoObject.optString("video_hi", null);
			String urlVideolow = videoObject.optString("video_lo", null);
			String subtitle = videoObject.optString("subtitle", null);					
			String title = videoObject.getString("title");
			JSONObject adObject = videoObject.optJSONObject("ad");
			// When the ad object exists, its id, is_before and url keys are all required.
			if(adObject != null){
				adId = adObject.getLong("id");
				adPlacementBefore = adObject.getBoolean("is_before");
				urlAd = adObject.getString("url");	
			}
			Item item = new Item();
			item.setAdId(adId);
			item.setAdBefore(adPlacementBefore);
			item.setFavorite(isBookmarked);
			item.setClipType(clipType);
			item.setDateCivil(dateCivil);
			item.setDateHebrew(dateHebrew);
			item.setDescription(description);
			item.setId(id);
			item.setImageUrl(imageUrl);
			item.setPermission(permission);
			item.setUrlAd(urlAd);
			item.setUrlAudioHigh(urlAudioHigh);
			item.setUrlAudioLow(urlAudioLow);
			item.setUrlVideoHigh(urlVideoHigh);
			item.setUrlVideoLow(urlVideolow);
			item.setSubtitle(subtitle);
			item.setTitle(title);
			// Type is set to "video" for every element, and no type key is read from the response.
			item.setType("video");
			videos.add(item);				
		}
		itemsList.setItems(videos);
		return itemsList;
	}

}
