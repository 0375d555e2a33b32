/*
 * Reports how long a video was played through HttpManager.postTracking. The reply is ignored and
 * the listener receives null, so only a thrown exception signals failure.
 */
package com.valtelor.ltapp.request;

import com.valtelor.ltapp.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class PostTrackingRequest extends SpringAndroidSpiceRequest<String> {


	private String deviceId, authToken;
	private long videoId, playTimeLength;


	/**
	 * deviceId is the first constructor argument here but the last one passed to HttpManager.
	 */
	public PostTrackingRequest(String deviceId, long videoId, long playTimeLength, String authToken) {
		super(String.class);
		this.setRetryPolicy(null);
		this.deviceId = deviceId;
		this.videoId = videoId;
		this.playTimeLength = playTimeLength;
		this.authToken = authToken;
	}


	@Override
	public String loadDataFromNetwork() throws Exception {
		HttpManager.postTracking(videoId, playTimeLength, authToken, deviceId);
		return null;
	}

}
