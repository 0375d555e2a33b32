/*
 * Fetches the video dialog text for a language, auth token and device id and returns the
 * response's "popup_text" value, or null when that key is absent.
 */
package com.valtelor.ltapp.request;

import com.valtelor.ltapp.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.json.JSONObject;

public class GetVideoDialogTextRequest extends SpringAndroidSpiceRequest<String> {

	private String authToken;
	private String deviceId;
	private String language;
	
	public GetVideoDialogTextRequest(String language, String authToken, String deviceId) {
		
		super(String.class);
		setRetryPolicy(null);
		
		this.language = language;
		this.authToken = authToken;
		this.deviceId = deviceId;
		
	}
	
	@Override
	public String loadDataFromNetwork() throws Exception {
		
		String data = HttpManager.getVideoDialogText(language, authToken, deviceId);
		
		// The response must be a JSON object; other content makes the constructor throw and fails
		// the request.
		JSONObject jsonObject = new JSONObject(data);
		String videoDialogText = jsonObject.optString("popup_text", null);
		
		return videoDialogText;
		
	}
	
}
