/*
 * Drives SignInActivity's sign-in and sign-up buttons against the content server that TestHost
 * runs, then checks both what the app stored and what the server recorded. Each test reaches the
 * screen as a guest would, through Settings' sign-in row, using signIn. submit fills both fields
 * and clicks a button, and waitStarted or waitToast run the main looper until the asynchronous
 * answer arrives. Request counts are read before acting because the server's record is kept in a
 * static field that every test reads.
 */
package com.valtelor.ltapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.activity.MainActivity;
import com.valtelor.ltapp.view.activity.SettingsActivity;
import com.valtelor.ltapp.view.activity.SignInActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Sign-in SI1-SI2 and the sign-up button, on SignInActivity as Settings' sign-in row opens it. */
public class SignInTest extends TestHost {

	/** A device has an ANDROID_ID (the device_sn the server counts); Robolectric leaves it unset. This is
	 * the device the reader account already uses, so signing in adds none. */
	@Before
	public void setDeviceId() {
		// JUnit runs the superclass's @Before first, so this value replaces TestHost's DEVICE for
		// these tests only.
		Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "device-reader");
	}

	/** SignInActivity started from Settings' "Sign in" row by a guest, with an optional video id. */
	SignInActivity signIn(String videoId) {
		SettingsActivity settings = launch(SettingsActivity.class, new Intent(mApp, SettingsActivity.class));
		// Tapping the row only records a start request on the Settings shadow; started pops that
		// intent, and the screen is then built from it by hand.
		SettingsTest.tapPreference(settings, "sign_in_out");
		Intent intent = started(settings);
		// A null id leaves the intent exactly as Settings built it.
		if (videoId != null) {
			intent.putExtra(SignInActivity.EXTRA_VIDEO_ID, videoId);
		}
		return launch(SignInActivity.class, intent);
	}

	/** Types the email and password and taps the given button. */
	static void submit(Activity activity, int buttonId, String email, String password) {
		// Clears earlier toasts so that waitToast cannot match a toast left by an earlier submit
		// with the same message, as happens with the two sign-in errors below.
		ShadowToast.reset();
		((TextView) activity.findViewById(R.id.activity_sign_in_edit_email)).setText(email);
		((TextView) activity.findViewById(R.id.activity_sign_in_edit_password)).setText(password);
		activity.findViewById(buttonId).performClick();
	}

	/**
	 * Runs the main looper until the activity has started something, and returns that intent.
	 * started pops the intent from the shadow's queue, so the caller holds the only copy. The
	 * one-element array lets the anonymous Callable hand it out, and waitFor's 20-second limit
	 * turns a missing start into a failure.
	 */
	static Intent waitStarted(final Activity activity) {
		final Intent[] intent = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				intent[0] = started(activity);
				return intent[0] != null;
			}
		});
		return intent[0];
	}

	/**
	 * Checks the three marks of a finished sign-in or sign-up: the target is MainActivity,
	 * needs_refresh is true (it defaults to false when absent), and CLEAR_TOP is set, tested by
	 * masking so that other flags may be present too.
	 */
	static void assertMainRefreshed(Intent main) {
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("needs_refresh", false));
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void si1_validSignInStoresUserAndOpensMainWithVideo() {
		int before = sServer.recorded("sign_in").size();
		SignInActivity activity = signIn("101");
		// The padded, mixed-case email is stored and sent trimmed and lowercased, and the sign-in
		// succeeds, so the padded password is accepted as well.
		submit(activity, R.id.activity_sign_in_button_sign_in, "  Reader@Example.com ", " reader123 ");
		Intent main = waitStarted(activity);
		assertMainRefreshed(main);
		assertEquals("101", main.getStringExtra(SignInActivity.EXTRA_VIDEO_ID));
		assertNotNull(SharedPreferencesManager.getAuthToken(mApp));
		assertEquals("reader@example.com", SharedPreferencesManager.getEmail(mApp));
		assertEquals("Ruth", SharedPreferencesManager.getFirstName(mApp));
		assertEquals("Reader", SharedPreferencesManager.getLastName(mApp));
		// Exactly one new sign_in body is recorded at index before. It carries the normalised
		// email, the platform name and the ANDROID_ID set in setDeviceId.
		List<Map<String, Object>> sent = sServer.recorded("sign_in");
		assertEquals(before + 1, sent.size());
		assertEquals("reader@example.com", sent.get(before).get("email"));
		assertEquals("android", sent.get(before).get("device"));
		assertEquals("device-reader", sent.get(before).get("device_sn"));
	}

	@Test
	public void si1_emptyFieldWrongPasswordAndDeviceLimitShowErrors() {
		int before = sServer.recorded("sign_in").size();
		SignInActivity activity = signIn(null);
		// An empty password shakes and sends nothing.
		submit(activity, R.id.activity_sign_in_button_sign_in, "reader@example.com", "");
		assertNotNull(activity.findViewById(R.id.activity_sign_in_edit_password).getAnimation());

		submit(activity, R.id.activity_sign_in_button_sign_in, "nobody@example.com", "reader123");
		waitToast(R.string.text_sign_in_error);
		List<Map<String, Object>> sent = sServer.recorded("sign_in");
		// before + 1 after two submits proves that the empty-password submit sent no request.
		assertEquals(before + 1, sent.size());
		assertEquals("nobody@example.com", sent.get(before).get("email"));

		submit(activity, R.id.activity_sign_in_button_sign_in, "reader@example.com", "wrong");
		waitToast(R.string.text_sign_in_error);
		// This account fails for a different reason, so the toast differs from the wrong-password
		// toast.
		submit(activity, R.id.activity_sign_in_button_sign_in, "full@example.com", "full123");
		waitToast(R.string.text_sign_in_error_device);
		// None of the three failures stored a token or left the screen.
		assertNull(SharedPreferencesManager.getAuthToken(mApp));
		assertNull(started(activity));
	}

	@Test
	public void si2_resetPasswordMenuOpensServerPage() {
		SignInActivity activity = signIn(null);
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.activity_sign_in_action_reset_password));
		Intent intent = started(activity);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The reset page is built on the same base URL, so the expected value follows sBaseUrl.
		assertEquals(sBaseUrl + "users/password/new", intent.getDataString());
	}

	@Test
	public void signUp_createsAccountAndOpensMainAndDuplicateShowsError() {
		SignInActivity activity = signIn(null);
		// This email already has an account, so sign-up fails with the generic error toast and
		// stores no token.
		submit(activity, R.id.activity_sign_in_button_sign_up, "reader@example.com", "another1");
		waitToast(R.string.text_sign_in_error);
		assertNull(SharedPreferencesManager.getAuthToken(mApp));

		// nanoTime gives an address that differs on every run, so it is never already taken.
		String email = "new" + System.nanoTime() + "@example.com";
		int before = sServer.recorded("sign_up").size();
		submit(activity, R.id.activity_sign_in_button_sign_up, email, "secret1");
		assertMainRefreshed(waitStarted(activity));
		assertNotNull(SharedPreferencesManager.getAuthToken(mApp));
		assertEquals(email, SharedPreferencesManager.getEmail(mApp));
		assertEquals(email, sServer.recorded("sign_up").get(before).get("email"));
		// The server holds the password that was typed: the new account signs in with it.
		SharedPreferencesManager.resetAuthToken(mApp);
		activity = signIn(null);
		submit(activity, R.id.activity_sign_in_button_sign_in, email, "secret1");
		assertMainRefreshed(waitStarted(activity));
	}
}
