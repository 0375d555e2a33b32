/*
 * Robolectric tests of the four main-screen tabs: Home, All videos, Inspire and News. Helpers find
 * each tab's fragment by the tag a FragmentPagerAdapter gives its pages, and wait until a chosen
 * layout inside it is visible. Other helpers read out texts, tap rows through performItemClick,
 * simulate finger drags with MotionEvents, and draw frames on an off-screen canvas so scroll
 * animations advance. Each test then checks the texts shown, or the intent the tab starts and its
 * extras.
 */
package com.valtelor.ltapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.activity.MainActivity;
import com.valtelor.ltapp.view.activity.NewsArticleDetailActivity;
import com.valtelor.ltapp.view.activity.VideoDetailActivity;
import com.valtelor.ltapp.view.activity.VideoPlayerActivity;
import com.valtelor.ltapp.view.activity.VideosListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The four tabs of the main screen: Home (H1-H4), All videos (AV1-AV5), Inspire (I1-I2), News (N1-N2). */
public class MainTabsTest extends TestHost {

	/**
	 * Pager positions of the tabs. They also index CONTENT, so the two must stay in the same
	 * order.
	 */
	static final int HOME = 0, ALL_VIDEOS = 1, INSPIRE = 2, NEWS = 3;
	/**
	 * For each position, the layout that becomes visible once that tab has content.
	 */
	static final int[] CONTENT = { R.id.fragment_homescreens_list_layout_content,
			R.id.fragment_all_videos_layout_content, R.id.fragment_categories_list_layout_content,
			R.id.fragment_news_layout_content };

	/** Opens the main screen as the splash screen does (no extras). */
	ActivityController<MainActivity> main() {
		return Robolectric.buildActivity(MainActivity.class, new Intent(mApp, MainActivity.class)).setup();
	}

	/** Waits until the tab shows the given layout, and gives the tab's view. */
	static View tab(final MainActivity activity, final int position, final int layoutId) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// FragmentPagerAdapter tags its pages "android:switcher:" plus the pager id and
				// position, so position 3 gives the tag ending in ":3". The condition also needs
				// the fragment's view to exist and the layout to be visible.
				Fragment page = activity.getSupportFragmentManager().findFragmentByTag(
						"android:switcher:" + R.id.activity_main_viewpager + ":" + position);
				return page != null && page.getView() != null
						&& page.getView().findViewById(layoutId).getVisibility() == View.VISIBLE;
			}
		});
		return activity.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.activity_main_viewpager + ":" + position).getView();
	}

	/**
	 * Waits for the tab's normal content layout; the forbidden-token test passes error layouts to
	 * the three-argument form instead.
	 */
	static View tab(MainActivity activity, int position) {
		return tab(activity, position, CONTENT[position]);
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		StartApp.collect(view, texts);
		return texts;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Waits until the list shows exactly these texts. */
	static void waitTexts(final View list, final String... expected) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The check needs the same texts in the same order, with no extras.
				return texts(list).equals(Arrays.asList(expected));
			}
		});
	}

	/** A tap on a row, as AdapterView reports it to its listener. */
	static void click(AdapterView<?> list, int position) {
		// The row view is built fresh by getView with no recycled view, and the adapter's id is
		// passed, so the listener receives the same arguments a real tap would give.
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
	}

	static void assertStarted(Intent intent, Class<?> activity) {
		assertNotNull("nothing started", intent);
		assertEquals(activity.getName(), intent.getComponent().getClassName());
	}

	/** The pager page that shows the given title. */
	static View pagerPage(ViewPager pager, String title) {
		// Only pages the pager currently holds as child views are searched.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (title.equals(text(pager.getChildAt(i), R.id.home_pager_text_title))) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page " + title);
	}

	/** Lets the screen draw frames (which runs scrolls to their end) until the condition holds. */
	static void frames(final View root, final Callable<Boolean> condition) {
		// The canvas is backed by a 480 by 800 bitmap so drawing works off screen. Each poll
		// advances the main looper 16 ms, about one frame at 60 per second, before drawing.
		final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
				root.draw(canvas);
				return condition.call();
			}
		});
	}

	/** A finger drag across the view from fromX to toX (fractions of its width), or a tap if equal. */
	static void drag(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Coordinates are relative to the view, and y stays at its vertical middle.
		float w = view.getWidth(), y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * fromX, y, 0));
		// Sends ten moves 10 ms apart, then the up at 110 ms. For a 480 px wide view dragged from
		// 0.8 to 0.2, the down is at x 384, each move is 28.8 px further left, and the up is at
		// 96. Equal fractions skip the moves, which gives a tap.
		for (int i = 1; fromX != toX && i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					w * (fromX + (toX - fromX) * i / 10), y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, w * toX, y, 0));
	}

	// ------------------------------------------------------------------ Home

	/** The server's page without items ("Coming soon") has no pager page. */
	@Test
	public void h1_homePagesShowServerItems() {
		View home = tab(main().get(), HOME);
		ViewPager pager = (ViewPager) home.findViewById(R.id.fragment_homescreens_list_viewpager);
		// The server sends three home pages, but the one without items is not counted, so only two
		// remain.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(Arrays.asList("The Days of Awe", "An opening lecture for the new year"),
				texts(pagerPage(pager, "The Days of Awe")));
		assertEquals("Receiving the Word", text(pagerPage(pager, "Receiving the Word"), R.id.home_pager_text_title));
		assertEquals("This week", text(home, R.id.fragment_homescreens_list_text_featured));
		assertEquals(Arrays.asList("Autumn Holidays", "From Rosh Hashana to Yom Kippur", "New lectures this month",
				"What is coming up", "Freedom and Memory", "A Passover lecture"),
				texts(home.findViewById(R.id.fragment_homescreens_list_listview)));
	}

	@Test
	public void h2_swipeAndIndicatorSwitchHomePage() {
		final View home = tab(main().get(), HOME);
		final ViewPager pager = (ViewPager) home.findViewById(R.id.fragment_homescreens_list_viewpager);
		final TextView featured = (TextView) home.findViewById(R.id.fragment_homescreens_list_text_featured);
		// A right-to-left drag over most of the width moves to the next page; the featured text
		// then changes with it.
		drag(pager, 0.8f, 0.2f);
		frames(home, new Callable<Boolean>() {
			public Boolean call() {
				return "New and noteworthy".equals(featured.getText().toString());
			}
		});
		// The page change also replaces the list below the pager with the second page's rows.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(Arrays.asList("Spring Series", "Passover and Shavuot", "Summer schedule", "Times change in July",
				"Lights of Kislev", "Hanukkah and its meaning"),
				texts(home.findViewById(R.id.fragment_homescreens_list_listview)));
		// A tap on the left part of the indicator goes back a page.
		drag(home.findViewById(R.id.fragment_homescreens_list_indicator), 0.1f, 0.1f);
		frames(home, new Callable<Boolean>() {
			public Boolean call() {
				return "This week".equals(featured.getText().toString());
			}
		});
		assertEquals(0, pager.getCurrentItem());
		assertEquals("Autumn Holidays", texts(home.findViewById(R.id.fragment_homescreens_list_listview)).get(0));
	}

	@Test
	public void h3_pagerTapsOpenPlayerOrDetail() {
		MainActivity activity = main().get();
		ViewPager pager = (ViewPager) tab(activity, HOME).findViewById(R.id.fragment_homescreens_list_viewpager);
		View free = pagerPage(pager, "The Days of Awe");
		// The play area of a free video starts the player with the video id, the high-quality URL,
		// an ad URL and the "view" permission.
		free.findViewById(R.id.home_pager_layout_play_video).performClick();
		Intent play = started(activity);
		assertStarted(play, VideoPlayerActivity.class);
		assertEquals(101L, play.getLongExtra("video_id", 0));
		assertEquals(sBaseUrl + "media/101_high.mp4", play.getStringExtra("url_video_high"));
		assertEquals(sBaseUrl + "media/ad_901.mp4", play.getStringExtra("url_ad"));
		assertEquals("view", play.getStringExtra("permission"));

		free.findViewById(R.id.home_pager_layout_details).performClick();
		Intent detail = started(activity);
		assertStarted(detail, VideoDetailActivity.class);
		assertEquals(101L, detail.getLongExtra("video_id", 0));
		// A free video's details open without the restricted-dialog extra.
		assertFalse(detail.hasExtra("show_restricted_dialog"));

		// A paid video without a pass comes without media, so its play area opens the detail
		// screen with the restricted dialog.
		pagerPage(pager, "Receiving the Word").findViewById(R.id.home_pager_layout_play_video).performClick();
		Intent restricted = started(activity);
		assertStarted(restricted, VideoDetailActivity.class);
		assertEquals(104L, restricted.getLongExtra("video_id", 0));
		assertTrue(restricted.getBooleanExtra("show_restricted_dialog", false));
	}

	@Test
	public void h3_passHolderPlaysPaidVideoFromPager() {
		// With the token-member session the same paid video has media, so its play area starts the
		// player instead.
		SharedPreferencesManager.setAuthToken(mApp, "token-member");
		MainActivity activity = main().get();
		ViewPager pager = (ViewPager) tab(activity, HOME).findViewById(R.id.fragment_homescreens_list_viewpager);
		pagerPage(pager, "Receiving the Word").findViewById(R.id.home_pager_layout_play_video).performClick();
		Intent play = started(activity);
		assertStarted(play, VideoPlayerActivity.class);
		assertEquals(104L, play.getLongExtra("video_id", 0));
		assertEquals("view", play.getStringExtra("permission"));
	}

	@Test
	public void h4_listRowsOpenPlaylistArticleAndVideo() {
		MainActivity activity = main().get();
		ListView list = (ListView) tab(activity, HOME).findViewById(R.id.fragment_homescreens_list_listview);
		// Rows 0, 1 and 2 stand for a playlist, an article and a video, and each opens its own
		// screen with its id extra.
		click(list, 0);
		Intent playlist = started(activity);
		assertStarted(playlist, VideosListActivity.class);
		assertEquals(3, playlist.getIntExtra("fragment_type", 0));
		assertEquals(201L, playlist.getLongExtra("playlist_id", 0));
		click(list, 1);
		Intent article = started(activity);
		assertStarted(article, NewsArticleDetailActivity.class);
		assertEquals(301L, article.getLongExtra("article_id", 0));
		click(list, 2);
		Intent video = started(activity);
		assertStarted(video, VideoDetailActivity.class);
		assertEquals(103L, video.getLongExtra("video_id", 0));
	}

	/** §0.3: an unknown token signs the user out; the refresh the tabs ask for reloads all four. */
	@Test
	public void tabs_forbiddenTokenSignsOutAndRefreshReloads() {
		SharedPreferencesManager.setAuthToken(mApp, "token-unknown");
		ActivityController<MainActivity> controller = main();
		MainActivity activity = controller.get();
		// With an unknown token, the home and news tabs show their error layouts instead of
		// content.
		View home = tab(activity, HOME, R.id.fragment_homescreens_list_layout_error);
		tab(activity, NEWS, R.id.fragment_news_layout_error);
		assertNull(SharedPreferencesManager.getAuthToken(mApp));
		// The tab starts the main activity again with needs_refresh set, needs_refresh_toast false
		// and CLEAR_TOP; newIntent then delivers that intent.
		Intent refresh = started(activity);
		assertStarted(refresh, MainActivity.class);
		assertTrue(refresh.getBooleanExtra("needs_refresh", false));
		assertFalse(refresh.getBooleanExtra("needs_refresh_toast", true));
		assertTrue((refresh.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		controller.newIntent(refresh);
		// After the refresh, every tab must reach its content layout.
		for (int i = 0; i < 4; i++) {
			tab(activity, i);
		}
		assertEquals("This week", text(home, R.id.fragment_homescreens_list_text_featured));
		// The refresh downloads the settings first, so the sponsor now shows.
		assertEquals("Home page sponsor", text(home, R.id.fragment_homescreens_list_text_sponsor));
		assertEquals(Arrays.asList("INSPIRATION", "LEARNING"),
				texts(tab(activity, INSPIRE).findViewById(R.id.fragment_categories_list_listview)));
	}

	// ------------------------------------------------------------------ All videos

	static ListView filters(MainActivity activity) {
		return (ListView) tab(activity, ALL_VIDEOS).findViewById(R.id.fragment_filters_list_listview);
	}

	@Test
	public void av1_tagsListShowsNamesAndCounts() {
		ListView list = filters(main().get());
		// Rows give name and count in turn, so each filter adds two texts.
		assertEquals(Arrays.asList("Freedom", "2", "Holidays", "2", "Repentance", "3"), texts(list));
	}

	@Test
	public void av2_typeButtonsSwitchLists() {
		MainActivity activity = main().get();
		View tab = tab(activity, ALL_VIDEOS);
		ListView list = filters(activity);
		tab.findViewById(R.id.fragment_filters_list_button_events).performClick();
		// Each type button replaces the list in place, and pressing tags again brings back the
		// first list.
		waitTexts(list, "Hanukkah", "1", "Passover", "1", "Rosh Hashana", "2", "Shavuot", "1");
		tab.findViewById(R.id.fragment_filters_list_button_dates).performClick();
		waitTexts(list, "ו׳ בסיון תשפ״ד", "1", "ט״ו בניסן תשפ״ד", "1", "כ״ה בכסלו תשפ״ד", "1",
				"י׳ בתשרי תשפ״ד", "1", "א׳ בתשרי תשפ״ד", "2");
		tab.findViewById(R.id.fragment_filters_list_button_people).performClick();
		waitTexts(list, "Dr. Miriam Cohen", "3", "Rabbi Aharon Levi", "3");
		tab.findViewById(R.id.fragment_filters_list_button_tags).performClick();
		waitTexts(list, "Freedom", "2", "Holidays", "2", "Repentance", "3");
	}

	@Test
	public void av3_tapFilterOpensResultsOnPhone() {
		MainActivity activity = main().get();
		// Row 1 is the second filter. On a phone it starts the results screen with the fragment
		// type, filter type and filter id as extras.
		click(filters(activity), 1);
		Intent results = started(activity);
		assertStarted(results, VideosListActivity.class);
		assertEquals(2, results.getIntExtra("fragment_type", 0));
		assertEquals(0, results.getIntExtra("filter_type", -1));
		assertEquals(1L, results.getLongExtra("filter_id", 0));
	}

	@Test
	@Config(qualifiers = "sw600dp-w960dp-h600dp-land")
	public void av3_tapFilterShowsResultsInTabletPane() {
		MainActivity activity = main().get();
		ListView list = filters(activity);
		View right = tab(activity, ALL_VIDEOS).findViewById(R.id.fragment_all_videos_framelayout_right);
		// The first filter (Freedom) is opened at once.
		waitTexts(right, "Lights of Kislev", "כ״ה בכסלו תשפ״ד - Lecture", "Freedom and Memory",
				"ט״ו בניסן תשפ״ד - Lecture", "Spring Series", "Passover and Shavuot");
		click(list, 1);
		waitTexts(right, "The Days of Awe", "א׳ בתשרי תשפ״ד - Lecture", "Freedom and Memory",
				"ט״ו בניסן תשפ״ד - Lecture", "Autumn Holidays", "From Rosh Hashana to Yom Kippur",
				"Spring Series", "Passover and Shavuot");
		// The tapped row is shown as activated, and no activity is started.
		assertTrue(list.getAdapter().getView(1, null, list).isActivated());
		assertNull(started(activity));
	}

	@Test
	public void av4_fastScrollIndexFollowsShownText() {
		ActivityController<MainActivity> controller = main();
		ListView list = filters(controller.get());
		// The indexer is the adapter itself, kept from before the button press and the resume, so
		// the later checks need the same adapter instance, rebuilt in place.
		final SectionIndexer index = (SectionIndexer) list.getAdapter();
		// Sections are the first letters of the shown names, so R is section 2 and its first row,
		// Repentance, is at position 2.
		assertArrayEquals(new Object[] { "F", "H", "R" }, index.getSections());
		assertEquals(2, index.getPositionForSection(2));
		tab(controller.get(), ALL_VIDEOS).findViewById(R.id.fragment_filters_list_button_dates).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return index.getSections().length == 1 && "פ״ד".equals(index.getSections()[0]);
			}
		});
		// Civil dates: the index is rebuilt when the screen comes back.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("date_type", false).commit();
		controller.pause().resume();
		assertArrayEquals(new Object[] { "023", "024" }, index.getSections());
		assertEquals(2, index.getPositionForSection(0));
	}

	@Test
	public void av5_dateRowsFollowDateType() {
		MainActivity activity = main().get();
		ListView list = filters(activity);
		tab(activity, ALL_VIDEOS).findViewById(R.id.fragment_filters_list_button_dates).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Dates have five rows; the anonymous class can read list because it is
				// effectively final.
				return list.getAdapter().getCount() == 5;
			}
		});
		assertEquals(Arrays.asList("א׳ בתשרי תשפ״ד", "2"), texts(list.getAdapter().getView(4, null, list)));
		// Row views built after the preference change already follow it, with no lifecycle step in
		// between.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("date_type", false).commit();
		assertEquals(Arrays.asList("September 16, 2023", "2"), texts(list.getAdapter().getView(4, null, list)));
		assertEquals("June 12, 2024", texts(list.getAdapter().getView(0, null, list)).get(0));
	}

	// ------------------------------------------------------------------ Inspire

	@Test
	public void i1_categoriesLoadFromServer() {
		// The mark is taken before the screen opens, so the categories request made while loading
		// is inside the range checked.
		int before = MainShellTest.mark();
		View inspire = tab(main().get(), INSPIRE);
		assertEquals(Arrays.asList("INSPIRATION", "LEARNING"),
				texts(inspire.findViewById(R.id.fragment_categories_list_listview)));
		// The categories request must carry language "en", the default here.
		assertTrue(MainShellTest.sent(before, "api/v1/categories", "language", "en"));
	}

	@Test
	public void i2_tapCategoryOpensInspireVideo() {
		MainActivity activity = main().get();
		// Row 1 is the second category; it opens the video detail screen with category_id 2.
		click((ListView) tab(activity, INSPIRE).findViewById(R.id.fragment_categories_list_listview), 1);
		Intent inspire = started(activity);
		assertStarted(inspire, VideoDetailActivity.class);
		assertEquals(2L, inspire.getLongExtra("category_id", 0));
	}

	// ------------------------------------------------------------------ News

	@Test
	public void n1_articlesLoadNewestFirst() {
		View news = tab(main().get(), NEWS);
		// Article titles and teasers must appear in this order, newest first.
		assertEquals(Arrays.asList("Summer schedule", "Times change in July", "New lectures this month",
				"What is coming up", "Thank you, supporters"), texts(news.findViewById(R.id.fragment_news_gridview)));
	}

	@Test
	public void n2_tapArticleOpensIt() {
		MainActivity activity = main().get();
		// Row 2 is the third article, which opens with article_id 303.
		click((AdapterView<?>) tab(activity, NEWS).findViewById(R.id.fragment_news_gridview), 2);
		Intent article = started(activity);
		assertStarted(article, NewsArticleDetailActivity.class);
		assertEquals(303L, article.getLongExtra("article_id", 0));
	}
}
