package com.valtelor.ltapp.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the c2dm REGISTRATION and RECEIVE broadcasts and hands each intent to GCMIntentService
 * through runIntentInService, which takes the wake lock that the service releases once the intent
 * has been handled. Declared in the manifest.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		GCMIntentService.runIntentInService(context, intent);
		// GCM delivers ordered broadcasts and expects RESULT_OK back. A result can only be set on
		// an ordered broadcast.
		if (isOrderedBroadcast()) {
			setResultCode(Activity.RESULT_OK);
		}
	}
}
