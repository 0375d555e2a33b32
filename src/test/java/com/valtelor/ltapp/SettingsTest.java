/*
 * Exercises the Settings screen through its real preference list. Rows are tapped through the list
 * view's item click, and ListPreference dialogs are answered through their list. The results are
 * checked in SharedPreferencesManager and in the intents the screen starts. Server data is stored
 * by running GetSettingsRequest and GetUserAccountRequest directly, and the screen reflects it
 * only when launched again. For that reason tests relaunch Settings after changing stored state
 * instead of reusing the old instance.
 */
package com.valtelor.ltapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListAdapter;

import com.valtelor.ltapp.request.GetSettingsRequest;
import com.valtelor.ltapp.request.GetUserAccountRequest;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.activity.ApplicationDetailActivity;
import com.valtelor.ltapp.view.activity.MainActivity;
import com.valtelor.ltapp.view.activity.SettingsActivity;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Settings ST1-ST10, opened from Main's Settings menu item or started as that item starts it. */
public class SettingsTest extends TestHost {

	/** Opens Main, picks the given menu item and returns the intent it started. */
	static Intent fromMain(int itemId) {
		// The menu click must report it was handled, and the intent Main started is returned for
		// the caller to launch.
		MainActivity main = launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		assertTrue(shadowOf(main).clickMenuItem(itemId));
		return started(main);
	}

	/** The Settings screen as the Settings menu item opens it. */
	SettingsActivity settings() {
		return launch(SettingsActivity.class, new Intent(mApp, SettingsActivity.class));
	}

	/** Taps the row of the preference with the given key, as the preference list dispatches it. */
	static void tapPreference(PreferenceActivity activity, String key) {
		// Idling first lets the list adapter fill from the screen before its rows are searched.
		ShadowLooper.idleMainLooper();
		PreferenceScreen screen = activity.getPreferenceScreen();
		ListAdapter adapter = screen.getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are matched by identity with the found preference, so the click lands on that
			// row's real position among all adapter rows.
			if (adapter.getItem(i) == screen.findPreference(key)) {
				activity.getListView().performItemClick(null, i, adapter.getItemId(i));
				// Idling after the click runs posted work, such as showing a dialog or writing a
				// preference, before the caller checks.
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// Fails when the key has no row, for example a preference hidden for guests.
		throw new AssertionError("no row for " + key);
	}

	/** Picks an entry in the dialog that a ListPreference opened. */
	static void pickInDialog(int index) {
		// Takes the latest dialog, so this must follow right after the tap that opened it.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The index also serves as the row id.
		dialog.getListView().performItemClick(null, index, index);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The account request runs synchronously, so the account fields are stored before the caller
	 * relaunches Settings.
	 */
	static void signInStored(String token) throws Exception {
		SharedPreferencesManager.setAuthToken(RuntimeEnvironment.getApplication(), token);
		new GetUserAccountRequest(RuntimeEnvironment.getApplication(), token, "device-h5").loadDataFromNetwork();
	}

	@Test
	public void st1_languageListFromStoredSettingsAndChoosingChangesAppLanguage() throws Exception {
		// Before the splash stored any languages, the list is not offered.
		SettingsActivity activity = launch(SettingsActivity.class, fromMain(R.id.activity_main_action_settings));
		assertNull(activity.findPreference("application_language"));

		// Running the settings request stores the language list, so the relaunched screen offers
		// it.
		new GetSettingsRequest(mApp, "en").loadDataFromNetwork();
		activity = settings();
		ListPreference language = (ListPreference) activity.findPreference("application_language");
		// Entries and values line up by index, so picking index 1 stores iw.
		assertArrayEquals(new CharSequence[] { "English", "Hebrew" }, language.getEntries());
		assertArrayEquals(new CharSequence[] { "en", "iw" }, language.getEntryValues());

		tapPreference(activity, "application_language");
		pickInDialog(1);
		assertEquals("iw", SharedPreferencesManager.getApplicationLanguage(mApp));
		// The resources' locale changes too, and convertFromJavaLocale maps its iw to he.
		Locale locale = mApp.getResources().getConfiguration().locale;
		assertEquals("he", TorahApplication.convertFromJavaLocale(locale.getLanguage()));
	}

	@Test
	public void st2to5_xmlPreferencesWriteTheKeysTheAppReads() {
		SettingsActivity activity = settings();
		// Defaults as the readers see them once the screen has shown the XML.
		assertTrue(((CheckBoxPreference) activity.findPreference("date_type")).isChecked());
		assertTrue(SharedPreferencesManager.getDateType(mApp));
		assertTrue(SharedPreferencesManager.getPlaybackQuality(mApp));
		assertTrue(SharedPreferencesManager.displayRateDialog(mApp));
		assertEquals(20, SharedPreferencesManager.getSubtitlesFontSize(mApp));

		// Each checkbox tap flips its default true to false, and the font size tap opens a list
		// dialog.
		tapPreference(activity, "date_type");
		tapPreference(activity, "video_player_quality");
		tapPreference(activity, "rate_dialog");
		tapPreference(activity, "subtitles_font_size");
		// Picking index 3 must store 28 in place of the default 20.
		pickInDialog(3);

		assertFalse(SharedPreferencesManager.getDateType(mApp));
		assertFalse(SharedPreferencesManager.getPlaybackQuality(mApp));
		assertFalse(SharedPreferencesManager.displayRateDialog(mApp));
		assertEquals(28, SharedPreferencesManager.getSubtitlesFontSize(mApp));
	}

	@Test
	public void st6_signInForGuestAndSignOutClearsUserAndRefreshesMain() throws Exception {
		SettingsActivity activity = settings();
		// A guest sees the sign-in title, and tapping the row starts SignInActivity.
		assertEquals(mApp.getString(R.string.text_preference_sign_in), activity.findPreference("sign_in_out").getTitle());
		tapPreference(activity, "sign_in_out");
		assertEquals("com.valtelor.ltapp.view.activity.SignInActivity", started(activity).getComponent().getClassName());

		signInStored("token-member");
		assertNotNull(SharedPreferencesManager.getPurchaseName(mApp));
		// Relaunched so the title is read from the newly stored account.
		activity = settings();
		assertEquals(mApp.getString(R.string.text_preference_sign_out), activity.findPreference("sign_in_out").getTitle());
		tapPreference(activity, "sign_in_out");
		Intent main = started(activity);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("needs_refresh", false));
		// The default true makes this fail if the extra is missing, so sign-out must send
		// needs_refresh_toast as false explicitly.
		assertFalse(main.getBooleanExtra("needs_refresh_toast", true));
		// CLEAR_TOP finishes any activities above an existing Main in the task.
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Every stored user field is cleared, not only the token.
		assertNull(SharedPreferencesManager.getAuthToken(mApp));
		assertNull(SharedPreferencesManager.getFirstName(mApp));
		assertNull(SharedPreferencesManager.getLastName(mApp));
		assertNull(SharedPreferencesManager.getEmail(mApp));
		assertNull(SharedPreferencesManager.getPurchaseName(mApp));
		assertNull(SharedPreferencesManager.getPurchaseType(mApp));
		assertNull(SharedPreferencesManager.getPurchaseExpirationDate(mApp));
	}

	@Test
	public void st7_accountRowsForSignedInUsersAndNoneForGuests() throws Exception {
		SettingsActivity activity = settings();
		// Guests get neither account row.
		assertNull(activity.findPreference("email"));
		assertNull(activity.findPreference("purchase"));

		signInStored("token-reader");
		activity = settings();
		assertEquals("reader@example.com", activity.findPreference("email").getTitle());
		// token-reader gets an email row without a purchase row, while token-member gets both.
		assertNull(activity.findPreference("purchase"));

		signInStored("token-member");
		activity = settings();
		assertEquals("member@example.com", activity.findPreference("email").getTitle());
		assertEquals("Monthly Pass", activity.findPreference("purchase").getTitle());
		String summary = activity.findPreference("purchase").getSummary().toString();
		assertTrue(summary, summary.startsWith(mApp.getString(R.string.text_expiration_date) + ": "));
		// Accepts either year rather than one fixed date string.
		assertTrue(summary, summary.contains("2099") || summary.contains("2100"));
	}

	@Test
	public void st8_resetPasswordOpensServerPageForSignedInUser() {
		// The row is hidden for guests and appears once a token is stored.
		assertNull(settings().findPreference("reset_password"));
		SharedPreferencesManager.setAuthToken(mApp, "token-reader");
		SettingsActivity activity = settings();
		tapPreference(activity, "reset_password");
		Intent intent = started(activity);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The page is the server base URL plus users/password/new, opened with ACTION_VIEW.
		assertEquals(sBaseUrl + "users/password/new", intent.getDataString());
	}

	@Test
	public void st9_aboutAppOpensApplicationDetail() throws Exception {
		SettingsActivity activity = settings();
		tapPreference(activity, "about_app");
		Intent about = started(activity);
		assertEquals(ApplicationDetailActivity.class.getName(), about.getComponent().getClassName());
		Activity detail = launch(ApplicationDetailActivity.class, about);
		// Before settings are fetched, the detail screen shows its empty text and hides the image;
		// after fetching, the reverse holds.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.activity_application_detail_text_empty).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.activity_application_detail_image).getVisibility());

		new GetSettingsRequest(mApp, "en").loadDataFromNetwork();
		detail = launch(ApplicationDetailActivity.class, about);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.activity_application_detail_image).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.activity_application_detail_text_empty).getVisibility());
		// Up (home) must be handled and must finish the detail screen.
		assertTrue(shadowOf(detail).clickMenuItem(android.R.id.home));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void st10_upFinishesSettings() {
		SettingsActivity activity = settings();
		// Up (home) must be handled and must finish Settings.
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
	}
}
