/*
 * Registers a new account with email and password. The token and title from the JSON reply, plus
 * the entered email, are stored through SharedPreferencesManager.
 */
package com.valtelor.ltapp.request;

import android.content.Context;

import com.valtelor.ltapp.utility.HttpManager;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.json.JSONObject;

public class PostSignUpRequest extends SpringAndroidSpiceRequest<String> {


	private Context context;
	private String email, password, deviceId;


	public PostSignUpRequest(Context context, String deviceId, String email, String password) {
		super(String.class);
		this.setRetryPolicy(null);
		this.context = context;
		this.deviceId = deviceId;
		this.email = email;
		this.password = password;
	}


	@Override
	public String loadDataFromNetwork() throws Exception {
		String response = HttpManager.postSignUpUser(email, password, deviceId);

		JSONObject jsonObject = new JSONObject(response);
		// Only the token is required here. Unlike sign-in, title_name may be absent and is then
		// stored as null, and no first or last name is read.
		String token = jsonObject.getString("authentication_token");
		String userTitle = jsonObject.optString("title_name", null);

		SharedPreferencesManager.setAuthToken(context, token);
		SharedPreferencesManager.setUserTitle(context, userTitle);
		SharedPreferencesManager.setEmail(context, email);

		return null;
	}


}
