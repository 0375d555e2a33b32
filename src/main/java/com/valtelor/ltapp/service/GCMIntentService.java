/*
 * Handles GCM intents on an IntentService worker thread, kept awake by a shared partial wake lock
 * that runIntentInService acquires before starting the service and onHandleIntent releases after
 * each intent. A registration intent stores the registration id, posts it to the server and
 * records whether that post succeeded. A data message with a refresh, homepage_notification or
 * deactivate flag starts a chain of RoboSpice requests: settings, user account (only when logged
 * in), homescreens, dates, events, people, tags, categories, then news articles. Each listener
 * starts the next request whether its own request succeeded or failed. The last link broadcasts
 * "refresh", shows the notification text stored in notificationMessage if one arrived, and asks
 * the SpiceManager to stop.
 */
package com.valtelor.ltapp.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valtelor.ltapp.R;
import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.model.CategoriesList;
import com.valtelor.ltapp.model.FiltersList;
import com.valtelor.ltapp.model.HomescreensList;
import com.valtelor.ltapp.model.ItemsList;
import com.valtelor.ltapp.request.GetCategoriesRequest;
import com.valtelor.ltapp.request.GetFiltersDatesRequest;
import com.valtelor.ltapp.request.GetFiltersEventsRequest;
import com.valtelor.ltapp.request.GetFiltersPeopleRequest;
import com.valtelor.ltapp.request.GetFiltersTagsRequest;
import com.valtelor.ltapp.request.GetHomescreensRequest;
import com.valtelor.ltapp.request.GetNewsArticlesRequest;
import com.valtelor.ltapp.request.GetSettingsRequest;
import com.valtelor.ltapp.request.GetUserAccountRequest;
import com.valtelor.ltapp.utility.HttpManager;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.activity.MainActivity;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class GCMIntentService extends IntentService {

	private static final String TAG = GCMIntentService.class.getSimpleName();
	/**
	 * One wake lock shared by every instance: acquired on the caller's thread in
	 * runIntentInService and released on the worker thread in onHandleIntent. Android wake locks
	 * are reference counted by default, so each acquire needs exactly one matching release.
	 */
	private static PowerManager.WakeLock sWakeLock;
	/**
	 * Monitor guarding lazy creation and release of sWakeLock; it is the class object, the same
	 * monitor a static synchronized method of this class would use.
	 */
	private static final Object LOCK = GCMIntentService.class;

	public GCMIntentService() {
		super(TAG);
	}

	/**
	 * Per-instance manager; refreshContent starts it and NewsArticlesRequestListener asks it to
	 * stop at the end of the chain.
	 */
	private SpiceManager mSpiceManager = new SpiceManager(TorahSpiceService.class);
	/**
	 * Cache keys, one per request in the chain, each passed to execute together with that request.
	 */
	private static final String KEY_JSON_CACHE_SETTINGS = "settings";
	private static final String KEY_JSON_CACHE_NEWS_ARTICLES = "news_articles";
	private static final String KEY_JSON_CACHE_CATEGORIES = "categories";
	private static final String KEY_JSON_CACHE_TAGS = "tags";
	private static final String KEY_JSON_CACHE_PEOPLE = "people";
	private static final String KEY_JSON_CACHE_EVENTS = "events";
	private static final String KEY_JSON_CACHE_DATES = "dates";
	private static final String KEY_JSON_CACHE_USER_ACCOUNT = "user_account";
	private static final String KEY_JSON_CACHE_HOMESCREENS = "homescreens";

	@Override
	public final void onHandleIntent(Intent intent) {
		try {
			final String action = intent.getAction();
			assert action != null;
			if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
				handleRegistration(intent);
			} else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
				handleMessage(intent);
			}
		} finally {
			// The release sits in finally so the wake lock acquired for this intent is released
			// even if a handler throws. The request chain runs on through listener callbacks after
			// this method returns.
			synchronized (LOCK) {
				sWakeLock.release();
			}
		}
	}

	/**
	 * Entry point for callers holding a GCM intent: it keeps the device awake until onHandleIntent
	 * runs and redirects the same intent, with its action and extras, to this service.
	 */
	public static void runIntentInService(Context context, Intent intent) {
		synchronized (LOCK) {
			// Checked under LOCK so concurrent callers create only one wake lock; later calls
			// reuse it and just add another acquire.
			if (sWakeLock == null) {
				final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			}
		}
		// Acquired before startService so the CPU cannot sleep between delivery and
		// onHandleIntent.
		sWakeLock.acquire();
		intent.setClassName(context, GCMIntentService.class.getName());
		context.startService(intent);
	}

	/**
	 * The "unregistered" extra is read but not acted on.
	 */
	private void handleRegistration(Intent intent) {
		final String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		@SuppressWarnings("unused")
		String unregistered = intent.getStringExtra("unregistered");

		if (registrationId != null) {
			// The id is saved before the upload, so it is kept locally even when the post fails;
			// the status flag records whether the server got it.
			SharedPreferencesManager.setGCMRegistrationId(getApplicationContext(), registrationId);

			String accountToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceToken = TorahApplication.getDeviceId(getApplicationContext());
			try {
				HttpManager.postGCMId(registrationId, accountToken, deviceToken);
				// Set to true only if postGCMId returns without throwing; any exception sets it to
				// false and is logged.
				SharedPreferencesManager.setGCMRegistrationStatus(getApplicationContext(), true);
			} catch (Exception e) {
				SharedPreferencesManager.setGCMRegistrationStatus(getApplicationContext(), false);
				e.printStackTrace();
				Log.e(TAG, "Could not send registration id to server.");
			}

		}

		// A null error or SERVICE_NOT_AVAILABLE is passed over silently; every other error string
		// is only logged.
		if (error == null || "SERVICE_NOT_AVAILABLE".equals(error)) {
		} else {
			Log.i(TAG, "Received error: " + error);
		}
	}

	/**
	 * Only ordinary data messages trigger work; deleted-messages and send-error types fall through
	 * to empty branches.
	 */
	private void handleMessage(Intent intent) {

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
		String messageType = gcm.getMessageType(intent);

		if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {

			Bundle extras = intent.getExtras();

			assert extras != null;
			// Stored in a field rather than a local because NewsArticlesRequestListener reads it
			// after the asynchronous chain ends. Each message overwrites it, and it becomes null
			// when the extra is absent.
			notificationMessage = extras.getString("homepage_notification");
			String refreshFlag = extras.getString("refresh");
			String deactivateFlag = extras.getString("deactivate");

			// Example: refresh="1" refreshes; refresh missing with homepage_notification="New
			// class" refreshes and later notifies; only deactivate="1" resets the token then
			// refreshes. If refresh and deactivate are both "1", this first branch wins and the
			// token is not reset.
			if ((refreshFlag != null && refreshFlag.equals("1")) || notificationMessage != null) { // refresh using this flag or if notification message present
				refreshContent();
			} else if (deactivateFlag != null && deactivateFlag.equals("1")) { // if account is deactivated reset account and refresh content
				// Reset before refreshContent so every step of the chain reads the cleared token
				// when it builds its request.
				SharedPreferencesManager.resetAuthToken(getApplicationContext());
				refreshContent();
			}

		} else if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_DELETED)) {

		} else if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR)) {

		}
	}

	/**
	 * A fixed id, so each new notification replaces the previous one instead of stacking.
	 */
	private static final int NOTIFICATION_ID = 426;
	private String notificationMessage;

	/**
	 * Issues a notification to inform the user a gcm message was received.
	 */
	private void sendNotification(String msg) {

		// Tapping the notification opens MainActivity and, because of auto-cancel, dismisses it.
		// BigTextStyle shows the full message when expanded; setContentText gives the collapsed
		// single line.
		Context context = getApplicationContext();
		assert context != null;
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Request code 0 and flags 0: every notification shares this one PendingIntent for the
		// same MainActivity intent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context,
				MainActivity.class), 0);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(context.getResources().getText(R.string.app_title)).setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg).setAutoCancel(true).setSound(defaultSoundUri).setPriority(NotificationCompat.PRIORITY_LOW);

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

	}

	private void refreshContent() {
		// The manager must be started before execute is called; the chain then proceeds through
		// listener callbacks.
		mSpiceManager.start(getApplicationContext());// first make requests and if successful notify MainActivity
		// The stored language goes through convertFromJavaLocale before being passed to each
		// request, and every later step repeats this conversion.
		String language = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());
		// First link of the chain. ALWAYS_EXPIRED (-1) is RoboSpice's always-expired duration, so a cached copy
		// never counts as fresh and every step goes to the network.
		mSpiceManager.execute(new GetSettingsRequest(getApplicationContext(), TorahApplication.convertFromJavaLocale(language)), KEY_JSON_CACHE_SETTINGS,
				DurationInMillis.ALWAYS_EXPIRED, new SettingsRequestListener());
	}

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process for
	 * the "refresh" action get it.
	 */
	private void notifyMainActivity() {
		Intent intent = new Intent("refresh");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Last link of the chain. Success and failure act alike, so the activity is told to refresh
	 * and the notification is shown even when the news request fails.
	 */
	private class NewsArticlesRequestListener implements RequestListener<ItemsList> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			notifyMainActivity();
			if (notificationMessage != null) {
				sendNotification(notificationMessage);
			}
			// Ends the manager started in refreshContent now that no further request follows.
			mSpiceManager.shouldStop();
		}

		@Override
		public void onRequestSuccess(ItemsList newsArticlesList) {
			notifyMainActivity();
			if (notificationMessage != null) {
				sendNotification(notificationMessage);
			}
			mSpiceManager.shouldStop();
		}

	}

	/**
	 * Eighth link: whatever the categories outcome, it requests news articles.
	 */
	private class CategoriesRequestListener implements RequestListener<CategoriesList> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// make news articles request
			String accountToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			// Token, device id and language are read again at each step instead of being captured
			// once, so a token reset earlier in the chain applies to later requests.
			String deviceToken = TorahApplication.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());
			mSpiceManager.execute(new GetNewsArticlesRequest(TorahApplication.convertFromJavaLocale(language), accountToken, deviceToken), KEY_JSON_CACHE_NEWS_ARTICLES,
					DurationInMillis.ALWAYS_EXPIRED, new NewsArticlesRequestListener());
		}

		@Override
		public void onRequestSuccess(CategoriesList categoriesList) {
			// make news articles request
			String accountToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceToken = TorahApplication.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());
			mSpiceManager.execute(new GetNewsArticlesRequest(TorahApplication.convertFromJavaLocale(language), accountToken, deviceToken), KEY_JSON_CACHE_NEWS_ARTICLES,
					DurationInMillis.ALWAYS_EXPIRED, new NewsArticlesRequestListener());
		}
	}

	/**
	 * Seventh link: after tags, successful or not, it requests categories.
	 */
	private class FiltersTagsRequestListener implements RequestListener<FiltersList> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// make categories request
			String accountToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceToken = TorahApplication.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());
			mSpiceManager.execute(new GetCategoriesRequest(TorahApplication.convertFromJavaLocale(language), accountToken, deviceToken), KEY_JSON_CACHE_CATEGORIES,
					DurationInMillis.ALWAYS_EXPIRED, new CategoriesRequestListener());
		}

		@Override
		public void onRequestSuccess(FiltersList tagList) {
			// make categories request
			String accountToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceToken = TorahApplication.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());
			mSpiceManager.execute(new GetCategoriesRequest(TorahApplication.convertFromJavaLocale(language), accountToken, deviceToken), KEY_JSON_CACHE_CATEGORIES,
					DurationInMillis.ALWAYS_EXPIRED, new CategoriesRequestListener());
		}
	}

	/**
	 * Sixth link: after people, it requests tags.
	 */
	private class FiltersPeopleRequestListener implements RequestListener<FiltersList> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// make tags request
			String accountToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceToken = TorahApplication.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager
					.getApplicationLanguage(getApplicationContext());
			mSpiceManager.execute(new GetFiltersTagsRequest(
					TorahApplication.convertFromJavaLocale(language), accountToken, deviceToken), KEY_JSON_CACHE_TAGS, DurationInMillis.ALWAYS_EXPIRED,
					new FiltersTagsRequestListener());
		}

		@Override
		public void onRequestSuccess(FiltersList peopleList) {
			// make tags request
			String accountToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceToken = TorahApplication.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager
					.getApplicationLanguage(getApplicationContext());
			mSpiceManager.execute(new GetFiltersTagsRequest(
					TorahApplication.convertFromJavaLocale(language), accountToken, deviceToken), KEY_JSON_CACHE_TAGS, DurationInMillis.ALWAYS_EXPIRED,
					new FiltersTagsRequestListener());
		}
	}

	/**
	 * Fifth link: after events, it requests people.
	 */
	private class FiltersEventsRequestListener implements RequestListener<FiltersList> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// make people request
			String accountToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceToken = TorahApplication.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager
					.getApplicationLanguage(getApplicationContext());
			mSpiceManager.execute(new GetFiltersPeopleRequest(
					TorahApplication.convertFromJavaLocale(language), accountToken, deviceToken), KEY_JSON_CACHE_PEOPLE, DurationInMillis.ALWAYS_EXPIRED,
					new FiltersPeopleRequestListener());
		}

		@Override
		public void onRequestSuccess(FiltersList eventsList) {
			// make people request
			String accountToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceToken = TorahApplication.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager
					.getApplicationLanguage(getApplicationContext());
			mSpiceManager.execute(new GetFiltersPeopleRequest(
					TorahApplication.convertFromJavaLocale(language), accountToken, deviceToken), KEY_JSON_CACHE_PEOPLE, DurationInMillis.ALWAYS_EXPIRED,
					new FiltersPeopleRequestListener());
		}
	}

	/**
	 * Fourth link: after dates, it requests events.
	 */
	private class FiltersDatesRequestListener implements RequestListener<FiltersList> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// make events request
			String accountToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceToken = TorahApplication.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager
					.getApplicationLanguage(getApplicationContext());
			mSpiceManager.execute(new GetFiltersEventsRequest(
					TorahApplication.convertFromJavaLocale(language), accountToken, deviceToken), KEY_JSON_CACHE_EVENTS, DurationInMillis.ALWAYS_EXPIRED,
					new FiltersEventsRequestListener());
		}

		@Override
		public void onRequestSuccess(FiltersList datesList) {
			// make events request
			String accountToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceToken = TorahApplication.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager
					.getApplicationLanguage(getApplicationContext());
			mSpiceManager.execute(new GetFiltersEventsRequest(
					TorahApplication.convertFromJavaLocale(language), accountToken, deviceToken), KEY_JSON_CACHE_EVENTS, DurationInMillis.ALWAYS_EXPIRED,
					new FiltersEventsRequestListener());
		}
	}

	/**
	 * Third link (second when logged out): after homescreens, it requests dates.
	 */
	private class HomescreensRequestListener implements RequestListener<HomescreensList> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// make dates request
			String accountToken = SharedPreferencesManager
					.getAuthToken(getApplicationContext());
			String deviceToken = TorahApplication
					.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager
					.getApplicationLanguage(getApplicationContext());
			mSpiceManager.execute(new GetFiltersDatesRequest(
					TorahApplication.convertFromJavaLocale(language), accountToken,
					deviceToken), KEY_JSON_CACHE_DATES, DurationInMillis.ALWAYS_EXPIRED,
					new FiltersDatesRequestListener());
		}

		@Override
		public void onRequestSuccess(HomescreensList homeScreensList) {
			// make dates request
			String accountToken = SharedPreferencesManager
					.getAuthToken(getApplicationContext());
			String deviceToken = TorahApplication
					.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager
					.getApplicationLanguage(getApplicationContext());
			mSpiceManager.execute(new GetFiltersDatesRequest(
					TorahApplication.convertFromJavaLocale(language), accountToken,
					deviceToken), KEY_JSON_CACHE_DATES, DurationInMillis.ALWAYS_EXPIRED,
					new FiltersDatesRequestListener());
		}
	}

	/**
	 * Second link, reached only when the user is logged in; it continues to homescreens on either
	 * outcome.
	 */
	private class UserAccountRequestListener implements RequestListener<String> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// Only an HTTP client error cause is inspected; network or parsing failures leave the
			// stored token untouched.
			if (spiceException.getCause() instanceof HttpClientErrorException) {
				HttpClientErrorException exception = (HttpClientErrorException) spiceException.getCause();
				// A 403 or 401 means the stored auth key is no longer accepted, so it is cleared.
				if (exception.getStatusCode().equals(HttpStatus.FORBIDDEN) ||
						exception.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
					// expired or invalid auth key
					SharedPreferencesManager.resetAuthToken(getApplicationContext());
				}
			}

			// make homescreens request
			String accountToken = SharedPreferencesManager
					.getAuthToken(getApplicationContext());
			String deviceToken = TorahApplication
					.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager
					.getApplicationLanguage(getApplicationContext());
			// The token is read after the possible reset above, so homescreens is then requested
			// with the cleared token.
			mSpiceManager.execute(new GetHomescreensRequest(TorahApplication.convertFromJavaLocale(language),
					accountToken, deviceToken), KEY_JSON_CACHE_HOMESCREENS,
					DurationInMillis.ALWAYS_EXPIRED, new HomescreensRequestListener());

		}

		@Override
		public void onRequestSuccess(String userAccount) {
			// make homescreens request
			String accountToken = SharedPreferencesManager
					.getAuthToken(getApplicationContext());
			String deviceToken = TorahApplication
					.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager
					.getApplicationLanguage(getApplicationContext());
			mSpiceManager.execute(new GetHomescreensRequest(TorahApplication.convertFromJavaLocale(language),
					accountToken, deviceToken), KEY_JSON_CACHE_HOMESCREENS,
					DurationInMillis.ALWAYS_EXPIRED, new HomescreensRequestListener());
		}

	}

	/**
	 * First link of the chain. The settings result is not used here; both outcomes choose the next
	 * step from the login state alone.
	 */
	private class SettingsRequestListener implements RequestListener<String> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			String accountToken = SharedPreferencesManager
					.getAuthToken(getApplicationContext());
			String deviceToken = TorahApplication.getDeviceId(getApplicationContext());

			// A logged-out user skips the user account request and goes straight to homescreens.
			if (TorahApplication.isUserLoggedIn(getApplicationContext())) {
				// make user account request only if user is logged in
				mSpiceManager.execute(new GetUserAccountRequest(getApplicationContext(),
						accountToken, deviceToken), KEY_JSON_CACHE_USER_ACCOUNT,
						DurationInMillis.ALWAYS_EXPIRED, new UserAccountRequestListener());
			} else {
				String language = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());
				mSpiceManager.execute(new GetHomescreensRequest(TorahApplication.convertFromJavaLocale(language),
						accountToken, deviceToken), KEY_JSON_CACHE_HOMESCREENS,
						DurationInMillis.ALWAYS_EXPIRED, new HomescreensRequestListener());

			}
		}

		@Override
		public void onRequestSuccess(String settings) {
			// make user account request if user logged in
			String accountToken = SharedPreferencesManager
					.getAuthToken(getApplicationContext());
			String deviceToken = TorahApplication
					.getDeviceId(getApplicationContext());
			// Same branch as in onRequestFailure: the user account request only when logged in,
			// otherwise homescreens.
			if (TorahApplication.isUserLoggedIn(getApplicationContext())) {
				mSpiceManager.execute(new GetUserAccountRequest(
						getApplicationContext(), accountToken, deviceToken),
						KEY_JSON_CACHE_USER_ACCOUNT, DurationInMillis.ALWAYS_EXPIRED,
						new UserAccountRequestListener());
			} else {
				// directly call homescreens
				String language = SharedPreferencesManager
						.getApplicationLanguage(getApplicationContext());
				mSpiceManager.execute(new GetHomescreensRequest(
						TorahApplication.convertFromJavaLocale(language), accountToken,
						deviceToken), KEY_JSON_CACHE_HOMESCREENS,
						DurationInMillis.ALWAYS_EXPIRED, new HomescreensRequestListener());
			}
		}
	}

}
