/*
 * Robolectric tests that reach VideosListActivity by each of its routes (main-menu favourites, a
 * date filter, a home-screen playlist, related-by-date from the detail screen, and search or
 * suggestion intents), then read the titles its grid renders. `open` launches an activity and
 * blocks until the fragment's progress bar is no longer visible, so assertions see a finished
 * load. `titles` turns the adapter into the list of strings that every expectation compares
 * against. The superclass supplies the shared state: the app, the shared test server and its
 * request log, and helpers that launch activities, report started intents and poll conditions.
 */
package com.valtelor.ltapp;

import static com.valtelor.ltapp.MainTabsTest.assertStarted;
import static com.valtelor.ltapp.MainTabsTest.click;
import static com.valtelor.ltapp.MainTabsTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.octo.android.robospice.SpiceManager;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.activity.DonateActivity;
import com.valtelor.ltapp.view.activity.FeedbackActivity;
import com.valtelor.ltapp.view.activity.MainActivity;
import com.valtelor.ltapp.view.activity.SettingsActivity;
import com.valtelor.ltapp.view.activity.VideoDetailActivity;
import com.valtelor.ltapp.view.activity.VideosListActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** VideosListActivity and its fragment: favourites, filter results, playlist, related, search (V1-V7). */
public class VideosListTest extends TestHost {

	static GridView grid(VideosListActivity activity) {
		// The grid lives in the fragment, but the activity's findViewById searches the whole view
		// hierarchy, so the fragment itself need not be looked up.
		return (GridView) activity.findViewById(R.id.fragment_videos_list_gridview);
	}

	/** Starts the list and waits until its spinner has gone. */
	static VideosListActivity open(Intent intent) {
		// Polls only for the spinner leaving the visible state, so this returns after a load with
		// results, an empty load or an error alike.
		final VideosListActivity activity = launch(VideosListActivity.class, intent);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.fragment_videos_list_progressbar).getVisibility() != View.VISIBLE;
			}
		});
		return activity;
	}

	/** The titles the grid's rows show. */
	static List<String> titles(GridView grid) {
		List<String> titles = new ArrayList<String>();
		// Passing a null convertView makes the adapter build a fresh row for every position, so
		// rows that would be off screen are read too, in adapter order.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			titles.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(
					R.id.listview_row_text_title)).getText().toString());
		}
		return titles;
	}

	static Intent search(String query) {
		// Mimics the system search dialog, and setClassName targets the activity directly so no
		// intent resolution is involved.
		Intent intent = new Intent(Intent.ACTION_SEARCH);
		intent.setClassName("com.valtelor.ltapp", VideosListActivity.class.getName());
		intent.putExtra(SearchManager.QUERY, query);
		return intent;
	}

	/** The titles the server itself gives for a GET with this token. */
	static List<String> serverTitles(String path, String token) throws Exception {
		// Asks the server directly, without the app, so the expected list comes from the response
		// rather than being written into the test.
		HttpURLConnection connection = (HttpURLConnection) new URL(sBaseUrl + path).openConnection();
		connection.setRequestProperty("Authorization", token);
		InputStream in = connection.getInputStream();
		// The "\\A" delimiter makes Scanner return the whole stream as one token; an empty body
		// makes next() throw NoSuchElementException.
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		List<String> titles = new ArrayList<String>();
		// Collects every "title" string value in document order wherever it is nested, so the
		// comparison holds only if the grid keeps the server's order.
		Matcher matcher = Pattern.compile("\"title\":\"([^\"]*)\"").matcher(body);
		while (matcher.find()) {
			titles.add(matcher.group(1));
		}
		return titles;
	}

	Intent favouritesFromMainMenu() {
		// The activity started by the favourites menu item is not launched; only its intent is
		// checked and handed back for open().
		MainActivity main = launch(MainActivity.class, new Intent(mApp, MainActivity.class));
		shadowOf(main).clickMenuItem(R.id.activity_main_action_favorites);
		Intent intent = started(main);
		assertStarted(intent, VideosListActivity.class);
		return intent;
	}

	/**
	 * The server's request log is static and accumulates across tests, so callers compare a count
	 * taken before against one taken after, never an absolute number.
	 */
	int count(String path) {
		int n = 0;
		for (Map<String, Object> request : sServer.requests()) {
			n += path.equals(request.get("path")) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void v1_favouritesShowTheUsersServerFavourites() throws Exception {
		SharedPreferencesManager.setAuthToken(mApp, "token-reader");
		int before = count("api/v1/favourite");
		VideosListActivity activity = open(favouritesFromMainMenu());
		assertEquals("Favorites", activity.getTitle().toString());
		// Greater than rather than equal to before + 1, so extra requests during the load do not
		// fail the test.
		assertTrue(count("api/v1/favourite") > before);
		assertEquals(serverTitles("api/v1/favourite", "token-reader"), titles(grid(activity)));
	}

	@Test
	public void v1_guestFavouritesAskNothingAndShowEmpty() {
		// No token is set in this test, so the favourites screen runs as a guest.
		int before = count("api/v1/favourite");
		VideosListActivity activity = open(favouritesFromMainMenu());
		assertEquals(0, grid(activity).getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_videos_list_text_empty).getVisibility());
		// An unchanged count shows that the guest path sends no favourites request at all.
		assertEquals(before, count("api/v1/favourite"));
	}

	@Test
	public void v2_dateFilterShowsVideosAndPlaylists() {
		MainActivity main = launch(MainActivity.class, new Intent(mApp, MainActivity.class));
		final ListView filters = MainTabsTest.filters(main);
		// The dates button fills the filter ListView asynchronously; clicking index 4 before the
		// five rows exist would race the load.
		tab(main, MainTabsTest.ALL_VIDEOS).findViewById(R.id.fragment_filters_list_button_dates).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return filters.getAdapter().getCount() == 5;
			}
		});
		click(filters, 4);
		Intent intent = started(main);
		// The fifth date row passes its date string as the filter extra.
		assertEquals("2023-09-16", intent.getStringExtra("filter_date"));
		VideosListActivity activity = open(intent);
		assertEquals("Filtered Results", activity.getTitle().toString());
		assertEquals(Arrays.asList("The Days of Awe", "A Short Word on Repentance", "Autumn Holidays"),
				titles(grid(activity)));
		View row = grid(activity).getAdapter().getView(0, null, grid(activity));
		// The subtitle is expected to join the row's Hebrew-calendar date and its type label with
		// " - ".
		assertEquals("א׳ בתשרי תשפ״ד - Lecture", MainTabsTest.text(row, R.id.listview_row_text_subtitle));
	}

	@Test
	public void v3_playlistShowsItsVideos() {
		MainActivity main = launch(MainActivity.class, new Intent(mApp, MainActivity.class));
		// Tapping the first home-screen row starts the list in the mode titled "Playlist".
		click((ListView) tab(main, MainTabsTest.HOME).findViewById(R.id.fragment_homescreens_list_listview), 0);
		VideosListActivity activity = open(started(main));
		assertEquals("Playlist", activity.getTitle().toString());
		assertEquals(Arrays.asList("The Days of Awe", "A Short Word on Repentance"), titles(grid(activity)));
	}

	@Test
	public void v4_relatedByDateLeavesOutTheVideo() {
		Intent detailIntent = new Intent(mApp, VideoDetailActivity.class);
		detailIntent.putExtra("video_id", 101L);
		final VideoDetailActivity detail = launch(VideoDetailActivity.class, detailIntent);
		// A one-element array lets the anonymous Callable hand the found view back out, since
		// captured locals must be final.
		final ExpandableListView[] related = new ExpandableListView[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// FragmentPagerAdapter tags its pages "android:switcher:<pagerId>:<position>"; the
				// page and its view can be null until the pager builds them, so each poll
				// re-checks both.
				android.support.v4.app.Fragment page = detail.getSupportFragmentManager().findFragmentByTag(
						"android:switcher:" + R.id.activity_video_detail_viewpager + ":1");
				related[0] = page == null || page.getView() == null ? null
						: (ExpandableListView) page.getView().findViewById(R.id.fragment_video_related_listview);
				return related[0] != null && related[0].getExpandableListAdapter() != null
						&& related[0].getExpandableListAdapter().getGroupCount() > 0;
			}
		});
		// The first group holds the video's dates; its first child is 2023-09-16.
		int position = related[0].getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
		// getFlatListPosition converts the packed group/child position into the flat index that
		// performItemClick expects.
		related[0].performItemClick(null, position, 0);
		Intent intent = started(detail);
		assertStarted(intent, VideosListActivity.class);
		// The related list is opened with fragment_type 4 and titles itself "Related Videos".
		assertEquals(4, intent.getIntExtra("fragment_type", 0));
		VideosListActivity activity = open(intent);
		assertEquals("Related Videos", activity.getTitle().toString());
		// Of the three titles v2 shows for the same date, only one remains; the playlist entry and
		// the video the detail screen was opened for are both absent.
		assertEquals(Arrays.asList("A Short Word on Repentance"), titles(grid(activity)));
	}

	/** A search also reports its query to Analytics. */
	@Test
	public void v5_searchShowsMatchesTitledWithQuery() {
		// The device grants the manifest's permissions; Analytics runs dry, so no hit leaves the machine.
		shadowOf(mApp).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
		// In dry-run mode hits are still built and logged under the "GAv4" tag, which the poll
		// below reads.
		GoogleAnalytics.getInstance(mApp).setDryRun(true);
		VideosListActivity activity = open(search("passover"));
		assertEquals("passover", activity.getTitle().toString());
		assertEquals(Arrays.asList("Freedom and Memory", "Spring Series"), titles(grid(activity)));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
					// "ec" is the hit's event category and "el" its label; the trailing comma
					// stops a longer label that starts with "passover" from matching.
					if (item.msg.contains("ec=Search") && item.msg.contains("el=passover,")) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** Two searches whose requests are pending at the same time each show their own results. */
	@Test
	public void v5_searchesPendingTogetherShowTheirOwnResults() throws InterruptedException {
		VideosListActivity first;
		VideosListActivity second;
		// The server answers nothing while its lock is held.
		synchronized (sServer) {
			// Both activities queue their search requests while the server is held, so the two
			// requests are pending at once.
			first = launch(VideosListActivity.class, search("passover"));
			second = launch(VideosListActivity.class, search("awe"));
			for (final VideosListActivity activity : Arrays.asList(first, second)) {
				// Reflection reads the fragment's private SpiceManager so the test can see when
				// its request queue has drained.
				final SpiceManager spiceManager = ReflectionHelpers.getField(activity.getSupportFragmentManager()
						.findFragmentById(R.id.activity_videos_list_framelayout), "mSpiceManager");
				waitFor(new Callable<Boolean>() {
					public Boolean call() {
						// Zero means no request is still waiting to be launched to the service.
						return spiceManager.getRequestToLaunchCount() == 0;
					}
				});
			}
			// The last request taken from its queue reaches the service.
			Thread.sleep(300);
		}
		// Once the lock is released the server answers both requests; each grid must then show its
		// own query's results, not the other's.
		waitShown(grid(first));
		waitShown(grid(second));
		assertEquals(Arrays.asList("Freedom and Memory", "Spring Series"), titles(grid(first)));
		assertEquals(Arrays.asList("The Days of Awe"), titles(grid(second)));
	}

	@Test
	public void v5_suggestionSearchesQuotedAndNoHitShowsEmpty() {
		// A suggestion arrives as ACTION_VIEW whose data is the suggested text itself.
		Intent suggestion = new Intent(Intent.ACTION_VIEW, Uri.parse("Freedom and Memory"));
		suggestion.setClassName("com.valtelor.ltapp", VideosListActivity.class.getName());
		VideosListActivity activity = open(suggestion);
		// The activity wraps the suggestion in quotes before searching, and that quoted form
		// becomes the title.
		assertEquals("\"Freedom and Memory\"", activity.getTitle().toString());
		assertEquals(Arrays.asList("Freedom and Memory"), titles(grid(activity)));

		// A second, independent activity in the same test; a query with no hits must show the
		// empty text, not an error.
		VideosListActivity none = open(search("zzzz"));
		assertEquals(0, grid(none).getAdapter().getCount());
		assertEquals(View.VISIBLE, none.findViewById(R.id.fragment_videos_list_text_empty).getVisibility());
	}

	@Test
	public void v6_gridTapsOpenDetailOrPlaylist() {
		VideosListActivity activity = open(search("holidays"));
		// Index 1 is a video and index 2 a playlist, so the two taps below cover both outcomes.
		assertEquals(Arrays.asList("The Days of Awe", "Freedom and Memory", "Autumn Holidays"), titles(grid(activity)));
		click(grid(activity), 1);
		Intent detail = started(activity);
		assertStarted(detail, VideoDetailActivity.class);
		assertEquals(103L, detail.getLongExtra("video_id", 0));
		// A detail screen opened from search results carries fragment_type 5.
		assertEquals(5, detail.getIntExtra("fragment_type", 0));
		click(grid(activity), 2);
		Intent playlist = started(activity);
		assertStarted(playlist, VideosListActivity.class);
		assertEquals(3, playlist.getIntExtra("fragment_type", 0));
		assertEquals(201L, playlist.getLongExtra("playlist_id", 0));
	}

	@Test
	public void v7_menuOpensScreensAndUpCloses() {
		VideosListActivity activity = open(search("awe"));
		shadowOf(activity).clickMenuItem(R.id.activity_videos_list_action_favorites);
		Intent favourites = started(activity);
		assertStarted(favourites, VideosListActivity.class);
		assertEquals(1, favourites.getIntExtra("fragment_type", 0));
		shadowOf(activity).clickMenuItem(R.id.activity_videos_list_action_settings);
		assertStarted(started(activity), SettingsActivity.class);
		shadowOf(activity).clickMenuItem(R.id.activity_videos_list_action_feedback);
		assertStarted(started(activity), FeedbackActivity.class);
		shadowOf(activity).clickMenuItem(R.id.activity_videos_list_action_donate);
		assertStarted(started(activity), DonateActivity.class);
		// Up finishes this activity instead of starting a new screen.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	/** §4 common rules: a 403 signs out and asks Main to refresh; retry then loads; a language change reloads. */
	@Test
	public void v_forbiddenSignsOutRetryLoadsAndLanguageChangeReloads() {
		// The server answers this token with 403, which drives the sign-out path.
		SharedPreferencesManager.setAuthToken(mApp, "token-unknown");
		// A controller rather than launch() is needed so the test can later stop and restart the
		// same activity.
		ActivityController<VideosListActivity> controller = Robolectric.buildActivity(VideosListActivity.class,
				search("awe")).setup();
		final VideosListActivity activity = controller.get();
		waitShown(activity.findViewById(R.id.fragment_videos_list_layout_error));
		// The 403 handling has already cleared the stored token.
		assertNull(SharedPreferencesManager.getAuthToken(mApp));
		Intent refresh = started(activity);
		assertStarted(refresh, MainActivity.class);
		assertTrue(refresh.getBooleanExtra("needs_refresh", false));

		// Retrying without a token sends the search again, and it now succeeds.
		activity.findViewById(R.id.fragment_videos_list_button_error).performClick();
		waitShown(grid(activity));
		assertEquals(Arrays.asList("The Days of Awe"), titles(grid(activity)));

		// Stopping, changing the stored language and restarting stands in for returning from
		// settings after a language change.
		controller.stop();
		SharedPreferencesManager.setApplicationLanguage(mApp, "iw");
		// The mark bounds the request check below to requests made after the restart.
		int mark = MainShellTest.mark();
		controller.restart();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid(activity).getVisibility() == View.VISIBLE
						&& titles(grid(activity)).equals(Arrays.asList("הימים הנוראים"));
			}
		});
		// The stored code "iw" is Android's legacy code for Hebrew, and the request must send
		// "he".
		assertTrue(MainShellTest.sent(mark, "api/v1/search", "language", "he"));
	}
}
