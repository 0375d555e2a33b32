package com.valtelor.ltapp;

import static com.valtelor.ltapp.MainTabsTest.assertStarted;
import static com.valtelor.ltapp.MainTabsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.novoda.imageloader.core.model.ImageTag;
import com.valtelor.ltapp.model.Item;
import com.valtelor.ltapp.request.GetVideoRequest;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.activity.ApplicationDetailActivity;
import com.valtelor.ltapp.view.activity.DonateActivity;
import com.valtelor.ltapp.view.activity.FeedbackActivity;
import com.valtelor.ltapp.view.activity.MainActivity;
import com.valtelor.ltapp.view.activity.NewsArticleDetailActivity;
import com.valtelor.ltapp.view.activity.SettingsActivity;
import com.valtelor.ltapp.view.activity.SignInActivity;
import com.valtelor.ltapp.view.activity.SplashActivity;
import com.valtelor.ltapp.view.activity.SponsorDetailActivity;
import com.valtelor.ltapp.view.activity.VideoDetailActivity;
import com.valtelor.ltapp.view.activity.VideoPlayerActivity;
import com.valtelor.ltapp.view.activity.VideosListActivity;
import com.valtelor.ltapp.view.fragment.VideoDetailFragment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The video detail screen (D1-D8, purchase dialog, favourite, Inspire pick), the article screen (NA1-NA3),
 * the sponsor banner (SP1) and the about screen (AP1), each started as the app starts it.
 */
public class DetailScreensTest extends TestHost {

	/** The MainActivity that startApp opened; singleTop, so later intents reach it through newIntent. */
	private ActivityController<MainActivity> mMain;

	// ================================================================ video detail D1-D7

	/** D1, D4, D5, D7: a tap on a home list video shows the server's video on the detail screen. */
	@Test
	public void videoDetailFromHomeTab() {
		MainActivity main = startApp();
		tapRow(tab(main, 0), R.id.fragment_homescreens_list_listview, "Freedom and Memory");
		Intent intent = next(main, VideoDetailActivity.class);
		assertEquals(103L, intent.getLongExtra("video_id", -1));
		int asked = requests("video/103/details");
		VideoDetailActivity detail = detail(intent);

		assertEquals(asked + 1, requests("video/103/details"));
		assertEquals(Arrays.asList("Freedom and Memory", "ט״ו בניסן תשפ״ד", "DESCRIPTION", "RELATED",
				"On remembering the exodus.", "Passover • Jerusalem - Haifa", "62:05 • Disk 2 • Program 1",
				"This lecture is sponsored", "In memory of our teachers", "About this app",
				"Dates", "ט״ו בניסן תשפ״ד", "Events", "Passover", "People", "Rabbi Aharon Levi", "Dr. Miriam Cohen",
				"Tags", "Holidays", "Freedom"),
				texts(detail.findViewById(R.id.activity_video_detail_layout_content)));
		// A guest gets no favourite.
		Menu menu = menu(detail);
		assertFalse(menu.findItem(R.id.activity_video_detail_action_favorite).isVisible());
	}

	/** D1 with civil dates: each of the video's dates is converted as it is joined. */
	@Test
	public void civilDatesAreEachConverted() {
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("date_type", false).commit();
		VideoDetailActivity detail = detail(new Intent(mApp, VideoDetailActivity.class).putExtra("video_id", 105L));
		assertEquals("September 25, 2023 - September 16, 2023", text(detail, R.id.fragment_video_text_date));
	}

	/** D2, D3: play and play-audio on a free video open the player with the server's media. */
	@Test
	public void playVideoAndAudio() {
		MainActivity main = startApp();
		homePage(main, "The Days of Awe").findViewById(R.id.home_pager_layout_details).performClick();
		VideoDetailActivity detail = detail(next(main, VideoDetailActivity.class));

		detail.findViewById(R.id.fragment_video_layout_play_video).performClick();
		Intent video = next(detail, VideoPlayerActivity.class);
		assertEquals(101L, video.getLongExtra("video_id", -1));
		assertEquals("The Days of Awe", video.getStringExtra("video_title"));
		assertEquals("Lecture", video.getStringExtra("video_clip_type"));
		assertEquals("view", video.getStringExtra("permission"));
		assertEquals(sBaseUrl + "media/101_high.mp4", video.getStringExtra("url_video_high"));
		assertEquals(sBaseUrl + "media/101_low.mp3", video.getStringExtra("url_audio_low"));
		assertEquals(sBaseUrl + "media/ad_901.mp4", video.getStringExtra("url_ad"));
		assertEquals(901L, video.getLongExtra("ad_id", -1));
		assertTrue(video.getBooleanExtra("ad_before", false));
		assertFalse(video.hasExtra("start_audio"));

		View audio = detail.findViewById(R.id.fragment_video_image_play_audio);
		assertEquals(View.VISIBLE, audio.getVisibility());
		audio.performClick();
		Intent sound = next(detail, VideoPlayerActivity.class);
		assertTrue(sound.getBooleanExtra("start_audio", false));
		assertEquals(sBaseUrl + "media/101_high.mp3", sound.getStringExtra("url_audio_high"));
		assertEquals(video.getStringExtra("url_video_high"), sound.getStringExtra("url_video_high"));
	}

	/** D6: the related page lists the video's filters expanded; a tap opens that filter's other videos. */
	@Test
	public void relatedFilterOpensRelatedList() {
		MainActivity main = startApp();
		tapRow(tab(main, 0), R.id.fragment_homescreens_list_listview, "Freedom and Memory");
		VideoDetailActivity detail = detail(next(main, VideoDetailActivity.class));
		ExpandableListView related = (ExpandableListView) page(detail, R.id.activity_video_detail_viewpager, 1)
				.getView().findViewById(R.id.fragment_video_related_listview);
		for (int group = 0; group < related.getExpandableListAdapter().getGroupCount(); group++) {
			assertTrue(related.isGroupExpanded(group));
		}

		// Tags is the fourth group; Holidays its first child.
		assertEquals("Tags", related.getExpandableListAdapter().getGroup(3));
		assertEquals("Holidays", related.getExpandableListAdapter().getChild(3, 0));
		int position = related.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 0));
		related.performItemClick(null, position, 0);
		Intent intent = next(detail, VideosListActivity.class);
		assertEquals(4, intent.getIntExtra("fragment_type", -1));
		assertEquals(0, intent.getIntExtra("filter_type", -1));
		assertEquals(1L, intent.getLongExtra("filter_id", -1));
		assertEquals(103L, intent.getLongExtra("video_id", -1));

		// Holidays holds 101 and 103; the list leaves out the video it came from.
		final VideosListActivity list = launch(VideosListActivity.class, intent);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return texts(list.findViewById(android.R.id.content)).contains("The Days of Awe");
			}
		});
		assertFalse(texts(list.findViewById(android.R.id.content)).contains("Freedom and Memory"));
	}

	// ================================================================ purchase and unavailable dialogs

	/** Purchase dialog, guest: a ppv video from the home pager offers sign-in, which returns to the video. */
	@Test
	public void restrictedVideoOffersGuestSignIn() throws Exception {
		MainActivity main = startApp();
		homePage(main, "Receiving the Word").findViewById(R.id.home_pager_layout_play_video).performClick();
		Intent intent = next(main, VideoDetailActivity.class);
		assertTrue(intent.getBooleanExtra("show_restricted_dialog", false));
		VideoDetailActivity detail = detail(intent);

		AlertDialog dialog = waitDialog();
		assertEquals(detail.getString(R.string.title_video_detail_dialog_restricted), shadowOf(dialog).getTitle().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.activity_video_detail_dialog_listview).getVisibility());
		Button signIn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Sign in", signIn.getText().toString());
		signIn.performClick();
		ShadowLooper.idleMainLooper();
		Intent signInIntent = next(detail, SignInActivity.class);
		assertEquals("104", signInIntent.getStringExtra("video_id"));

		// D8: after signing in, MainActivity brings the video back with the purchase dialog.
		String[] user = newUser();
		SignInActivity signInActivity = launch(SignInActivity.class, signInIntent);
		((EditText) signInActivity.findViewById(R.id.activity_sign_in_edit_email)).setText(user[0]);
		((EditText) signInActivity.findViewById(R.id.activity_sign_in_edit_password)).setText("secret123");
		signInActivity.findViewById(R.id.activity_sign_in_button_sign_in).performClick();
		mMain.newIntent(waitNext(signInActivity, MainActivity.class));
		intent = next(main, VideoDetailActivity.class);
		assertTrue(intent.getBooleanExtra("show_iab_dialog", false));
		detail(intent);
		ListView passes = (ListView) waitDialog().findViewById(R.id.activity_video_detail_dialog_listview);
		assertEquals(Arrays.asList("Monthly Pass", "$4.99", "Yearly Pass", "$39.99"), texts(passes));
	}

	/**
	 * Purchase dialog, signed in without a pass: the server's passes are listed; buying one ends
	 * unpaid (error toast, no activation); a refused coupon shows its error.
	 */
	@Test
	public void restrictedVideoListsPassesForSignedInUser() {
		BillingStandIn.setPaidForTest(false);
		SharedPreferencesManager.setAuthToken(mApp, "token-reader");
		MainActivity main = startApp();
		homePage(main, "Receiving the Word").findViewById(R.id.home_pager_layout_play_video).performClick();
		VideoDetailActivity detail = detail(next(main, VideoDetailActivity.class));

		final ListView passes = (ListView) waitDialog().findViewById(R.id.activity_video_detail_dialog_listview);
		assertEquals(Arrays.asList("Monthly Pass", "$4.99", "Yearly Pass", "$39.99"), texts(passes));
		int activations = sServer.recorded("activations").size();
		passes.performItemClick(null, 0, 0);
		waitToast(R.string.text_video_detail_purchase_error);
		assertEquals(activations, sServer.recorded("activations").size());

		// Play again brings the dialog back; the coupon field starts with the account's email.
		int coupons = sServer.recorded("coupon").size();
		detail.findViewById(R.id.fragment_video_layout_play_video).performClick();
		AlertDialog dialog = waitDialog();
		EditText email = (EditText) dialog.findViewById(R.id.activity_video_detail_dialog_edit_email);
		assertEquals("reader@example.com", email.getText().toString());
		((EditText) dialog.findViewById(R.id.activity_video_detail_dialog_edit_coupon)).setText("GIFT-2024");
		dialog.findViewById(R.id.activity_video_detail_dialog_button_coupon).performClick();
		waitToast(R.string.text_video_detail_coupon_error);
		Map<String, Object> coupon = recordedAfter("coupon", coupons, 1).get(0);
		assertEquals("GIFT-2024", coupon.get("coupon_code"));
		assertEquals("reader@example.com", coupon.get("user"));
		assertEquals("token-reader", coupon.get("auth_header"));
	}

	/** Purchase dialog: a user who got a pass meanwhile is not offered passes; the video comes back playable. */
	@Test
	public void userWithPassGetsVideoReloadedWithMedia() throws Exception {
		String[] user = newUser();
		SharedPreferencesManager.setAuthToken(mApp, user[1]);
		MainActivity main = startApp();
		tapRow(tab(main, 0), R.id.fragment_homescreens_list_listview, "Freedom and Memory");
		VideoDetailActivity detail = detail(next(main, VideoDetailActivity.class));
		View audio = detail.findViewById(R.id.fragment_video_image_play_audio);
		assertEquals(View.GONE, audio.getVisibility());

		// The pass is bought on another device while the video shows.
		post("activations", user[1], "{\"android_product_id\":\"pass_monthly\",\"order_id\":\"o-1\",\"purchase_token\":\"t-1\"}");
		final int asked = requests("video/103/details");
		detail.findViewById(R.id.fragment_video_layout_play_video).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return requests("video/103/details") > asked;
			}
		});
		waitShown(detail.findViewById(R.id.activity_video_detail_layout_content));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Monthly Pass", SharedPreferencesManager.getPurchaseName(mApp));
		assertEquals(View.VISIBLE, audio.getVisibility());

		detail.findViewById(R.id.fragment_video_layout_play_video).performClick();
		Intent video = next(detail, VideoPlayerActivity.class);
		assertEquals(sBaseUrl + "media/103_high.mp4", video.getStringExtra("url_video_high"));
		assertEquals("view", video.getStringExtra("permission"));
	}

	/**
	 * Unavailable dialog: play on a video with no media whose permission is neither ppv nor preview.
	 * The server gives every such video its media, so the server's ppv video is handed over with
	 * another permission.
	 */
	@Test
	public void unavailableVideoShowsUnavailableDialog() throws Exception {
		VideoDetailActivity detail = detail(new Intent(mApp, VideoDetailActivity.class).putExtra("video_id", 104L));
		Item video = new GetVideoRequest(104, "en", null, "device").loadDataFromNetwork();
		assertNull(video.getUrlVideoHigh());
		video.setPermission("none");
		((VideoDetailFragment) detail.getSupportFragmentManager().findFragmentByTag("video_detail")).setVideo(video);

		detail.findViewById(R.id.fragment_video_layout_play_video).performClick();
		AlertDialog dialog = waitDialog();
		assertEquals(detail.getString(R.string.title_video_detail_dialog_unavailable), shadowOf(dialog).getTitle().toString());
		assertEquals(detail.getString(R.string.text_video_detail_dialog_unavailable), shadowOf(dialog).getMessage().toString());
		assertNull(started(detail));
	}

	// ================================================================ favourite, Inspire, errors

	/** Favourite toggle (issue 5): the menu item flips the server's bookmark, and the favourites list shows it. */
	@Test
	public void favouriteRoundTrip() throws Exception {
		String[] user = newUser();
		SharedPreferencesManager.setAuthToken(mApp, user[1]);
		MainActivity main = startApp();
		homePage(main, "The Days of Awe").findViewById(R.id.home_pager_layout_details).performClick();
		VideoDetailActivity detail = detail(next(main, VideoDetailActivity.class));
		assertEquals("Add to favorites", menu(detail).findItem(R.id.activity_video_detail_action_favorite).getTitle());

		int favourites = sServer.recorded("favourite").size();
		select(detail, R.id.activity_video_detail_action_favorite);
		Map<String, Object> added = recordedAfter("favourite", favourites, 1).get(0);
		assertEquals(user[0], added.get("user"));
		assertEquals(101L, ((Number) added.get("id")).longValue());
		assertEquals(Boolean.TRUE, added.get("is_bookmarked"));
		waitMenuTitle(detail, "Remove from favorites");

		assertTrue(shadowOf(main).clickMenuItem(R.id.activity_main_action_favorites));
		Intent intent = next(main, VideosListActivity.class);
		assertEquals(1, intent.getIntExtra("fragment_type", -1));
		final VideosListActivity list = launch(VideosListActivity.class, intent);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return texts(list.findViewById(android.R.id.content)).contains("The Days of Awe");
			}
		});

		select(detail, R.id.activity_video_detail_action_favorite);
		assertEquals(Boolean.FALSE, recordedAfter("favourite", favourites, 2).get(1).get("is_bookmarked"));
		waitMenuTitle(detail, "Add to favorites");
	}

	/** I2: a category on the Inspire tab opens a video of that category. */
	@Test
	public void inspireCategoryOpensItsVideo() {
		MainActivity main = startApp();
		int picks = requests("inspire/2");
		tapRow(tab(main, 2), R.id.fragment_categories_list_listview, "LEARNING");
		Intent intent = next(main, VideoDetailActivity.class);
		assertEquals(2L, intent.getLongExtra("category_id", -1));
		VideoDetailActivity detail = detail(intent);
		assertEquals(picks + 1, requests("inspire/2"));
		// Learning holds 102 and 104.
		String title = text(detail, R.id.fragment_video_text_title);
		assertTrue(title, Arrays.asList("Lights of Kislev", "Receiving the Word").contains(title));
		List<String> texts = texts(detail.findViewById(R.id.activity_video_detail_layout_content));
		assertTrue(texts.contains("DESCRIPTION"));
		// The related page has the video's date group too.
		assertTrue(texts.toString(), texts.contains("Dates"));
	}

	/** 403: an unknown token on the detail and article screens is reset, and MainActivity is asked to refresh. */
	@Test
	public void unknownTokenIsResetAndMainRefreshes() {
		SharedPreferencesManager.setAuthToken(mApp, "token-revoked");
		Activity detail = launch(VideoDetailActivity.class, new Intent(mApp, VideoDetailActivity.class).putExtra("video_id", 101L));
		assertForbiddenHandled(detail, R.id.activity_video_detail_layout_error);

		SharedPreferencesManager.setAuthToken(mApp, "token-revoked");
		Activity article = launch(NewsArticleDetailActivity.class,
				new Intent(mApp, NewsArticleDetailActivity.class).putExtra("article_id", 301L));
		assertForbiddenHandled(article, R.id.activity_news_activity_layout_error);
	}

	private void assertForbiddenHandled(Activity activity, int errorId) {
		Intent intent = waitNext(activity, MainActivity.class);
		assertTrue(intent.getBooleanExtra("needs_refresh", false));
		assertFalse(intent.getBooleanExtra("needs_refresh_toast", true));
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertNull(SharedPreferencesManager.getAuthToken(mApp));
		assertEquals(View.VISIBLE, activity.findViewById(errorId).getVisibility());
	}

	/** D1 error: a video the server cannot give shows the error view; retry asks again. */
	@Test
	public void failedVideoShowsErrorWithRetry() {
		int asked = requests("video/999/details");
		final VideoDetailActivity detail = launch(VideoDetailActivity.class,
				new Intent(mApp, VideoDetailActivity.class).putExtra("video_id", 999L));
		View error = detail.findViewById(R.id.activity_video_detail_layout_error);
		waitShown(error);
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.activity_video_detail_progressbar).getVisibility());
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.activity_video_detail_layout_content).getVisibility());
		assertEquals(asked + 1, requests("video/999/details"));

		detail.findViewById(R.id.activity_video_detail_button_error).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.activity_video_detail_progressbar).getVisibility());
		assertEquals(View.INVISIBLE, error.getVisibility());
		waitShown(error);
		assertEquals(asked + 2, requests("video/999/details"));
	}

	// ================================================================ article, sponsor, about

	/** NA1, NA2, NA3: an article from the News tab shows the server's article; share and the menu work. */
	@Test
	public void articleFromNewsTab() {
		MainActivity main = startApp();
		tapRow(tab(main, 3), R.id.fragment_news_gridview, "Summer schedule");
		Intent intent = next(main, NewsArticleDetailActivity.class);
		assertEquals(302L, intent.getLongExtra("article_id", -1));
		NewsArticleDetailActivity article = launch(NewsArticleDetailActivity.class, intent);
		waitShown(article.findViewById(R.id.activity_news_layout_content));
		assertEquals("Summer schedule", text(article, R.id.activity_news_text_title));
		assertEquals("Times change in July", text(article, R.id.activity_news_text_subtitle));
		assertEquals("י״ד בסיון תשפ״ד", text(article, R.id.activity_news_text_date));
		assertEquals("Live lectures move to the evening.", text(article, R.id.activity_news_text_description));

		select(article, R.id.activity_news_article_detail_action_share);
		Intent chooser = started(article);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share article via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Summer schedule", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Read Summer schedule: http://play.google.com/store/apps/details?id=com.valtelor.ltapp",
				share.getStringExtra(Intent.EXTRA_TEXT));

		select(article, R.id.activity_news_article_detail_action_settings);
		next(article, SettingsActivity.class);
		select(article, R.id.activity_news_article_detail_action_feedback);
		next(article, FeedbackActivity.class);
		select(article, R.id.activity_news_article_detail_action_donate);
		next(article, DonateActivity.class);
		// Up goes to the manifest's parent; Robolectric does not carry out navigateUpTo itself.
		assertTrue(shadowOf(article).clickMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(article).getComponent().getClassName());
	}

	/** NA1 error: an article screen recreated after its fetch failed asks again and shows the error. */
	@Test
	public void failedArticleRecreatedAsksAgain() {
		ActivityController<NewsArticleDetailActivity> controller = Robolectric.buildActivity(NewsArticleDetailActivity.class,
				new Intent(mApp, NewsArticleDetailActivity.class).putExtra("article_id", 399L)).setup();
		waitShown(controller.get().findViewById(R.id.activity_news_activity_layout_error));
		int asked = requests("article/399");
		controller.recreate();
		waitShown(controller.get().findViewById(R.id.activity_news_activity_layout_error));
		assertEquals(asked + 1, requests("article/399"));
	}

	/** D5, SP1, AP1: the description page's sponsor and about rows open the banner and the about image. */
	@Test
	public void sponsorAndAboutRowsOpenTheirScreens() {
		MainActivity main = startApp();
		tapRow(tab(main, 0), R.id.fragment_homescreens_list_listview, "Freedom and Memory");
		VideoDetailActivity detail = detail(next(main, VideoDetailActivity.class));
		View description = page(detail, R.id.activity_video_detail_viewpager, 0).getView();

		description.findViewById(R.id.fragment_video_description_layout_sponsor).performClick();
		SponsorDetailActivity sponsor = launch(SponsorDetailActivity.class, next(detail, SponsorDetailActivity.class));
		assertEquals(sBaseUrl + "images/sponsor.png", imageUrl(sponsor.findViewById(R.id.sponsor_image)));

		description.findViewById(R.id.fragment_video_description_layout_about_app).performClick();
		ApplicationDetailActivity about = launch(ApplicationDetailActivity.class, next(detail, ApplicationDetailActivity.class));
		View image = about.findViewById(R.id.activity_application_detail_image);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals(sBaseUrl + "images/about.png", imageUrl(image));
		assertEquals(View.GONE, about.findViewById(R.id.activity_application_detail_text_empty).getVisibility());
	}

	/** AP1: Settings' "about the app" before any about image is stored shows the empty text. */
	@Test
	public void aboutAppFromSettingsWithoutImage() {
		MainActivity main = launch(MainActivity.class, new Intent(mApp, MainActivity.class));
		assertTrue(shadowOf(main).clickMenuItem(R.id.activity_main_action_settings));
		SettingsActivity settings = launch(SettingsActivity.class, next(main, SettingsActivity.class));
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && "about_app".equals(((Preference) item).getKey())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
			}
		}
		ApplicationDetailActivity about = launch(ApplicationDetailActivity.class, next(settings, ApplicationDetailActivity.class));
		assertEquals(View.GONE, about.findViewById(R.id.activity_application_detail_image).getVisibility());
		assertEquals(about.getString(R.string.text_application_detail_empty),
				text(about, R.id.activity_application_detail_text_empty));
	}

	// ================================================================ helpers

	/** Starts the detail screen with the intent and waits for its content. */
	private static VideoDetailActivity detail(Intent intent) {
		VideoDetailActivity detail = launch(VideoDetailActivity.class, intent);
		waitShown(detail.findViewById(R.id.activity_video_detail_layout_content));
		return detail;
	}

	private static void waitMenuTitle(final Activity activity, final String title) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return title.equals(menu(activity).findItem(R.id.activity_video_detail_action_favorite).getTitle().toString());
			}
		});
	}

	/** The address of the image that the image loader was asked to show in the view. */
	private static String imageUrl(View view) {
		return ((ImageTag) view.getTag()).getUrl();
	}

	/** Runs the launcher's download chain (settings, account, tabs' data) and opens MainActivity. */
	private MainActivity startApp() {
		final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
				return splash.get().isFinishing();
			}
		});
		mMain = Robolectric.buildActivity(MainActivity.class, next(splash.get(), MainActivity.class)).setup();
		return mMain.get();
	}

	/** The view of the main pager's page (0 home, 1 all videos, 2 inspire, 3 news). */
	private static View tab(MainActivity main, int position) {
		return page(main, R.id.activity_main_viewpager, position).getView();
	}

	/** A FragmentPagerAdapter's page, by its pager's id and position. */
	private static Fragment page(FragmentActivity activity, int pagerId, int position) {
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + position);
	}

	/** Waits until the list has rows, then taps the first row whose texts contain the given one. */
	private static void tapRow(View parent, int listId, String text) {
		final AdapterView<?> list = (AdapterView<?>) parent.findViewById(listId);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(list));
	}

	/** The home pager's page that shows the given title. */
	private static View homePage(MainActivity main, String title) {
		final ViewGroup pager = (ViewGroup) tab(main, 0).findViewById(R.id.fragment_homescreens_list_viewpager);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pager.getChildCount() > 1;
			}
		});
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (texts(pager.getChildAt(i)).contains(title)) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no home page " + title);
	}

	/** Waits until the activity starts another one, then gives it as next() does. */
	private static Intent waitNext(final Activity from, Class<?> expected) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		return next(from, expected);
	}

	/** The next activity the given one started, checked to be of the given class. */
	private static Intent next(Activity from, Class<?> expected) {
		Intent intent = started(from);
		assertStarted(intent, expected);
		return intent;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString().trim();
	}

	/** The options menu as the window builds it: created, then prepared. */
	private static Menu menu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Taps a menu item that the menu shows. */
	private static void select(Activity activity, int itemId) {
		MenuItem item = menu(activity).findItem(itemId);
		assertTrue("menu item not shown", item.isVisible());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		ShadowLooper.idleMainLooper();
	}

	/** Waits for the latest dialog to be showing. */
	private static AlertDialog waitDialog() {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing();
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** How many requests the server has had for the path (under api/v1/ unless it says otherwise). */
	private static int requests(String path) {
		int count = 0;
		for (Map<String, Object> request : sServer.requests()) {
			if (path.equals(request.get("path")) || ("api/v1/" + path).equals(request.get("path"))) {
				count++;
			}
		}
		return count;
	}

	/** Entries the server recorded for the kind after the first `from`. */
	private static List<Map<String, Object>> recordedAfter(final String what, final int from, final int count) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sServer.recorded(what).size() >= from + count;
			}
		});
		List<Map<String, Object>> all = sServer.recorded(what);
		return all.subList(from, all.size());
	}

	/** A POST to the server as another device would send it; gives the answer's JSON. */
	private static JSONObject post(String path, String token, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(sBaseUrl + "api/v1/" + path).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		if (token != null) {
			connection.setRequestProperty("Authorization", token);
		}
		OutputStream out = connection.getOutputStream();
		out.write(body.getBytes(StandardCharsets.UTF_8));
		out.close();
		assertTrue(path + " answered " + connection.getResponseCode(), connection.getResponseCode() < 300);
		InputStream in = connection.getInputStream();
		String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		return new JSONObject(answer);
	}

	/** Signs up a new user on the server (a distinct one per call) and gives its email and token. */
	private static String[] newUser() throws Exception {
		String email = "detail" + System.nanoTime() + "@example.com";
		JSONObject answer = post("users", null,
				"{\"email\":\"" + email + "\",\"password\":\"secret123\",\"device_sn\":\"other-device\",\"device\":\"android\"}");
		return new String[] { email, answer.getString("authentication_token") };
	}
}
