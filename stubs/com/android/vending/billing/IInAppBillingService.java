/*
 * Stand-in for Google Play's in-app billing AIDL interface (IInAppBillingService.aidl, version 3),
 * holding only the calls the app makes. Stub keeps the AIDL shape, but asInterface only returns a
 * binder that lives in this process: nothing is marshalled across processes.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	/**
	 * RESPONSE_CODE plus, when it is 0, the parallel lists INAPP_PURCHASE_ITEM_LIST,
	 * INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST of owned items.
	 */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	/**
	 * RESPONSE_CODE plus, when it is 0, a BUY_INTENT PendingIntent that starts the purchase flow.
	 */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/**
	 * 0 when the purchase was consumed, otherwise a billing response code.
	 */
	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The binder itself when it is an IInAppBillingService in this process, otherwise null.
		 */
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			if (obj instanceof IInAppBillingService) {
				return (IInAppBillingService) obj;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) {
				return (IInAppBillingService) local;
			}
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
