/*
 * Tests the app's start: which language it applies at launch and on a device language change, how
 * dates and share texts come out, and how the splash screen behaves online, offline and when left
 * and resumed. Each splash test starts from the package's launch intent, then moves the main
 * looper's clock forward until the splash finishes and checks the intent it started. mark() is
 * taken before a launch and handed to waitChain and sent, which check the server's requests
 * against it. The default locale and time zone are saved before each test and put back after it,
 * because tests change both.
 */
package com.valtelor.ltapp;

import static com.valtelor.ltapp.MainShellTest.mark;
import static com.valtelor.ltapp.MainShellTest.menu;
import static com.valtelor.ltapp.MainShellTest.sent;
import static com.valtelor.ltapp.MainShellTest.text;
import static com.valtelor.ltapp.MainShellTest.waitChain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;

import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.activity.MainActivity;
import com.valtelor.ltapp.view.activity.NewsArticleDetailActivity;
import com.valtelor.ltapp.view.activity.SettingsActivity;
import com.valtelor.ltapp.view.activity.SplashActivity;
import com.valtelor.ltapp.view.activity.VideoPlayerActivity;
import com.valtelor.ltapp.view.activity.VideosListActivity;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** §1 the app process (language, dates, share text) and §2 the splash screen. */
public class AppStartTest extends TestHost {

	/**
	 * The link that {{market_url}} in a share template should expand to, and that the default
	 * share text ends with.
	 */
	private static final String MARKET_URL = "http://play.google.com/store/apps/details?id=com.valtelor.ltapp";
	private Locale mLocale;
	private TimeZone mTimeZone;

	/**
	 * Locale.setDefault and TimeZone.setDefault change the whole JVM, so without restoreDevice a
	 * test's French locale or Jerusalem zone would leak into the next test.
	 */
	@Before
	public void setUpDevice() {
		mLocale = Locale.getDefault();
		mTimeZone = TimeZone.getDefault();
	}

	@After
	public void restoreDevice() {
		Locale.setDefault(mLocale);
		TimeZone.setDefault(mTimeZone);
	}

	// ------------------------------------------------------------------ helpers

	/** The launcher's intent for the app, as the home screen sends it. */
	private ActivityController<SplashActivity> launcher() {
		// The package manager resolves the manifest's launcher entry, so this fails if the
		// launcher activity stops being the splash. setup() then runs create, start and resume.
		Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(SplashActivity.class, launch).setup();
	}

	/** Lets the clock run a second at a time until the splash finishes; returns what it started. */
	private static Intent runSplash(final Activity splash) {
		// Each check advances simulated time by one second and runs whatever was posted for it.
		// Polling stops once finish() has been called, so the splash's real delay decides how many
		// seconds pass.
		waitFor(() -> {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			return splash.isFinishing();
		});
		Intent main = started(splash);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		return main;
	}

	private void goOffline() {
		// With no active network the connectivity manager reports the device as offline, which
		// sends the splash down its offline path.
		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private static boolean downloadFinished(SplashActivity splash) {
		try {
			// The splash has no public flag for a finished download, so its private field is read
			// by reflection. A missing or non-boolean field becomes an AssertionError and fails
			// the test.
			Field f = SplashActivity.class.getDeclaredField("isDownloadFinished");
			f.setAccessible(true);
			return f.getBoolean(splash);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** What the system does on a device language change: new default locale, then the callback. */
	private void changeDeviceLocale(Locale locale) {
		// Order matches the system's: the new default first, then a copy of the current
		// configuration with that locale. Copying leaves the resources' own configuration
		// untouched until the app reacts in onConfigurationChanged.
		Locale.setDefault(locale);
		Configuration config = new Configuration(mApp.getResources().getConfiguration());
		config.setLocale(locale);
		mApp.onConfigurationChanged(config);
	}

	private String appLocale() {
		// Reads the language the app applied to its resources, not the device default.
		return mApp.getResources().getConfiguration().locale.getLanguage();
	}

	// ------------------------------------------------------------------ §1

	@Test
	@Config(qualifiers = "fr")
	public void a1_appLanguagePickedAtStart() {
		// First run on a French device: no list of offered languages yet, so French is taken.
		assertEquals("fr", SharedPreferencesManager.getApplicationLanguage(mApp));
		// The "fr" qualifier makes the device French, and with no list of offered languages the
		// device language is kept.
		assertEquals("fr", appLocale());

		// A later start applies the language the user chose.
		SharedPreferencesManager.setApplicationLanguage(mApp, "iw");
		mApp.onCreate();
		// Locale may turn the old code iw into another form depending on the JVM, so the expected
		// value is built the same way, not written as a literal.
		assertEquals(new Locale("iw").getLanguage(), appLocale());

		// No choice stored but the server's list known: French is not offered, so English.
		SharedPreferencesManager.setApplicationLanguage(mApp, null);
		SharedPreferencesManager.setApplicationAbbreviatedLanguages(mApp, new String[] { "en", "iw" });
		// The stored choice is cleared and the offered list set. French is not in {en, iw}, so the
		// start falls back to English and stores it.
		mApp.onCreate();
		assertEquals("en", SharedPreferencesManager.getApplicationLanguage(mApp));
		assertEquals("en", appLocale());
	}

	@Test
	@Config(qualifiers = "fr")
	public void a2_deviceLanguageChangeFollowedOnlyWhenOffered() {
		// Only en and iw are offered. German is not, so the stored and applied language stay
		// French. English is, so the change is followed.
		SharedPreferencesManager.setApplicationAbbreviatedLanguages(mApp, new String[] { "en", "iw" });
		changeDeviceLocale(Locale.GERMAN);
		assertEquals("fr", SharedPreferencesManager.getApplicationLanguage(mApp));
		assertEquals("fr", appLocale());
		changeDeviceLocale(Locale.ENGLISH);
		assertEquals("en", SharedPreferencesManager.getApplicationLanguage(mApp));
		assertEquals("en", appLocale());
	}

	/** The subtitle of the first row that a search for the query shows. */
	private String firstResultSubtitle(String query) {
		// Row 0 is built with no recycled view, so its subtitle comes straight from the adapter's
		// data.
		final VideosListActivity list = launch(VideosListActivity.class,
				new Intent(Intent.ACTION_SEARCH).setClass(mApp, VideosListActivity.class).putExtra(SearchManager.QUERY, query));
		final GridView grid = (GridView) list.findViewById(R.id.fragment_videos_list_gridview);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		return text(grid.getAdapter().getView(0, null, grid), R.id.listview_row_text_subtitle);
	}

	@Test
	public void a5_datesShownInAppLanguageAndDeviceTimeZone() {
		// Civil dates chosen in Settings.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("date_type", false).commit();
		// date_type false selects civil dates. The subtitle is the date, " - " and the clip type.
		// Switching the stored language to iw turns the month into Hebrew on the next launch.
		assertEquals("September 16, 2023 - Lecture", firstResultSubtitle("Awe"));
		SharedPreferencesManager.setApplicationLanguage(mApp, "iw");
		assertEquals("ספטמבר 16, 2023 - Lecture", firstResultSubtitle("Awe"));

		// The pass expiry in Settings: UTC from the server, shown in the device's time zone.
		SharedPreferencesManager.setApplicationLanguage(mApp, "en");
		// The stored expiry is midnight UTC on December 31. Jerusalem is UTC+2 in winter, so the
		// summary should read 02:00 AM on the same day.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jerusalem"));
		SharedPreferencesManager.setAuthToken(mApp, "token-member");
		SharedPreferencesManager.setPurchaseName(mApp, "Monthly Pass");
		SharedPreferencesManager.setPurchaseExpirationDate(mApp, "2099-12-31T00:00:00Z");
		SettingsActivity settings = launch(SettingsActivity.class, new Intent(mApp, SettingsActivity.class));
		// The summary is the expiry label, a colon, then the time before the date.
		assertEquals(mApp.getString(R.string.text_expiration_date) + ": 02:00 AM, December 31, 2099",
				settings.findPreference("purchase").getSummary().toString());
	}

	/** Opens the article, taps Share and gives the text handed to the chooser. */
	private String shareArticle(long id) {
		NewsArticleDetailActivity article = launch(NewsArticleDetailActivity.class,
				new Intent(mApp, NewsArticleDetailActivity.class).putExtra("article_id", id));
		// The share item is checked only after the article's content shows, since its visibility
		// is asserted right after.
		waitShown(article.findViewById(R.id.activity_news_layout_content));
		com.actionbarsherlock.view.MenuItem share = menu(article).findItem(R.id.activity_news_article_detail_action_share);
		assertTrue(share.isVisible());
		article.onOptionsItemSelected(share);
		Intent chooser = started(article);
		// The started intent is the chooser, and the ACTION_SEND intent carrying the text sits
		// inside it as EXTRA_INTENT.
		Intent send = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void a6_shareTextFilledFromTemplateOrDefault() {
		// The template as the settings download stores it.
		SharedPreferencesManager.setNewsArticleShareText(mApp, "Read {{article_title}}: {{market_url}}");
		// {{article_title}} becomes article 302's title and {{market_url}} the store link. With no
		// template stored, the resource message, a space and the link are used instead.
		assertEquals("Read Summer schedule: " + MARKET_URL, shareArticle(302));
		SharedPreferencesManager.setNewsArticleShareText(mApp, null);
		assertEquals(mApp.getString(R.string.text_share_article_message) + " " + MARKET_URL, shareArticle(302));

		// The player's share: the video template.
		SharedPreferencesManager.setVideoShareText(mApp, "Watch {{video_title}}: {{market_url}}");
		// The player is started with the extras the detail screen passes, so its share fills the
		// video template from the video_title extra.
		VideoPlayerActivity player = launch(VideoPlayerActivity.class, new Intent(mApp, VideoPlayerActivity.class)
				.putExtra("video_id", 102L).putExtra("video_title", "Lights of Kislev").putExtra("video_clip_type", "Lecture")
				.putExtra("url_video_high", sBaseUrl + "media/102_high.mp4").putExtra("permission", "view"));
		player.onOptionsItemSelected(menu(player).findItem(R.id.activity_video_player_action_share));
		Intent send = (Intent) started(player).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Watch Lights of Kislev: " + MARKET_URL, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	// ------------------------------------------------------------------ §2

	@Test
	public void s1_onlineSplashDownloadsAndOpensMain_guest() {
		int mark = mark();
		ActivityController<SplashActivity> splash = launcher();
		for (String font : new String[] { "Regular", "Italic", "Medium", "Condensed" }) {
			// Each Roboto font the splash uses must load from the assets.
			assertNotNull(Typeface.createFromAsset(mApp.getAssets(), "fonts/Roboto-" + font + ".ttf"));
		}
		Intent main = runSplash(splash.get());
		// As a guest there is no account request: settings first, then each tab's data, in this
		// order.
		waitChain(mark, "api/v2/settings", "api/v1/homescreen", "api/v1/dates", "api/v1/events", "api/v1/people",
				"api/v1/tags", "api/v1/categories", "api/v1/articles");
		// The middle text and the video share template are both values the settings download
		// stored.
		assertEquals("Lectures for every day", text(splash.get().getWindow().getDecorView(), R.id.activity_splash_text_middle));
		assertEquals("Watch {{video_title}}: {{market_url}}", SharedPreferencesManager.getVideoShareText(mApp));
		MainActivity opened = launch(MainActivity.class, main);
		assertNotNull(opened.findViewById(R.id.activity_main_viewpager));
	}

	@Test
	public void s1_onlineSplashFetchesTheSignedInAccount() {
		SharedPreferencesManager.setAuthToken(mApp, "token-reader");
		int mark = mark();
		ActivityController<SplashActivity> splash = launcher();
		runSplash(splash.get());
		// With a token, the account request follows settings, and sent checks that it carried the
		// token in the authorization header.
		waitChain(mark, "api/v2/settings", "api/v1/users/my_account", "api/v1/homescreen", "api/v1/articles");
		assertTrue(sent(mark, "api/v1/users/my_account", "authorization", "token-reader"));
		assertEquals("Ruth", SharedPreferencesManager.getFirstName(mApp));
		assertEquals("Reader", SharedPreferencesManager.getLastName(mApp));
		assertEquals("Member", SharedPreferencesManager.getUserTitle(mApp));
		assertEquals(View.VISIBLE, splash.get().findViewById(R.id.activity_splash_image_background).getVisibility());
	}

	@Test
	public void s1_rejectedTokenIsDroppedAndTheSplashGoesOn() {
		SharedPreferencesManager.setAuthToken(mApp, "token-revoked");
		int mark = mark();
		runSplash(launcher().get());
		// The rejected token is cleared, so the homescreen request that follows no longer carries
		// it.
		assertNull(SharedPreferencesManager.getAuthToken(mApp));
		waitChain(mark, "api/v1/users/my_account", "api/v1/homescreen");
		assertFalse(sent(mark, "api/v1/homescreen", "authorization", "token-revoked"));
	}

	@Test
	public void s2_offlineSplashShowsStoredTextsThenOpensMainAfterTenSeconds() {
		goOffline();
		SharedPreferencesManager.setSplashScreenText(mApp, "<b>Stored</b> text");
		int mark = mark();
		SplashActivity splash = launcher().get();
		View header = splash.findViewById(R.id.activity_splash_layout_header);
		// Offline timeline: at 3 s the background shows without the header, and by 5 s the header
		// shows the stored text with its HTML tags stripped.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, splash.findViewById(R.id.activity_splash_image_background).getVisibility());
		assertFalse(header.getVisibility() == View.VISIBLE);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals("Stored text", text(splash.getWindow().getDecorView(), R.id.activity_splash_text_middle));
		// At 9 s the splash is still up. By 11 s it has finished, so Main opens about ten seconds
		// in, with no toast and no request recorded after the mark.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertFalse(splash.isFinishing());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(splash.isFinishing());
		assertEquals(MainActivity.class.getName(), started(splash).getComponent().getClassName());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(mark, mark());
	}

	@Test
	public void s4_leavingOfflineSplashPausesItsTimer() {
		goOffline();
		ActivityController<SplashActivity> splash = launcher();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		splash.pause().stop();
		// Twenty seconds in the background do not finish the splash, so its timer does not run
		// while it is stopped.
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		assertFalse(splash.get().isFinishing());
		assertNull(started(splash.get()));
		splash.restart().resume();
		// 3 s before leaving plus 6 s after is 9 s, not yet done. Plus 8 s is 11 s, done. Had the
		// timer restarted from zero, 8 s would not have been enough.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertFalse(splash.get().isFinishing());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(splash.get().isFinishing());
		assertEquals(MainActivity.class.getName(), started(splash.get()).getComponent().getClassName());
	}

	@Test
	public void s4_returningToSplashAfterTheDownloadOpensMainAtOnce() {
		// Left before the chain ends: nothing opens while away; on return the download goes on to Main.
		ActivityController<SplashActivity> splash = launcher();
		splash.pause().stop();
		// Stopped before the download chain ends, the splash opens nothing. After it resumes, the
		// chain goes on to Main.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertFalse(splash.get().isFinishing());
		assertNull(started(splash.get()));
		splash.restart().resume();
		runSplash(splash.get());

		// Left after the chain ended, while the minimum display time runs: Main opens on return.
		final ActivityController<SplashActivity> second = launcher();
		// The second splash is stopped only after the download is marked finished, while its
		// minimum display time is still running.
		waitFor(() -> downloadFinished(second.get()));
		second.pause().stop();
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertFalse(second.get().isFinishing());
		int mark = mark();
		// restart() alone, before any resume, already finishes the splash and starts Main. No new
		// settings request is recorded, so the download is not run again.
		second.restart();
		assertTrue(second.get().isFinishing());
		assertEquals(MainActivity.class.getName(), started(second.get()).getComponent().getClassName());
		assertFalse(sent(mark, "api/v2/settings", null, null));
	}
}
