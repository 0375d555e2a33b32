/*
 * Sends a rating for a video, given as a category id, through HttpManager.postVideoRating. The
 * reply is ignored.
 */
package com.valtelor.ltapp.request;

import com.valtelor.ltapp.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class PostVideoRatingRequest extends SpringAndroidSpiceRequest<String> {


	private long videoId;
	private long categoryId;
	private String authToken, deviceId;


	public PostVideoRatingRequest(long videoId, long categoryId, String authToken, String deviceId) {
		super(String.class);
		this.setRetryPolicy(null);
		this.videoId = videoId;
		this.categoryId = categoryId;
		this.authToken = authToken;
		this.deviceId = deviceId;
	}


	@Override
	public String loadDataFromNetwork() throws Exception {
		// Returning null means the listener learns only success or failure, by whether an
		// exception was thrown.
		HttpManager.postVideoRating(videoId, categoryId, authToken, deviceId);
		return null;
	}

}
