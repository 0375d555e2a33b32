/*
 * Fetches passes and handles two response shapes. A JSON array becomes a PassesList of priced
 * passes. Anything that fails that parse is reread as one object describing the current purchase.
 * Its period, name and type are saved through SharedPreferencesManager, and null is returned.
 */
package com.valtelor.ltapp.request;

import android.content.Context;

import com.valtelor.ltapp.model.Pass;
import com.valtelor.ltapp.model.PassesList;
import com.valtelor.ltapp.utility.HttpManager;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPassesRequest extends SpringAndroidSpiceRequest<PassesList>{

	/**
	 * The context is used only on the purchase path, to write the preferences.
	 */
	private Context context;
	private String authToken;
	private String deviceId;
	
	public GetPassesRequest(Context context, String authToken, String deviceId) {
		super(PassesList.class);
		setRetryPolicy(null);
		this.authToken = authToken;
		this.deviceId = deviceId;
		this.context = context;
	}

	@Override
	public PassesList loadDataFromNetwork() throws Exception {
		String response = HttpManager.getPasses(authToken, deviceId);
		PassesList passesList = null;
		try{
			JSONArray passesArray = new JSONArray(response);
			passesList = new PassesList();
			List<Pass> passes = new ArrayList<Pass>();
			for(int i = 0; i < passesArray.length(); i ++){
				JSONObject passObject = passesArray.getJSONObject(i);
				String name = passObject.getString("name");
				String period = passObject.getString("period");
				// The price is kept as text with a dollar sign prefixed, so "4.99" becomes
				// "$4.99".
				String price = "$" + passObject.getString("price");
				String sku = passObject.getString("android_product_id");
				Pass pass = new Pass();
				pass.setName(name);
				pass.setPeriod(period);
				pass.setPrice(price);
				pass.setSku(sku);
				passes.add(pass);			
			}
			passesList.setPasses(passes);
		}
		catch(JSONException e){
			// Not a list of passes: the response describes the current purchase
			JSONObject jsonObject = new JSONObject(response);
			String expirationDate = jsonObject.getString("period");
			String name = jsonObject.getString("name");
			String type = jsonObject.getString("type");
			SharedPreferencesManager.setPurchaseExpirationDate(context, expirationDate);
			SharedPreferencesManager.setPurchaseName(context, name);
			SharedPreferencesManager.setPurchaseType(context, type);
			// A null result means the purchase details were stored instead of a list being loaded.
			passesList = null;
		}
		return passesList;
	}

}
