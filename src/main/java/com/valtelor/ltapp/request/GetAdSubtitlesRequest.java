/*
 * Fetches the subtitle tracks of one ad and returns them as a SubtitlesList. The constructor only
 * stores the ad id and credentials. RoboSpice later calls loadDataFromNetwork, which passes them
 * to HttpManager, parses the reply as a JSON array and maps each element to a Subtitle, keeping
 * the order of the array.
 */
package com.valtelor.ltapp.request;

import com.valtelor.ltapp.model.Subtitle;
import com.valtelor.ltapp.model.SubtitlesList;
import com.valtelor.ltapp.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAdSubtitlesRequest extends SpringAndroidSpiceRequest<SubtitlesList>  {

	private long adId;
	private String deviceId;
	private String authToken;
	
	public GetAdSubtitlesRequest(long adId, String authToken, String deviceId) {
		super(SubtitlesList.class);
		// With a null retry policy a failed fetch is not retried, so the error reaches the
		// listener after the first attempt.
		setRetryPolicy(null);
		this.adId = adId;
		this.authToken = authToken;
		this.deviceId = deviceId;
	}

	@Override
	public SubtitlesList loadDataFromNetwork() throws Exception {
		
		String response = HttpManager.getAdSubtitles(adId, authToken, deviceId);
		
		// A reply that is not a JSON array throws here and fails the request. An empty array gives
		// a SubtitlesList with an empty list.
		JSONArray jsonArray = new JSONArray(response);
		SubtitlesList subtitlesList = new SubtitlesList();
		List<Subtitle> subtitles = new ArrayList<Subtitle>();
		
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			
			// All three keys are read with getString, so if any element lacks one, the whole
			// request fails rather than skipping that subtitle.
			String abreviatedLanguage = jsonObject.getString("abbreviated_language");
			String language = jsonObject.getString("language");
			String url = jsonObject.getString("url");
			
			Subtitle subtitle = new Subtitle();
			subtitle.setAbreviatedLanguage(abreviatedLanguage);
			subtitle.setLanguage(language);
			subtitle.setUrl(url);
			
			subtitles.add(subtitle);
		}
		
		subtitlesList.setSubtitles(subtitles);
		
		return subtitlesList;
	}

}
