/*
 * Stand-in for Google Play's in-app billing service (the binder behind the
 * "com.android.vending.billing.InAppBillingService.BIND" intent). By default it answers as a store
 * where nothing is owned and nothing can be bought: getPurchases lists nothing, getBuyIntent
 * answers "user cancelled" (1) with no BUY_INTENT, and consumePurchase answers "item not owned"
 * (8). A test may call setPaidForTest(true); getBuyIntent then records a purchase and gives a
 * BUY_INTENT whose intent carries the purchase result extras (RESPONSE_CODE, INAPP_PURCHASE_DATA,
 * INAPP_DATA_SIGNATURE) for the test to deliver to onActivityResult, and consumePurchase of that
 * purchase's token answers 0.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStandIn extends IInAppBillingService.Stub {

	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/** The action of the intent inside BUY_INTENT. Nothing on a device answers it. */
	private static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

	private static volatile boolean sPaid = false;

	private final Context mContext;
	/** Purchase token to SKU, for purchases made and not yet consumed. */
	private final Map<String, String> mPurchases = new HashMap<String, String>();
	private int mPurchaseCount = 0;

	public BillingStandIn(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * For tests only: true lets getBuyIntent start purchases, false (the default) refuses them.
	 */
	public static void setPaidForTest(boolean paid) {
		sPaid = paid;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (!sPaid) {
			bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
			return bundle;
		}

		String purchaseToken = UUID.randomUUID().toString();
		JSONObject purchaseData = new JSONObject();
		try {
			purchaseData.put("orderId", "standin." + purchaseToken);
			purchaseData.put("packageName", packageName);
			purchaseData.put("productId", sku);
			purchaseData.put("purchaseTime", System.currentTimeMillis());
			purchaseData.put("purchaseState", 0);
			purchaseData.put("developerPayload", developerPayload);
			purchaseData.put("purchaseToken", purchaseToken);
		} catch (JSONException e) {
			bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ERROR);
			return bundle;
		}

		int requestCode;
		synchronized (mPurchases) {
			mPurchases.put(purchaseToken, sku);
			requestCode = ++mPurchaseCount;
		}

		// The extras are what the purchase flow would return to onActivityResult.
		Intent purchaseIntent = new Intent(ACTION_PURCHASE);
		purchaseIntent.setPackage(mContext.getPackageName());
		purchaseIntent.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		purchaseIntent.putExtra("INAPP_PURCHASE_DATA", purchaseData.toString());
		purchaseIntent.putExtra("INAPP_DATA_SIGNATURE", "");
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, requestCode, purchaseIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		bundle.putParcelable("BUY_INTENT", pendingIntent);
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		synchronized (mPurchases) {
			if (purchaseToken != null && mPurchases.remove(purchaseToken) != null) {
				return BILLING_RESPONSE_RESULT_OK;
			}
		}
		return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
	}
}
