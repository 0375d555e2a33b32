/*
 * Fetches the user's account for the given auth token and device id, then writes the profile
 * fields (title, names, email) and purchase fields (period, name, type) to shared preferences; the
 * request's String result is always null.
 */
package com.valtelor.ltapp.request;

import android.content.Context;

import com.valtelor.ltapp.utility.HttpManager;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.json.JSONObject;

public class GetUserAccountRequest extends SpringAndroidSpiceRequest<String> {
	
	private Context context;
	private String authToken;
	private String deviceId;
	
	public GetUserAccountRequest(Context context, String authToken, String deviceId) {
		
		super(String.class);
		// Clears the retry policy, so a failed load is not retried.
		setRetryPolicy(null);
		
		this.authToken = authToken;
		this.deviceId = deviceId;
		this.context = context;
		
	}
	
	@Override
	public String loadDataFromNetwork() throws Exception {
		
		String data = HttpManager.getUserAccount(authToken, deviceId);
		
		JSONObject jsonObject = new JSONObject(data);
		
		// Every key is optional: an absent one is passed to its setter as null instead of failing
		// the request.
		String userTitle = jsonObject.optString("title_name", null);
		String userFirstName = jsonObject.optString("first_name", null);
		String userLastNAme = jsonObject.optString("last_name", null);
		String userEmail = jsonObject.optString("email", null);
		
		// The server's "period" value is stored as the purchase expiration date.
		String userPurchaseExpirationDate = jsonObject.optString("period", null);
		String userPurchaseName = jsonObject.optString("name", null);
		String userPurchaseType = jsonObject.optString("type", null);
		
		SharedPreferencesManager.setUserTitle(context, userTitle);
		SharedPreferencesManager.setFirstName(context, userFirstName);
		SharedPreferencesManager.setLastName(context, userLastNAme);
		SharedPreferencesManager.setEmail(context, userEmail);
		
		SharedPreferencesManager.setPurchaseExpirationDate(context, userPurchaseExpirationDate);
		SharedPreferencesManager.setPurchaseName(context, userPurchaseName);
		SharedPreferencesManager.setPurchaseType(context, userPurchaseType);

		return null;
		
	}
	
}
