/*
 * Sends a donation record (amount, date, donor email and name) to the server through
 * HttpManager.postDonation, along with the auth token and device id.
 */
package com.valtelor.ltapp.request;

import com.valtelor.ltapp.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class PostDonationRequest extends SpringAndroidSpiceRequest<String> {


	private int amount;
	private String date, email, firstName, lastName;
	private String authToken, deviceId;



	public PostDonationRequest(int amount, String date, String email, String firstName, String lastName, String authToken, String deviceId) {
		super(String.class);
		this.setRetryPolicy(null);
		this.amount = amount;
		this.date = date;
		this.email = email;
		this.firstName = firstName;
		this.lastName = lastName;
		this.authToken = authToken;
		this.deviceId = deviceId;
	}


	@Override
	public String loadDataFromNetwork() throws Exception {
		// Only success or failure matters here. An exception from the call fails the request;
		// otherwise the listener receives null.
		HttpManager.postDonation(amount, date, email, firstName, lastName, authToken, deviceId);
		return null;
	}

}
