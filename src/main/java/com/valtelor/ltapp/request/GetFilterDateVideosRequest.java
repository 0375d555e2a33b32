/*
 * Fetches the items listed under one date filter and maps them to an ItemsList. The date and the
 * includePlaylists flag go unchanged to HttpManager, together with the language and credentials.
 * The reply must be a JSON array, and each element becomes one Item in array order. Because
 * elements can state their own type, type is read per element rather than fixed.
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

public class GetFilterDateVideosRequest extends SpringAndroidSpiceRequest<ItemsList> {
	
	private String language;
	private String date;
	/**
	 * This flag is only forwarded to HttpManager; the parsing below does not depend on it.
	 */
	private boolean includePlaylists;
	private String authToken;
	private String deviceId;
	
	public GetFilterDateVideosRequest(String date, boolean includePlaylists, String language, String authToken, String deviceId) {
		super(ItemsList.class);
		// A null retry policy means a failed fetch is passed to the listener without a second
		// attempt.
		setRetryPolicy(null);
		this.date = date;
		this.includePlaylists = includePlaylists;
		this.authToken = authToken;	
		this.deviceId = deviceId;
		this.language = language;
	}

	@Override
	public ItemsList loadDataFromNetwork() throws Exception {
		
		String response = HttpManager.getFilterDateVideos(date, includePlaylists, language, authToken, deviceId);
		
		// An empty array yields an empty item list. A non-array reply throws here and fails the
		// request.
		JSONArray jsonArray = new JSONArray(response);
		ItemsList itemsList = new ItemsList();
		List<Item> items = new ArrayList<Item>();		
		
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			
			// These ad defaults (0, false and null) remain when the element carries no ad object.
			long adId = 0;
			boolean adBefore = false;
			String clipType = jsonObject.optString("clip_type", null);
			String dateCivil = jsonObject.optString("date_civil", null);
			String dateHebrew = jsonObject.optString("date_hebrew", null);
			String description = jsonObject.optString("description", null);
			// Only id and title are required here. A missing key among them throws JSONException
			// and fails the whole request.
			long id = jsonObject.getLong("id");
			String imageUrl = jsonObject.optString("image_url", null);
			boolean favorite = jsonObject.optBoolean("is_bookmarked", false);
			// Unlike the favorites request, a missing permission gives null here instead of
			// failing the request.
			String permission = jsonObject.optString("permission", null);
			String urlAd = null;			
			String urlAudioHigh = jsonObject.optString("audio_hi", null);
			String urlAudioLow = jsonObject.optString("audio_lo", null);
			String urlVideoHigh = jsonObject.optString("video_hi", null);
			String urlVideoLow = jsonObject.optString("video_lo", null);
			String subtitle = jsonObject.optString("subtitle", null);
			String title = jsonObject.getString("title");
			// An element without type is treated as a video. Any other value is stored exactly as
			// sent.
			String type = jsonObject.optString("type", "video");
			
			// The ad block is optional, but once present its id, is_before and url must all exist.
			// For example, ad {id: 3, is_before: false, url: ...} gives adId 3, adBefore false and
			// that url.
			JSONObject jsonAdObject = jsonObject.optJSONObject("ad");
			if (jsonAdObject != null) {
				adId = jsonAdObject.getLong("id");
				adBefore = jsonAdObject.getBoolean("is_before");
				urlAd = jsonAdObject.getString("url");
			}
			
			Item item = new Item();
			item.setAdId(adId);
			item.setAdBefore(adBefore);
			item.setFavorite(favorite);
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
			item.setUrlVideoLow(urlVideoLow);
			item.setSubtitle(subtitle);
			item.setTitle(title);			
			item.setType(type);					
			
			items.add(item);
		}
		
		itemsList.setItems(items);
		
		return itemsList;
	}

}
