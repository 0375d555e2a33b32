/*
 * Robolectric tests of the main activity's shell: tab and pager sync, the welcome title, refresh,
 * search, menu navigation, language change, and the intents sent back from sign-in or a rejected
 * token. Helpers reach the ActionBarSherlock menu by reflection and poll the test server's request
 * log. mark() takes the log's current length, and sent and waitChain look only at requests after
 * that index. A custom SearchManager shadow, enabled by @Config only in the search test, builds
 * SearchableInfo from the manifest so the search box and suggestions can work.
 */
package com.valtelor.ltapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.andreabaccega.widget.FormEditText;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.activity.DonateActivity;
import com.valtelor.ltapp.view.activity.FeedbackActivity;
import com.valtelor.ltapp.view.activity.MainActivity;
import com.valtelor.ltapp.view.activity.SettingsActivity;
import com.valtelor.ltapp.view.activity.SignInActivity;
import com.valtelor.ltapp.view.activity.VideoDetailActivity;
import com.valtelor.ltapp.view.activity.VideosListActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

/** §3 MainActivity, the tabbed shell: tabs, title, refresh, search, menu, language, return extras. */
public class MainShellTest extends TestHost {


	/**
	 * The system's part of search: like Android's Searchables, answers with the activity's own
	 * searchable, else the application's default_searchable (Robolectric's SearchManager answers null).
	 */
	@Implements(SearchManager.class)
	public static class Searchables extends ShadowSearchManager {
		/**
		 * Builds the SearchableInfo from manifest meta-data: first the activity's own
		 * android.app.searchable entry, else the activity named by the application's
		 * default_searchable entry.
		 */
		@Implementation
		protected SearchableInfo getSearchableInfo(ComponentName component) {
			try {
				Context context = RuntimeEnvironment.getApplication();
				PackageManager pm = context.getPackageManager();
				ActivityInfo activity = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
				XmlPullParser xml = activity.loadXmlMetaData(pm, "android.app.searchable");
				// With no searchable on the activity, the application's default_searchable name is
				// resolved. A leading dot is relative to the package, so in package a.b the value
				// ".C" becomes a.b.C.
				if (xml == null) {
					String target = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
							.metaData.getString("android.app.default_searchable");
					component = new ComponentName(context.getPackageName(),
							target.startsWith(".") ? context.getPackageName() + target : target);
					xml = pm.getActivityInfo(component, PackageManager.GET_META_DATA).loadXmlMetaData(pm, "android.app.searchable");
				}
				// Parsing is left to SearchableInfo's own private static parser, reached by
				// reflection, so the result matches what the platform builds from the same XML.
				Method parse = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class,
						XmlPullParser.class, ComponentName.class);
				parse.setAccessible(true);
				// The receiver is null because the method is static.
				return (SearchableInfo) parse.invoke(null, context, xml, component);
			} catch (Exception e) {
				// Any failure, including a missing default_searchable entry, becomes an
				// AssertionError, so the test fails at this point instead of receiving null.
				throw new AssertionError(e);
			}
		}
	}

	// ------------------------------------------------------------------ helpers

	/** The options menu that the activity's action bar shows (ActionBarSherlock's wrapper of it). */
	static Menu menu(Activity activity) {
		try {
			Method getSherlock = null;
			// Walks up from the activity's class until a class declares getSherlock. If none does,
			// c becomes null past Object and the next step throws, which is reported as an
			// AssertionError.
			for (Class<?> c = activity.getClass(); getSherlock == null; c = c.getSuperclass()) {
				for (Method m : c.getDeclaredMethods()) {
					if (m.getName().equals("getSherlock")) getSherlock = m;
				}
			}
			getSherlock.setAccessible(true);
			Object sherlock = getSherlock.invoke(activity);
			// The menu is the private mMenu field of the Sherlock helper object, read directly
			// rather than through a public getter.
			Field menu = sherlock.getClass().getDeclaredField("mMenu");
			menu.setAccessible(true);
			// Runs 100 ms of queued main-thread work first, so a pending menu rebuild is done
			// before the field is read.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return (Menu) menu.get(sherlock);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Opens MainActivity with the intent the splash sends, and waits until all four tabs show content. */
	static ActivityController<MainActivity> openMain(Context app) {
		final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class)).setup();
		// Polls until StartApp.tab gives at least two entries for each of positions 0 to 3, taken
		// as the sign that every tab has loaded.
		waitFor(() -> {
			for (int i = 0; i < 4; i++) {
				if (StartApp.tab(main.get(), i).size() < 2) return false;
			}
			return true;
		});
		return main;
	}

	/**
	 * Returns the current length of the request log; later calls use it as a start index, so they
	 * depend on the log only growing.
	 */
	static int mark() {
		return sServer.requests().size();
	}

	/** Whether the path was requested since the mark with the given header value (key null: at all). */
	static boolean sent(int mark, String path, String key, Object value) {
		List<Map<String, Object>> all = sServer.requests();
		for (Map<String, Object> r : all.subList(mark, all.size())) {
			// Both sides pass through String.valueOf. So sent(m, "api/v2/settings", "language",
			// "he") is true if any settings request since m carried language "he", and a null key
			// accepts any request to the path.
			if (path.equals(r.get("path")) && (key == null || String.valueOf(value).equals(String.valueOf(r.get(key))))) {
				return true;
			}
		}
		return false;
	}

	/** Waits until the paths have been requested since the mark, in this order. */
	static void waitChain(final int mark, final String... paths) {
		// Looks for the paths as an ordered subsequence of the requests since the mark. For
		// example, requests settings, tags, homescreen with paths settings, homescreen move next
		// from 0 to 1 at settings, leave it at 1 for tags, and reach 2 at homescreen, which
		// matches. A homescreen request made before settings would not count.
		waitFor(() -> {
			List<Map<String, Object>> all = sServer.requests();
			int next = 0;
			for (Map<String, Object> r : all.subList(mark, all.size())) {
				if (next < paths.length && paths[next].equals(r.get("path"))) next++;
			}
			return next == paths.length;
		});
	}

	/** Waits until the server has had no request for half a second (an earlier chain has ended). */
	static void waitQuiet() {
		// last[0] holds the log length at the latest poll, starting at -1 so the first poll always
		// records it; last[1] holds when that length last changed. Arrays are used because the
		// lambda can only capture effectively final locals.
		final long[] last = { -1, System.currentTimeMillis() };
		waitFor(() -> {
			if (mark() != last[0]) {
				last[0] = mark();
				last[1] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - last[1] > 500;
		});
	}

	/** Waits for the next activity the given one starts. */
	static Intent waitStarted(final Activity activity) {
		final Intent[] started = new Intent[1];
		// The assignment inside the condition keeps the first non-null started intent, so it can
		// be returned once the wait ends.
		waitFor(() -> (started[0] = started(activity)) != null);
		return started[0];
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String welcomeName(MainActivity main) {
		View title = main.getSupportActionBar().getCustomView();
		// With no custom view in the action bar, null is returned; the tests take this as the
		// guest state.
		return title == null ? null : text(title, R.id.welcome_title_text_user_name);
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void m1_tabsAndPagerStayInStep() {
		MainActivity main = openMain(mApp).get();
		ActionBar bar = main.getSupportActionBar();
		ViewPager pager = (ViewPager) main.findViewById(R.id.activity_main_viewpager);
		String[] titles = { mApp.getString(R.string.title_fragment_home), mApp.getString(R.string.title_fragment_all_videos),
				mApp.getString(R.string.title_fragment_inspire), mApp.getString(R.string.title_fragment_news) };
		assertEquals(titles.length, bar.getTabCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], bar.getTabAt(i).getText());
		}
		// Selecting a tab must move the pager, and moving the pager must select the tab; the
		// looper is idled after each step so the posted change takes effect.
		bar.selectTab(bar.getTabAt(2));
		ShadowLooper.idleMainLooper();
		assertEquals(2, pager.getCurrentItem());
		assertTrue(StartApp.tab(main, 2).contains("INSPIRATION"));
		pager.setCurrentItem(3);
		ShadowLooper.idleMainLooper();
		assertEquals(3, bar.getSelectedNavigationIndex());
	}

	@Test
	public void m2_welcomeTitleShowsTheSignedInUser() {
		SharedPreferencesManager.setAuthToken(mApp, "token-reader");
		SharedPreferencesManager.setFirstName(mApp, "Ruth");
		SharedPreferencesManager.setLastName(mApp, "Reader");
		SharedPreferencesManager.setUserTitle(mApp, "Member");
		SharedPreferencesManager.setEmail(mApp, "reader@example.com");
		// A fresh activity is launched for each case, so the title is built from the preferences
		// set just before.
		MainActivity main = launch(MainActivity.class, new Intent(mApp, MainActivity.class));
		assertEquals("Ruth Reader", welcomeName(main));
		assertEquals("Member", text(main.getSupportActionBar().getCustomView(), R.id.welcome_title_text_user_title));

		// Without names the email is shown; a guest gets the plain title.
		SharedPreferencesManager.setFirstName(mApp, null);
		SharedPreferencesManager.setLastName(mApp, null);
		assertEquals("reader@example.com", welcomeName(launch(MainActivity.class, new Intent(mApp, MainActivity.class))));
		SharedPreferencesManager.resetAuthToken(mApp);
		assertNull(welcomeName(launch(MainActivity.class, new Intent(mApp, MainActivity.class))));
	}

	@Test
	public void m3_refreshShowsSpinnerAndDownloadsAgain_offlineToast() {
		final MainActivity main = openMain(mApp).get();
		int mark = mark();
		com.actionbarsherlock.view.MenuItem refresh = menu(main).findItem(R.id.activity_main_action_refresh);
		// The handler is called directly with the menu's own item, so the action view it sets can
		// be inspected on that same item.
		main.onOptionsItemSelected(refresh);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		// Only settings then homescreen is checked for order; the next three waits each scan from
		// the same mark, so tags, categories and articles need only to appear after it.
		waitChain(mark, "api/v2/settings", "api/v1/homescreen");
		waitChain(mark, "api/v1/tags");
		waitChain(mark, "api/v1/categories");
		waitChain(mark, "api/v1/articles");
		// The spinner must go away once loading ends, so the item's action view returns to null.
		waitFor(() -> menu(main).findItem(R.id.activity_main_action_refresh).getActionView() == null);

		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the screen see itself as offline. Refresh must then toast at
		// once, leave no spinner and send no settings request, even after the looper idles.
		shadowOf(cm).setActiveNetworkInfo(null);
		mark = mark();
		refresh = menu(main).findItem(R.id.activity_main_action_refresh);
		main.onOptionsItemSelected(refresh);
		assertEquals(mApp.getString(R.string.text_no_connection), ShadowToast.getTextOfLatestToast());
		assertNull(refresh.getActionView());
		ShadowLooper.idleMainLooper();
		assertFalse(sent(mark, "api/v2/settings", null, null));
	}

	@Test
	@Config(shadows = Searchables.class)
	public void m4_searchBoxSuggestsAndOpensResults() {
		final MainActivity main = openMain(mApp).get();
		SearchManager searchManager = (SearchManager) mApp.getSystemService(Context.SEARCH_SERVICE);
		// Suggestions come through the searchable found by the Searchables shadow; the prefix "Aw"
		// yields exactly one row.
		Cursor suggestions = searchManager.getSuggestions(searchManager.getSearchableInfo(main.getComponentName()), "Aw");
		assertEquals(1, suggestions.getCount());
		suggestions.moveToFirst();
		assertEquals("The Days of Awe", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		suggestions.close();

		SearchView box = (SearchView) menu(main).findItem(R.id.activity_main_action_search).getActionView();
		// Passing true submits the query, which must start the results screen with ACTION_SEARCH
		// and the query extra.
		box.setQuery("Awe", true);
		Intent search = started(main);
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals(VideosListActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("Awe", search.getStringExtra(SearchManager.QUERY));

		final VideosListActivity results = launch(VideosListActivity.class, search);
		waitFor(() -> {
			GridView grid = (GridView) results.findViewById(R.id.fragment_videos_list_gridview);
			return grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
		});
		List<String> texts = new ArrayList<String>();
		StartApp.collect(results.findViewById(R.id.fragment_videos_list_gridview), texts);
		assertEquals("The Days of Awe", texts.get(0));
		// The results screen takes its title from the query.
		assertEquals("Awe", results.getTitle().toString());
	}

	@Test
	public void m5to9_menuItemsOpenTheirScreens() {
		MainActivity main = openMain(mApp).get();
		Menu menu = menu(main);
		int[] items = { R.id.activity_main_action_donate, R.id.activity_main_action_favorites,
				R.id.activity_main_action_feedback, R.id.activity_main_action_settings };
		// items and screens are parallel arrays matched by index, so any new menu item needs its
		// screen at the same position.
		Class<?>[] screens = { DonateActivity.class, VideosListActivity.class, FeedbackActivity.class, SettingsActivity.class };
		for (int i = 0; i < items.length; i++) {
			assertTrue(main.onOptionsItemSelected(menu.findItem(items[i])));
			Intent intent = started(main);
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			if (screens[i] == VideosListActivity.class) {
				assertEquals(1, intent.getIntExtra("fragment_type", -1));
			}
		}
	}

	@Test
	public void m10_languageChangedElsewhereReloadsOnReturn() {
		ActivityController<MainActivity> controller = openMain(mApp);
		final MainActivity main = controller.get();
		// The language is changed while the activity is stopped, so the only path to the new
		// language is the screen's own check on restart.
		controller.pause().stop();
		SharedPreferencesManager.setApplicationLanguage(mApp, "iw");
		int mark = mark();
		controller.restart().resume();
		// On resume the spinner is back in the refresh item, showing that a reload began.
		assertNotNull(menu(main).findItem(R.id.activity_main_action_refresh).getActionView());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		waitChain(mark, "api/v2/settings", "api/v1/homescreen");
		// The stored code "iw" is expected to be sent to the server as "he".
		assertTrue(sent(mark, "api/v2/settings", "language", "he"));
		waitFor(() -> StartApp.tab(main, 0).contains("הימים הנוראים"));
	}

	@Test
	public void m11_signInReturnsToMainWhichRefreshesAndOpensTheVideo() {
		ActivityController<MainActivity> controller = openMain(mApp);
		final MainActivity main = controller.get();

		// The screen VideoDetailActivity opens for a guest, with the video id as a String.
		SignInActivity signIn = launch(SignInActivity.class,
				new Intent(mApp, SignInActivity.class).putExtra("video_id", "103"));
		FormEditText email = (FormEditText) signIn.findViewById(R.id.activity_sign_in_edit_email);
		FormEditText password = (FormEditText) signIn.findViewById(R.id.activity_sign_in_edit_password);
		Button button = (Button) signIn.findViewById(R.id.activity_sign_in_button_sign_in);
		int signIns = sServer.recorded("sign_in").size();
		// With both fields empty, neither passes validation; the next try fails only on the email,
		// which has no dot after the @.
		button.performClick();
		assertFalse(email.testValidity());
		assertFalse(password.testValidity());
		email.setText("reader@example");
		password.setText("reader123");
		button.performClick();
		assertFalse(email.testValidity());
		ShadowLooper.idleMainLooper();
		// Neither rejected press may reach the server's sign_in record.
		assertEquals(signIns, sServer.recorded("sign_in").size());

		email.setText("reader@example.com");
		button.performClick();
		Intent back = waitStarted(signIn);
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("needs_refresh", false));
		// The return intent must carry needs_refresh and FLAG_ACTIVITY_CLEAR_TOP, so the existing
		// main screen is brought back rather than stacked.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		final String token = SharedPreferencesManager.getAuthToken(mApp);
		assertNotNull(token);

		// MainActivity is singleTop: the system hands it the intent.
		final int pushes = sServer.recorded("push_notification").size();
		int mark = mark();
		// newIntent hands the intent to the same activity instance, as the system does for a
		// singleTop activity.
		controller.newIntent(back);
		assertEquals(mApp.getString(R.string.text_sign_in_success) + " Member", ShadowToast.getTextOfLatestToast());
		Intent video = started(main);
		assertEquals(VideoDetailActivity.class.getName(), video.getComponent().getClassName());
		// The main screen goes on to open the video the guest asked for, with show_iab_dialog set.
		assertEquals(103L, video.getLongExtra("video_id", -1));
		assertTrue(video.getBooleanExtra("show_iab_dialog", false));

		// After sign-in the refresh must fetch settings, then the account, then the home screen,
		// and the account request must carry the new token.
		waitChain(mark, "api/v2/settings", "api/v1/users/my_account", "api/v1/homescreen");
		assertTrue(sent(mark, "api/v1/users/my_account", "authorization", token));
		waitFor(() -> "Ruth Reader".equals(welcomeName(main)));
		// The most recent push_notification POST must carry the new token, which shows the device
		// was registered again for the signed-in user.
		waitFor(() -> {
			List<Map<String, Object>> posts = sServer.recorded("push_notification");
			return posts.size() > pushes && token.equals(posts.get(posts.size() - 1).get("auth_header"));
		});
	}

	@Test
	public void m11_rejectedTokenSignsOutAndRefreshesWithoutToast() {
		SharedPreferencesManager.setAuthToken(mApp, "token-revoked");
		SharedPreferencesManager.setFirstName(mApp, "Old");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(mApp, MainActivity.class)).setup();
		final MainActivity main = controller.get();
		// trim() lets the check ignore spacing around the name when only the first name is stored.
		assertEquals("Old", welcomeName(main).trim());
		Intent back = waitStarted(main);
		// Each getBooleanExtra default is the opposite of the expected value, so these pass only
		// if the extras are present and set.
		assertTrue(back.getBooleanExtra("needs_refresh", false));
		assertFalse(back.getBooleanExtra("needs_refresh_toast", true));
		assertNull(SharedPreferencesManager.getAuthToken(mApp));

		// Waiting for the first load to settle keeps its requests out of the mark taken below.
		waitQuiet();
		ShadowToast.reset();
		int mark = mark();
		controller.newIntent(back);
		waitChain(mark, "api/v2/settings", "api/v1/homescreen");
		// Neither the home screen nor the account may be requested with the old token after the
		// refresh.
		assertFalse(sent(mark, "api/v1/homescreen", "authorization", "token-revoked"));
		assertFalse(sent(mark, "api/v1/users/my_account", "authorization", "token-revoked"));
		// This refresh was asked for without a toast, and with the token cleared the title is the
		// plain guest one.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(welcomeName(main));
	}

	@Test
	public void m12_localRefreshBroadcastRedrawsFromCache() {
		SharedPreferencesManager.setAuthToken(mApp, "token-reader");
		SharedPreferencesManager.setEmail(mApp, "reader@example.com");
		ActivityController<MainActivity> controller = openMain(mApp);
		final MainActivity main = controller.get();
		assertEquals("reader@example.com", welcomeName(main));

		// As a deactivating push does: the token is dropped, then "refresh" is broadcast.
		SharedPreferencesManager.resetAuthToken(mApp);
		int mark = mark();
		// The broadcast goes through LocalBroadcastManager, as the activity's receiver is
		// registered there, and the looper is idled so it is delivered.
		LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent(MainActivity.RESULT_REFRESH));
		ShadowLooper.idleMainLooper();
		assertNull(welcomeName(main));
		waitFor(() -> StartApp.tab(main, 0).contains("The Days of Awe"));
		// An extra second of idle time gives any refresh request time to appear. None may, since
		// the redraw must come from cached data alone.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(sent(mark, "api/v1/homescreen", null, null));
		assertFalse(sent(mark, "api/v2/settings", null, null));

		// A destroyed MainActivity no longer listens.
		controller.pause().stop().destroy();
		// The private mReceivers map of LocalBroadcastManager is keyed by receiver, so after
		// destroy the activity's receiver must no longer be a key.
		Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(mApp), "mReceivers");
		assertFalse(receivers.containsKey(ReflectionHelpers.getField(main, "mBroadcastReceiver")));
	}
}
