/*
 * Robolectric tests for the donation screen and the dedication screen it opens, driven by clicks
 * and typed text and judged by toasts, finishing state and the bodies that `sServer` records under
 * "donate". Preset amounts go through the `BillingStandIn` purchase flow and send no post, while
 * the other amount and dedications post straight to the server. `tap` clears earlier toasts before
 * each click so toast checks see only the new one. `signInStored` writes a token and identity into
 * shared preferences, so it must run before the screen is launched. `lastDonation` reads back the
 * newest recorded body.
 */
package com.valtelor.ltapp;

import static com.valtelor.ltapp.FeedbackTest.posts;
import static com.valtelor.ltapp.FeedbackTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.activity.DedicateActivity;
import com.valtelor.ltapp.view.activity.DonateActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Donate DN1-DN6 and the dedication screen that DN5 opens. */
public class DonateTest extends TestHost {

	DonateActivity donate() {
		return launch(DonateActivity.class, new Intent(mApp, DonateActivity.class));
	}

	/**
	 * Resets the toast shadow before clicking, so a toast left by an earlier step can't satisfy
	 * the next toast check.
	 */
	static void tap(Activity activity, int id) {
		ShadowToast.reset();
		activity.findViewById(id).performClick();
	}

	static void fillGuest(Activity activity, int first, int last, int email) {
		type(activity, first, "Dan");
		type(activity, last, "Donor");
		type(activity, email, "dan@example.com");
	}

	/**
	 * Stores a member token and identity for screens launched afterwards; screens already open are
	 * not refreshed.
	 */
	static void signInStored() {
		SharedPreferencesManager.setAuthToken(RuntimeEnvironment.getApplication(), "token-member");
		SharedPreferencesManager.setFirstName(RuntimeEnvironment.getApplication(), "Stored");
		SharedPreferencesManager.setLastName(RuntimeEnvironment.getApplication(), "Member");
		SharedPreferencesManager.setEmail(RuntimeEnvironment.getApplication(), "stored@example.com");
	}

	/**
	 * Takes the newest recorded "donate" body by index `size - 1`; an empty record list makes the
	 * index -1 and the lookup fails.
	 */
	Map<String, Object> lastDonation() {
		return sServer.recorded("donate").get(sServer.recorded("donate").size() - 1);
	}

	@Test
	public void dn1_presetAmountGoesThroughPlayBilling() {
		Intent intent = SettingsTest.fromMain(R.id.activity_main_action_donate);
		assertEquals(DonateActivity.class.getName(), intent.getComponent().getClassName());
		DonateActivity activity = launch(DonateActivity.class, intent);
		int posts = posts("donate");
		// The store answers "cancelled": no purchase, the error toast, the screen stays.
		((RadioButton) activity.findViewById(R.id.activity_donate_radio_2)).setChecked(true);
		// With billing left unpaid the store cancels, so a preset amount gives the error toast and
		// adds no post, which is why the post count is compared unchanged.
		tap(activity, R.id.activity_donate_button);
		waitToast(R.string.text_donate_sent_error);
		assertFalse(activity.isFinishing());
		assertEquals(posts, posts("donate"));

		// The `finally` block turns paid mode back off, so a failed assertion can't leak a
		// successful store into later tests.
		BillingStandIn.setPaidForTest(true);
		try {
			tap(activity, R.id.activity_donate_button);
			ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
			// The same request code is passed back to `onActivityResult` below; a mismatch would
			// leave the purchase result unhandled.
			assertEquals(86723, buy.requestCode);
			buy.send();
			Intent result = shadowOf(mApp).getNextStartedActivity();
			// The purchase data must name the product for the second preset button.
			assertTrue(result.getStringExtra("INAPP_PURCHASE_DATA").contains("com.valtelor.donate2"));
			shadowOf(activity).callOnActivityResult(86723, Activity.RESULT_OK, result);
			waitToast(R.string.text_donate_sent_success);
			assertTrue(activity.isFinishing());
		} finally {
			BillingStandIn.setPaidForTest(false);
		}
	}

	@Test
	public void dn2_otherAmountAndFixed360ArePostedWithIdentity() {
		DonateActivity activity = donate();
		((RadioButton) activity.findViewById(R.id.activity_donate_radio_other)).setChecked(true);
		type(activity, R.id.activity_donate_edit_amount, "25");
		fillGuest(activity, R.id.activity_donate_edit_first_name, R.id.activity_donate_edit_last_name,
				R.id.activity_donate_edit_email);
		tap(activity, R.id.activity_donate_button);
		waitToast(R.string.text_donate_sent_success);
		Map<String, Object> sent = lastDonation();
		assertEquals(25L, ((Number) sent.get("amount")).longValue());
		assertEquals("Dan", sent.get("first_name"));
		assertEquals("Donor", sent.get("last_name"));
		assertEquals("dan@example.com", sent.get("email"));
		// A guest donation carries no `user` field, only the typed identity.
		assertNull(sent.get("user"));

		signInStored();
		activity = donate();
		// A signed-in donor doesn't see the email section; identity comes from preferences
		// instead.
		assertEquals(View.GONE, activity.findViewById(R.id.activity_donate_layout_email).getVisibility());
		((RadioButton) activity.findViewById(R.id.activity_donate_radio_6)).setChecked(true);
		tap(activity, R.id.activity_donate_button);
		waitToast(R.string.text_donate_sent_success);
		sent = lastDonation();
		assertEquals(360L, ((Number) sent.get("amount")).longValue());
		assertEquals("Stored", sent.get("first_name"));
		assertEquals("stored@example.com", sent.get("email"));
		// The expected user differs from the stored email, so it isn't copied from the email
		// field.
		assertEquals("member@example.com", sent.get("user"));
	}

	@Test
	public void dn2_invalidAmountOrIdentitySendsNothingAndUnknownTokenSignsOut() {
		DonateActivity activity = donate();
		int posts = posts("donate");
		((RadioButton) activity.findViewById(R.id.activity_donate_radio_other)).setChecked(true);
		fillGuest(activity, R.id.activity_donate_edit_first_name, R.id.activity_donate_edit_last_name,
				R.id.activity_donate_edit_email);
		tap(activity, R.id.activity_donate_button);
		// An empty amount makes the field animate, which marks the rejected input; nothing is
		// posted.
		assertNotNull(activity.findViewById(R.id.activity_donate_edit_amount).getAnimation());
		type(activity, R.id.activity_donate_edit_amount, "30");
		type(activity, R.id.activity_donate_edit_email, "not-an-email");
		tap(activity, R.id.activity_donate_button);
		assertNotNull(activity.findViewById(R.id.activity_donate_edit_email).getAnimation());
		// Neither rejected attempt reached the server.
		assertEquals(posts, posts("donate"));

		// A token the test server doesn't recognise: the post is sent (one more below), then the
		// app clears the token and restarts the main screen.
		SharedPreferencesManager.setAuthToken(mApp, "token-gone");
		activity = donate();
		((RadioButton) activity.findViewById(R.id.activity_donate_radio_6)).setChecked(true);
		tap(activity, R.id.activity_donate_button);
		waitToast(R.string.text_donate_sent_error);
		assertNull(SharedPreferencesManager.getAuthToken(mApp));
		SignInTest.assertMainRefreshed(started(activity));
		assertEquals(posts + 1, posts("donate"));
	}

	@Test
	public void dn3_noAmountChosenShowsError() {
		DonateActivity activity = donate();
		int posts = posts("donate");
		tap(activity, R.id.activity_donate_button);
		// The error toast is read straight away, without waiting, so it must be shown within the
		// click itself.
		assertEquals(mApp.getString(R.string.text_donate_sent_error), ShadowToast.getTextOfLatestToast());
		assertEquals(posts, posts("donate"));
	}

	@Test
	public void dn4_radioGroupsExcludeEachOther() {
		DonateActivity activity = donate();
		RadioGroup group1 = (RadioGroup) activity.findViewById(R.id.activity_donate_group_1);
		RadioGroup group2 = (RadioGroup) activity.findViewById(R.id.activity_donate_group_2);
		((RadioButton) activity.findViewById(R.id.activity_donate_radio_1)).performClick();
		((RadioButton) activity.findViewById(R.id.activity_donate_radio_4)).performClick();
		// The two groups act as one choice: picking `radio_4` in the second group unchecks
		// `radio_1` in the first.
		assertEquals(-1, group1.getCheckedRadioButtonId());
		assertEquals(R.id.activity_donate_radio_4, group2.getCheckedRadioButtonId());

		((RadioButton) activity.findViewById(R.id.activity_donate_radio_other)).performClick();
		assertEquals(-1, group2.getCheckedRadioButtonId());
		// Choosing "other" moves focus to the amount field so a value can be typed at once.
		assertTrue(activity.findViewById(R.id.activity_donate_edit_amount).hasFocus());

		((RadioButton) activity.findViewById(R.id.activity_donate_radio_5)).performClick();
		assertEquals(-1, group1.getCheckedRadioButtonId());
		// A preset takes focus away from the amount field, and focusing the field again checks
		// "other" and clears the second group.
		assertFalse(activity.findViewById(R.id.activity_donate_edit_amount).hasFocus());
		activity.findViewById(R.id.activity_donate_edit_amount).requestFocus();
		assertEquals(R.id.activity_donate_radio_other, group1.getCheckedRadioButtonId());
		assertEquals(-1, group2.getCheckedRadioButtonId());
	}

	@Test
	public void dn5_dedicateOpensDedicationAndFinishes() {
		DonateActivity activity = donate();
		tap(activity, R.id.activity_donate_text_dedicate);
		assertEquals(DedicateActivity.class.getName(), started(activity).getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void dn6_upFinishes() {
		DonateActivity activity = donate();
		// `clickMenuItem` returns true only when the menu item was handled.
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
	}

	DedicateActivity dedicate() {
		DonateActivity activity = donate();
		tap(activity, R.id.activity_donate_text_dedicate);
		// Reaches the dedication screen through the same intent the donate screen starts in dn5,
		// not a hand-built one.
		return launch(DedicateActivity.class, started(activity));
	}

	@Test
	public void dedicate_invalidInputShakesThenGuestSendsAmountDateAndIdentity() {
		DedicateActivity activity = dedicate();
		// The date field defaults to today as `yyyy-MM-dd`; `Locale.US` keeps the expected digits
		// in the same form the screen is checked against.
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		assertEquals(today, ((TextView) activity.findViewById(R.id.activity_dedicate_edit_date)).getText().toString());
		int posts = posts("donate");
		type(activity, R.id.activity_dedicate_edit_amount, "0");
		// An amount of 0, a day that doesn't exist in February and empty name and email fields are
		// all rejected in one tap, and each field animates.
		type(activity, R.id.activity_dedicate_edit_date, "2014-02-30");
		tap(activity, R.id.activity_dedicate_button);
		assertNotNull(activity.findViewById(R.id.activity_dedicate_edit_amount).getAnimation());
		assertNotNull(activity.findViewById(R.id.activity_dedicate_edit_date).getAnimation());
		assertNotNull(activity.findViewById(R.id.activity_dedicate_edit_first_name).getAnimation());
		assertNotNull(activity.findViewById(R.id.activity_dedicate_edit_email).getAnimation());

		type(activity, R.id.activity_dedicate_edit_amount, "18");
		type(activity, R.id.activity_dedicate_edit_date, "2024-03-15");
		fillGuest(activity, R.id.activity_dedicate_edit_first_name, R.id.activity_dedicate_edit_last_name,
				R.id.activity_dedicate_edit_email);
		tap(activity, R.id.activity_dedicate_button);
		waitToast(R.string.text_donate_sent_success);
		assertTrue(activity.isFinishing());
		// Exactly one post despite the earlier rejected tap, and the screen closes after success.
		assertEquals(posts + 1, posts("donate"));
		Map<String, Object> sent = lastDonation();
		assertEquals(18L, ((Number) sent.get("amount")).longValue());
		// The typed date is sent as the same string.
		assertEquals("2024-03-15", sent.get("date"));
		assertEquals("Dan", sent.get("first_name"));
		assertEquals("Donor", sent.get("last_name"));
		assertEquals("dan@example.com", sent.get("email"));
	}

	@Test
	public void dedicate_signedInSendsStoredIdentity() {
		signInStored();
		DedicateActivity activity = dedicate();
		// Signed in, the email field is hidden, and only the amount has to be typed.
		assertEquals(View.GONE, activity.findViewById(R.id.activity_dedicate_edit_email).getVisibility());
		type(activity, R.id.activity_dedicate_edit_amount, "50");
		tap(activity, R.id.activity_dedicate_button);
		waitToast(R.string.text_donate_sent_success);
		Map<String, Object> sent = lastDonation();
		assertEquals(50L, ((Number) sent.get("amount")).longValue());
		assertEquals("Stored", sent.get("first_name"));
		assertEquals("stored@example.com", sent.get("email"));
		assertEquals("member@example.com", sent.get("user"));
	}
}
