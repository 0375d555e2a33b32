/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging from
 * play-services-gcm, which is not available to this build). It holds only the members the app
 * calls. There is no GCM server behind it: register makes a new registration id on the device,
 * and messages are whatever c2dm RECEIVE intents are delivered to the app's receiver.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	/** An ordinary downstream message. */
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	/** The server deleted pending messages because there were too many. */
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	/** An upstream message could not be sent. */
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final String EXTRA_MESSAGE_TYPE = "message_type";

	private static GoogleCloudMessaging sInstance = null;

	private final Context mContext;
	/** Fixed for this instance, so repeated registrations with one sender give one id. */
	private final String mInstanceId = UUID.randomUUID().toString();

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) {
			Context applicationContext = context.getApplicationContext();
			sInstance = new GoogleCloudMessaging(applicationContext != null ? applicationContext : context);
		}
		return sInstance;
	}

	/**
	 * Blocking in the real library, so callers run it off the main thread. Gives an id made from
	 * the sender ids, the device's ANDROID_ID and this instance's random id.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No sender ids");
		}
		StringBuilder senders = new StringBuilder();
		for (String senderId : senderIds) {
			if (senders.length() > 0) {
				senders.append(',');
			}
			senders.append(senderId);
		}
		String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		return senders + ":" + deviceId + ":" + mInstanceId;
	}

	/**
	 * The "message_type" extra of a received message, or MESSAGE_TYPE_MESSAGE when it has none.
	 */
	public String getMessageType(Intent intent) {
		String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}
}
