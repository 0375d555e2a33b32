/*
 * Submits feedback text with its type and the sender's email and name through
 * HttpManager.postFeedback. Nothing from the reply is read.
 */
package com.valtelor.ltapp.request;

import com.valtelor.ltapp.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class PostFeedbackRequest extends SpringAndroidSpiceRequest<String> {


	private String content, email, firstName, lastName, type;
	private String authToken, deviceId;



	public PostFeedbackRequest(String content, String email, String firstName, String lastName, String type, String authToken, String deviceId) {
		super(String.class);
		this.setRetryPolicy(null);
		this.content = content;
		this.email = email;
		this.firstName = firstName;
		this.lastName = lastName;
		this.type = type;
		this.authToken = authToken;
		this.deviceId = deviceId;
	}


	@Override
	public String loadDataFromNetwork() throws Exception {
		// The reply is discarded and null is returned, so callers can tell success from failure
		// only by whether an exception was thrown.
		HttpManager.postFeedback(content, email, firstName, lastName, type, authToken, deviceId);
		return null;
	}
}
