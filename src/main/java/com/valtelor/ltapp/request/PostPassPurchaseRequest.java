/*
 * Reports a store purchase (item SKU, order id, purchase token) to the server and saves the
 * returned pass details on the device. The reply's period, name and type are written through
 * SharedPreferencesManager, and the listener receives null.
 */
package com.valtelor.ltapp.request;

import android.content.Context;

import com.valtelor.ltapp.utility.HttpManager;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.json.JSONObject;

public class PostPassPurchaseRequest extends SpringAndroidSpiceRequest<String> {


	private Context context;
	private String itemSku, orderId, purchaseToken, authToken, deviceId;


	public PostPassPurchaseRequest(Context context, String itemSku, String orderId, String purchaseToken, String authToken, String deviceId) {
		super(String.class);
		this.setRetryPolicy(null);
		this.context = context;
		this.itemSku = itemSku;
		this.orderId = orderId;
		this.purchaseToken = purchaseToken;
		this.authToken = authToken;
		this.deviceId = deviceId;
	}


	@Override
	public String loadDataFromNetwork() throws Exception {
		String response = HttpManager.postPassPurchase(itemSku, orderId, purchaseToken, authToken, deviceId);

		JSONObject jsonObject = new JSONObject(response);
		// All three keys are read before any setter runs. If one is missing, the JSONException
		// fails the request and none of the three values is saved.
		String expirationDate = jsonObject.getString("period");
		String name = jsonObject.getString("name");
		String type = jsonObject.getString("type");

		SharedPreferencesManager.setPurchaseExpirationDate(context, expirationDate);
		SharedPreferencesManager.setPurchaseName(context, name);
		SharedPreferencesManager.setPurchaseType(context, type);

		return null;
	}


}
