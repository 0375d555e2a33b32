/*
 * Robolectric tests drive the feedback screen the way a user would. Helpers type into its fields,
 * press the action bar's done button and count the server's POSTs. Each test then checks the
 * toast, whether the screen finishes, and the fields of the feedback record the server stored.
 * Records are read at the index the list had before the press, so entries left by earlier tests
 * are skipped. The last test holds back the server's reply across a stop and restart of the
 * screen, so the result can only arrive after the screen is back.
 */
package com.valtelor.ltapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.activity.FeedbackActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Feedback F1-F3, on FeedbackActivity as Main's Feedback menu item opens it. */
public class FeedbackTest extends TestHost {

	/**
	 * Sets the text straight on the view with that id, with no key events. An id missing from the
	 * layout gives null and so a NullPointerException, and a view that is not a TextView fails the
	 * cast.
	 */
	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** How many POSTs reached the server at the given api/v1 path. */
	static int posts(String what) {
		int count = 0;
		for (Map<String, Object> request : sServer.requests()) {
			// Both checks call equals on the expected value, so a request map without a method or
			// path entry is skipped rather than throwing. For example, posts("feedback") counts
			// only POSTs whose path is exactly api/v1/feedback.
			if ("POST".equals(request.get("method")) && ("api/v1/" + what).equals(request.get("path"))) {
				count++;
			}
		}
		return count;
	}

	static void done(Activity activity) {
		// Clears Robolectric's toast record before the click, so only a toast shown after this
		// press can satisfy a later toast check.
		ShadowToast.reset();
		((FeedbackActivity) activity).getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
	}

	/**
	 * Fills the three identity fields with fixed values as well as the message; the signed-in test
	 * does not use this, because those fields are hidden there.
	 */
	void fillGuest(Activity activity, String content) {
		type(activity, R.id.activity_feedback_edit_first_name, "Gita");
		type(activity, R.id.activity_feedback_edit_last_name, "Guest");
		type(activity, R.id.activity_feedback_edit_email, "gita@example.com");
		type(activity, R.id.activity_feedback_edit_text, content);
	}

	@Test
	public void f1_guestSendsNamesEmailReasonAndContent() {
		Intent intent = SettingsTest.fromMain(R.id.activity_main_action_feedback);
		// The screen is reached through the main menu item, and the same intent is then used to
		// launch it.
		assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
		FeedbackActivity activity = launch(FeedbackActivity.class, intent);
		int before = sServer.recorded("feedback").size();
		// The nanosecond suffix makes the message unique, so matching it in the stored record
		// shows the record came from this press.
		String content = "Guest note " + System.nanoTime();
		fillGuest(activity, content);
		done(activity);
		waitToast(R.string.text_feedback_sent_success);
		assertTrue(activity.isFinishing());
		Map<String, Object> sent = sServer.recorded("feedback").get(before);
		assertEquals(content, sent.get("content"));
		assertEquals("Gita", sent.get("first_name"));
		assertEquals("Guest", sent.get("last_name"));
		assertEquals("gita@example.com", sent.get("email"));
		// No reason is picked in the test, so "General feedback" is the type the screen sends by
		// default; a guest sends no user value.
		assertEquals("General feedback", sent.get("type"));
		assertNull(sent.get("user"));
	}

	@Test
	public void f1_signedInHidesIdentityAndSendsStoredOne() {
		SharedPreferencesManager.setAuthToken(mApp, "token-reader");
		SharedPreferencesManager.setFirstName(mApp, "Stored");
		SharedPreferencesManager.setLastName(mApp, "Name");
		SharedPreferencesManager.setEmail(mApp, "stored@example.com");
		FeedbackActivity activity = launch(FeedbackActivity.class, new Intent(mApp, FeedbackActivity.class));
		// A stored token hides all three identity rows, so only the message field can be typed
		// into.
		assertEquals(View.GONE, activity.findViewById(R.id.activity_feedback_layout_first_name).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.activity_feedback_layout_last_name).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.activity_feedback_layout_email).getVisibility());
		int before = sServer.recorded("feedback").size();
		type(activity, R.id.activity_feedback_edit_text, "Member note");
		done(activity);
		waitToast(R.string.text_feedback_sent_success);
		Map<String, Object> sent = sServer.recorded("feedback").get(before);
		assertEquals("Stored", sent.get("first_name"));
		assertEquals("Name", sent.get("last_name"));
		assertEquals("stored@example.com", sent.get("email"));
		// The expected user value is not the stored email, so it is checked against the account
		// behind the token rather than the preferences; the token itself travels as the auth
		// header.
		assertEquals("reader@example.com", sent.get("user"));
		assertEquals("token-reader", sent.get("auth_header"));
	}

	@Test
	public void f1_emptyMessageOrMissingEmailShakesAndSendsNothing() {
		FeedbackActivity activity = launch(FeedbackActivity.class, new Intent(mApp, FeedbackActivity.class));
		// Two counters are kept: POSTs that reached the path, and records the server stored. Each
		// must grow by exactly one over three presses, which shows that the two rejected presses
		// sent nothing.
		int posts = posts("feedback");
		int before = sServer.recorded("feedback").size();
		fillGuest(activity, "");
		done(activity);
		// A running animation on the message field is the sign of the shake on an empty message.
		assertNotNull(activity.findViewById(R.id.activity_feedback_edit_text).getAnimation());

		fillGuest(activity, "Second try");
		// fillGuest has just refilled the email, so it is blanked again to test the missing-email
		// case alone.
		type(activity, R.id.activity_feedback_edit_email, "");
		done(activity);
		assertNotNull(activity.findViewById(R.id.activity_feedback_edit_email).getAnimation());

		type(activity, R.id.activity_feedback_edit_email, "gita@example.com");
		done(activity);
		waitToast(R.string.text_feedback_sent_success);
		assertEquals(posts + 1, posts("feedback"));
		List<Map<String, Object>> sent = sServer.recorded("feedback");
		assertEquals(before + 1, sent.size());
		assertEquals("Second try", sent.get(before).get("content"));
	}

	@Test
	public void f1_unknownTokenShowsErrorAndSignsOut() {
		// The server does not know this token, so sending fails with the error toast. The token is
		// then cleared, the main screen is asked to refresh, and the feedback screen stays open.
		SharedPreferencesManager.setAuthToken(mApp, "token-gone");
		FeedbackActivity activity = launch(FeedbackActivity.class, new Intent(mApp, FeedbackActivity.class));
		type(activity, R.id.activity_feedback_edit_text, "Lost session");
		done(activity);
		waitToast(R.string.text_feedback_sent_error);
		assertNull(SharedPreferencesManager.getAuthToken(mApp));
		SignInTest.assertMainRefreshed(started(activity));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void f2_discardFinishes() {
		FeedbackActivity activity = launch(FeedbackActivity.class, new Intent(mApp, FeedbackActivity.class));
		activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_discard).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void f3_resultArrivingAfterReturnStillShowsToast() {
		// A controller is built here instead of using launch, because the test must pause, stop,
		// restart and resume this same activity.
		ActivityController<FeedbackActivity> controller =
				Robolectric.buildActivity(FeedbackActivity.class, new Intent(mApp, FeedbackActivity.class)).setup();
		FeedbackActivity activity = controller.get();
		fillGuest(activity, "Sent before leaving");
		// While the test holds the server's lock, the request cannot be answered.
		synchronized (sServer) {
			done(activity);
			// The request has to be running before the screen leaves; otherwise the lifecycle
			// steps would not cover an in-flight request.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// A RoboSpice worker runs the request, so the service holds it as pending.
					return running("com.valtelor.ltapp.request.PostFeedbackRequest");
				}
			});
			// Stopping and then restarting detaches the screen's listener and attaches it again
			// while the reply is still held back.
			controller.pause().stop();
			controller.restart().resume();
			// The screen's request manager hands the re-attached listener to the service.
			final SpiceManager manager = ReflectionHelpers.getField(activity, "mSpiceManager");
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// Nothing waiting to launch and one pending request means the re-attached
					// listener was joined to the running request instead of a new one being sent.
					return manager.getRequestToLaunchCount() == 0 && manager.getPendingRequestCount() == 1;
				}
			});
		}
		// Once the synchronized block ends the server can answer, and the toast shows that the
		// listener attached after the restart received the result.
		waitToast(R.string.text_feedback_sent_success);
		assertTrue(activity.isFinishing());
	}
}
