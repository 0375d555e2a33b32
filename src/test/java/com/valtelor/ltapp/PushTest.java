/*
 * Drives the app's push handling end to end under Robolectric. It checks device registration posts
 * recorded by the shared test server, c2dm intents fed through the app's receiver and
 * GCMIntentService, and the refresh and notification effects they cause. Each test snapshots the
 * server's record, as a post count or a mark, before acting and then waits only for entries after
 * that point. This keeps traffic from earlier tests from satisfying a check. A local receiver
 * counts MainActivity.RESULT_REFRESH broadcasts, and a new test instance starts the count at zero.
 */
package com.valtelor.ltapp;

import static com.valtelor.ltapp.MainShellTest.mark;
import static com.valtelor.ltapp.MainShellTest.openMain;
import static com.valtelor.ltapp.MainShellTest.sent;
import static com.valtelor.ltapp.MainShellTest.waitChain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.valtelor.ltapp.service.GCMIntentService;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.activity.MainActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

/** §14 push: device registration (G1), the registration broadcast (G2) and push messages (G3). */
public class PushTest extends TestHost {

	/**
	 * Atomic so the count read in waitFor conditions is correct whichever thread runs onReceive.
	 */
	private final AtomicInteger mRefreshes = new AtomicInteger();
	private final BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mRefreshes.incrementAndGet();
		}
	};

	@Before
	public void setUpDevice() {
		// Must be registered before any message is delivered, or a refresh sent during the test
		// goes uncounted.
		LocalBroadcastManager.getInstance(mApp).registerReceiver(mRefreshReceiver, new IntentFilter(MainActivity.RESULT_REFRESH));
	}

	@After
	public void tearDownReceiver() {
		// Without this the receiver stays registered with the LocalBroadcastManager after the test
		// ends and keeps counting.
		LocalBroadcastManager.getInstance(mApp).unregisterReceiver(mRefreshReceiver);
	}

	/** Waits for a push registration post after the given count and gives it. */
	private static Map<String, Object> waitPush(final int after, final String apnToken) {
		// One-slot array so the lambda can hand back the match, since it may only capture
		// effectively final locals.
		final Object[] found = new Object[1];
		waitFor(() -> {
			List<Map<String, Object>> posts = sServer.recorded("push_notification");
			// Only posts recorded after the given count are scanned. A null token matches any
			// post, otherwise apn_token must equal it. The last match wins, so with after 2 and
			// matching posts at 2, 3 and 4, post 4 is returned.
			for (Map<String, Object> post : posts.subList(after, posts.size())) {
				if (apnToken == null || apnToken.equals(post.get("apn_token"))) found[0] = post;
			}
			return found[0] != null;
		});
		@SuppressWarnings("unchecked")
		Map<String, Object> post = (Map<String, Object>) found[0];
		return post;
	}

	/**
	 * What GCM and the system do with a c2dm intent: the ordered broadcast to the app's receiver,
	 * then the IntentService the receiver starts, run on its worker thread and destroyed after.
	 */
	private void deliver(Intent c2dm) throws InterruptedException {
		// Adds the package name as a category, as GCM does when it addresses a broadcast to one
		// app.
		c2dm.addCategory(mApp.getPackageName());
		mApp.sendOrderedBroadcast(c2dm, null);
		// The condition already holds, so this returns at its first check; whatever waitFor does
		// before that check runs before the started services are read.
		waitFor(() -> true);
		Intent service = null;
		// Drains every recorded service start, keeping the last one aimed at GCMIntentService and
		// discarding the others.
		for (Intent i; (i = shadowOf(mApp).getNextStartedService()) != null;) {
			if (GCMIntentService.class.getName().equals(i.getComponent().getClassName())) service = i;
		}
		assertNotNull("the receiver started GCMIntentService", service);
		final Intent work = service;
		// Robolectric only records startService, so the service is built and created here, and
		// onHandleIntent runs on its own thread as it would off the main thread.
		IntentServiceController<GCMIntentService> controller = Robolectric.buildIntentService(GCMIntentService.class, work).create();
		final GCMIntentService handler = controller.get();
		Thread worker = new Thread(() -> handler.onHandleIntent(work));
		worker.start();
		// Waits at most 20 seconds, then destroys the service even if the worker is still running.
		worker.join(20000);
		controller.destroy();
	}

	/**
	 * message("refresh", "1") gives an intent whose extras are message_type=gcm and refresh=1.
	 */
	private static Intent message(String key, String value) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "gcm").putExtra(key, value);
	}

	@Test
	public void g1_mainRegistersTheDeviceWithTheServer() {
		// The token is stored before Main opens because the registration post must carry it as
		// auth_header.
		SharedPreferencesManager.setAuthToken(mApp, "token-reader");
		int posts = sServer.recorded("push_notification").size();
		openMain(mApp);
		// Null token, because the registration id is only known after the app stores it.
		Map<String, Object> post = waitPush(posts, null);
		String registrationId = SharedPreferencesManager.getGCMRegistrationId(mApp);
		assertNotNull(registrationId);
		assertEquals(registrationId, post.get("apn_token"));
		assertEquals("token-reader", post.get("auth_header"));
		assertEquals(DEVICE, post.get("device_header"));
		assertEquals(DEVICE, post.get("device_sn"));
		// Waits until the app marks the stored id as confirmed.
		waitFor(() -> SharedPreferencesManager.getGCMRegistrationStatus(mApp));
	}

	@Test
	public void g1_unconfirmedIdIsSentAgain_confirmedIdIsNot() {
		SharedPreferencesManager.setAuthToken(mApp, "token-member");
		// nanoTime keeps the id unique, so a post from another test cannot pass the token filter.
		String id = "reg-unconfirmed-" + System.nanoTime();
		// An id stored without its status set stands as unconfirmed, and Main must still send it.
		SharedPreferencesManager.setGCMRegistrationId(mApp, id);
		int posts = sServer.recorded("push_notification").size();
		openMain(mApp);
		assertEquals("token-member", waitPush(posts, id).get("auth_header"));
		waitFor(() -> SharedPreferencesManager.getGCMRegistrationStatus(mApp));

		// On a second open after confirmation, the post count must not grow and the stored id must
		// stay the same.
		posts = sServer.recorded("push_notification").size();
		openMain(mApp);
		assertEquals(posts, sServer.recorded("push_notification").size());
		assertEquals(id, SharedPreferencesManager.getGCMRegistrationId(mApp));
	}

	@Test
	public void g2_registrationBroadcastIsStoredAndSent() throws InterruptedException {
		SharedPreferencesManager.setAuthToken(mApp, "token-member");
		String id = "reg-broadcast-" + System.nanoTime();
		int posts = sServer.recorded("push_notification").size();
		// A REGISTRATION intent takes the same receiver-then-service path as data messages.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", id));
		Map<String, Object> post = waitPush(posts, id);
		assertEquals("token-member", post.get("auth_header"));
		assertEquals(DEVICE, post.get("device_header"));
		assertEquals(id, SharedPreferencesManager.getGCMRegistrationId(mApp));
		assertTrue(SharedPreferencesManager.getGCMRegistrationStatus(mApp));
	}

	@Test
	public void g3_refreshMessageDownloadsAgainAndBroadcastsRefresh() throws InterruptedException {
		SharedPreferencesManager.setAuthToken(mApp, "token-reader");
		int mark = mark();
		deliver(message("refresh", "1"));
		waitFor(() -> mRefreshes.get() > 0);
		// After the mark, the refresh must have requested each of these endpoints.
		waitChain(mark, "api/v2/settings", "api/v1/users/my_account", "api/v1/homescreen", "api/v1/dates",
				"api/v1/events", "api/v1/people", "api/v1/tags", "api/v1/categories", "api/v1/articles");
		NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// A refresh message alone posts nothing under the id the notification test reads.
		assertNull(shadowOf(notifications).getNotification(426));
	}

	/** The refresh asks for the home screens in the server's language code, whether the account request succeeds or fails. */
	@Test
	public void g3_refreshAsksHomeScreensInTheServersLanguageCode() throws InterruptedException {
		// iw is Java's legacy code for Hebrew, and the homescreen request must carry he instead.
		SharedPreferencesManager.setApplicationLanguage(mApp, "iw");
		// One pass uses a token whose account request succeeds and the other one whose request
		// fails.
		for (String token : new String[] { "token-reader", "token-revoked" }) {
			SharedPreferencesManager.setAuthToken(mApp, token);
			int mark = mark();
			// Each pass takes its own snapshot, so the second pass waits for its own refresh and
			// not the first's.
			int refreshes = mRefreshes.get();
			deliver(message("refresh", "1"));
			waitFor(() -> mRefreshes.get() > refreshes);
			waitChain(mark, "api/v1/users/my_account", "api/v1/homescreen");
			assertTrue(sent(mark, "api/v1/homescreen", "language", "he"));
		}
	}

	@Test
	public void g3_notificationMessageIsPostedAfterTheRefresh() throws InterruptedException {
		deliver(message("homepage_notification", "A new lecture tonight"));
		// The notification is only posted after the refresh, so the refresh is awaited before it
		// is read.
		waitFor(() -> mRefreshes.get() > 0);
		Notification notification = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(426);
		assertNotNull(notification);
		assertEquals("A new lecture tonight", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(mApp.getString(R.string.app_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Auto-cancel clears the notification once it is tapped.
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// The tap intent must open MainActivity.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void g3_deactivateMessageSignsOut() throws InterruptedException {
		SharedPreferencesManager.setAuthToken(mApp, "token-expired");
		int mark = mark();
		deliver(message("deactivate", "1"));
		// The token is checked right after deliver returns, so it must already be cleared inside
		// the service's handling.
		assertNull(SharedPreferencesManager.getAuthToken(mApp));
		waitFor(() -> mRefreshes.get() > 0);
		// The refresh after sign-out still runs, now as a guest.
		waitChain(mark, "api/v2/settings", "api/v1/homescreen", "api/v1/articles");
		// Neither the account request nor the homescreen request may carry the old token.
		assertFalse(sent(mark, "api/v1/users/my_account", "authorization", "token-expired"));
		assertFalse(sent(mark, "api/v1/homescreen", "authorization", "token-expired"));
	}
}
