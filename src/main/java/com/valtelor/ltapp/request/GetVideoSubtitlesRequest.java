/*
 * Fetches the subtitle tracks for one video and returns them as a SubtitlesList. The reply must be
 * a JSON array. Each element becomes a Subtitle holding its short language code, language name and
 * URL, in reply order.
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

public class GetVideoSubtitlesRequest extends SpringAndroidSpiceRequest<SubtitlesList> {

	private String authToken, deviceId;
	private long videoId;



	/**
	 * Clearing the retry policy means a failed fetch is reported once rather than rerun by
	 * RoboSpice.
	 */
	public GetVideoSubtitlesRequest(long videoId, String authToken, String deviceId) {
		super(SubtitlesList.class);
		this.setRetryPolicy(null);
		this.videoId = videoId;
		this.authToken = authToken;
		this.deviceId = deviceId;
	}


	@Override
	public SubtitlesList loadDataFromNetwork() throws Exception {

		String response = HttpManager.getVideoSubtitles(videoId, authToken, deviceId);

		JSONArray subtitlesArray = new JSONArray(response);
		SubtitlesList subtitlesList = new SubtitlesList();
		List<Subtitle> subtitles = new ArrayList<Subtitle>();
		// An empty array gives a SubtitlesList holding an empty list. If any element lacks one of
		// the three keys, the getter throws and the whole request fails.
		for (int i = 0; i < subtitlesArray.length(); i++) {
			JSONObject subtitleObject = subtitlesArray.getJSONObject(i);
			String abbreviatedLanguage = subtitleObject.getString("abbreviated_language");
			String language = subtitleObject.getString("language");
			String url = subtitleObject.getString("url");
			Subtitle subtitle = new Subtitle();
			subtitle.setAbreviatedLanguage(abbreviatedLanguage);
			subtitle.setLanguage(language);
			subtitle.setUrl(url);
			subtitles.add(subtitle);
		}
		subtitlesList.setSubtitles(subtitles);

		return subtitlesList;

	}

}
