/*
 * Signs a user in with email and password and saves the returned session on the device. The token,
 * title and names from the JSON reply are stored through SharedPreferencesManager, together with
 * the email that was entered.
 */
package com.valtelor.ltapp.request;

import android.content.Context;

import com.valtelor.ltapp.utility.HttpManager;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.json.JSONObject;

public class PostSignInRequest extends SpringAndroidSpiceRequest<String> {


	private Context context;
	private String email, password, deviceId;


	/**
	 * The argument order is context, deviceId, email, password. No auth token is taken, because
	 * this call obtains one.
	 */
	public PostSignInRequest(Context context, String deviceId, String email, String password) {
		super(String.class);
		this.setRetryPolicy(null);
		this.context = context;
		this.deviceId = deviceId;
		this.email = email;
		this.password = password;
	}


	@Override
	public String loadDataFromNetwork() throws Exception {
		String response = HttpManager.postSignInUser(email, password, deviceId);

		JSONObject jsonObject = new JSONObject(response);
		// The token and title are required and throw if absent. A missing first or last name is
		// stored as null.
		String token = jsonObject.getString("authentication_token");
		String userTitle = jsonObject.getString("title_name");
		String firstName = jsonObject.optString("first_name", null);
		String lastName = jsonObject.optString("last_name", null);

		SharedPreferencesManager.setAuthToken(context, token);
		SharedPreferencesManager.setUserTitle(context, userTitle);
		SharedPreferencesManager.setFirstName(context, firstName);
		SharedPreferencesManager.setLastName(context, lastName);
		SharedPreferencesManager.setEmail(context, email);

		return null;
	}


}
