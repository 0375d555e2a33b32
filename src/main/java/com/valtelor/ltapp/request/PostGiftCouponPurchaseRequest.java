/*
 * Redeems a gift coupon on the server and records the resulting purchase on the device. The
 * reply's period, name and type are stored through SharedPreferencesManager. When no user is
 * logged in, the account fields in the same reply are stored as well, together with the coupon
 * email. The listener receives null.
 */
package com.valtelor.ltapp.request;

import android.content.Context;

import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.utility.HttpManager;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.json.JSONObject;

public class PostGiftCouponPurchaseRequest extends SpringAndroidSpiceRequest<String> {


	private Context context;
	private String email, couponCode, authToken, deviceId;


	/**
	 * Note the argument order: deviceId comes before authToken, unlike most of the other requests.
	 */
	public PostGiftCouponPurchaseRequest(Context context, String email, String couponCode, String deviceId, String authToken) {
		super(String.class);
		this.setRetryPolicy(null);
		this.context = context;
		this.email = email;
		this.couponCode = couponCode;
		this.deviceId = deviceId;
		this.authToken = authToken;
	}


	@Override
	public String loadDataFromNetwork() throws Exception {
		String response = HttpManager.postGiftCouponPurchase(email, couponCode, authToken, deviceId);

		JSONObject jsonObject = new JSONObject(response);
		// These three keys are required. A missing one throws before anything is stored.
		String expirationDate = jsonObject.getString("period");
		String name = jsonObject.getString("name");
		String type = jsonObject.getString("type");

		SharedPreferencesManager.setPurchaseExpirationDate(context, expirationDate);
		SharedPreferencesManager.setPurchaseName(context, name);
		SharedPreferencesManager.setPurchaseType(context, type);

		// user not logged in yet: store the account returned with the purchase
		if (!TorahApplication.isUserLoggedIn(context)) {
			// Here authentication_token and title_name are required, while a missing first or last
			// name is stored as null.
			String token = jsonObject.getString("authentication_token");
			String userTitle = jsonObject.getString("title_name");
			String firstName = jsonObject.optString("first_name", null);
			String lastName = jsonObject.optString("last_name", null);
			SharedPreferencesManager.setAuthToken(context, token);
			SharedPreferencesManager.setUserTitle(context, userTitle);
			SharedPreferencesManager.setFirstName(context, firstName);
			SharedPreferencesManager.setLastName(context, lastName);
			SharedPreferencesManager.setEmail(context, email);
		}

		return null;
	}


}
