/*
 * Sets or clears a video's favorite flag on the server through HttpManager.postVideoFavorite.
 * isFavorite is sent exactly as given.
 */
package com.valtelor.ltapp.request;

import com.valtelor.ltapp.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class PostVideoFavoriteRequest extends SpringAndroidSpiceRequest<String> {


	private long videoId;
	private boolean isFavorite;
	private String authToken, deviceId;


	public PostVideoFavoriteRequest(long videoId, boolean isFavorite, String authToken, String deviceId) {
		super(String.class);
		this.setRetryPolicy(null);
		this.videoId = videoId;
		this.isFavorite = isFavorite;
		this.authToken = authToken;
		this.deviceId = deviceId;
	}


	@Override
	public String loadDataFromNetwork() throws Exception {
		// The reply is ignored, and null is returned whenever the call does not throw.
		HttpManager.postVideoFavorite(videoId, isFavorite, authToken, deviceId);
		return null;
	}
}
