package com.valtelor.ltapp.view.activity;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valtelor.ltapp.R;
import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.request.GetSettingsRequest;
import com.valtelor.ltapp.request.GetUserAccountRequest;
import com.valtelor.ltapp.service.TorahSpiceService;
import com.valtelor.ltapp.utility.HttpManager;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.adapter.MainPagerAdapter;
import com.valtelor.ltapp.view.fragment.AllVideosFragment;
import com.valtelor.ltapp.view.fragment.CategoriesListFragment;
import com.valtelor.ltapp.view.fragment.HomescreensListFragment;
import com.valtelor.ltapp.view.fragment.NewsListFragment;
import com.valtelor.ltapp.view.fragment.OnFragmentContentChangedListener;
import com.valtelor.ltapp.view.fragment.VideosListFragment;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Tabbed main screen with four pages kept in sync with the action bar tabs. It counts loads that
 * are still pending so that the refresh menu item can show a spinner.
 */
public class MainActivity extends SherlockFragmentActivity implements
		ActionBar.TabListener, ViewPager.OnPageChangeListener,
		OnFragmentContentChangedListener {

	public static final String EXTRA_NEEDS_REFRESH = "needs_refresh";
	public static final String EXTRA_NEEDS_REFRESH_TOAST = "needs_refresh_toast";
	public static final String EXTRA_IS_MEMBER_SIGN_IN = "is_member_sign_in";
	public static final String EXTRA_VIDEO_ID = "video_id";
	public static final String EXTRA_LANGUAGE = "language";
	public static final String RESULT_REFRESH = "refresh";

	public static final String KEY_JSON_CACHE_SETTINGS = "settings",
			KEY_JSON_CACHE_USER_ACCOUNT = "user_account";

	/**
	 * Callback for asking a screen to redraw its content, optionally after downloading fresh data.
	 */
	public interface OnMainActivityListener {
		public void onRefreshContentView(boolean downloadData);
	}

	private static final String TAG = MainActivity.class.getCanonicalName();

	private ViewPager mViewPager = null;

	private int mLoadCount = 0;
	private String mLanguage = null;

	private GoogleCloudMessaging gcm = null;
	private SpiceManager mSpiceManager = null;
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshContentView(false);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Layout the content view
		setContentView(R.layout.activity_main);

		// Call the superclass
		super.onCreate(savedInstanceState);

		// sets the device layout
		TorahApplication.setDeviceLayout(this);

		// Set up the action bar.
		final ActionBar actionBar = getSupportActionBar();

		// set up action bar settings
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// sets up the customized title
		setCustomizedTitle();

		// instantiate the spice manager
		mSpiceManager = new SpiceManager(TorahSpiceService.class);

		// We will use a pager adapter in conjunction with our
		// view pager
		final MainPagerAdapter pagerAdapter = new MainPagerAdapter(this,
				getSupportFragmentManager());

		// Set up the view pager.
		mViewPager = (ViewPager) findViewById(R.id.activity_main_viewpager);
		mViewPager.setAdapter(pagerAdapter);
		mViewPager.setOnPageChangeListener(this);
		// Keeps every page's fragment alive, so the tag lookups in refreshFragments find all four
		// once they have been created.
		mViewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);

		// For each of the sections in the app, add a tab to the action bar.
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			// Create a tab with text corresponding to the page title defined by
			// the adapter. Also specify this Activity object, which implements
			// the TabListener interface, as the callback (listener) for when
			// this tab is selected.
			actionBar.addTab(actionBar
					.newTab()
					.setText(pagerAdapter.getPageTitle(i))
					.setTabListener(this));
		}

		// After recreation the FragmentManager brings back its own fragment instances, so the
		// listener has to be attached to them again. A page that was never created comes back as
		// null.
		if (savedInstanceState != null) {
			// retrieve the stored language
			mLanguage = savedInstanceState.getString(EXTRA_LANGUAGE);

			HomescreensListFragment fragHome = (HomescreensListFragment) getSupportFragmentManager()
					.findFragmentByTag(getFragmentTag(0));
			if (fragHome != null)
				fragHome.setOnFragmentContentChangedListener(this);

			AllVideosFragment fragAllVideo = (AllVideosFragment) getSupportFragmentManager()
					.findFragmentByTag(getFragmentTag(1));
			if (fragAllVideo != null)
				fragAllVideo.setOnFragmentContentChangedListener(this);

			CategoriesListFragment fragCat = (CategoriesListFragment) getSupportFragmentManager()
					.findFragmentByTag(getFragmentTag(2));
			if (fragCat != null)
				fragCat.setOnFragmentContentChangedListener(this);

			NewsListFragment fragNews = (NewsListFragment) getSupportFragmentManager()
					.findFragmentByTag(getFragmentTag(3));
			if (fragNews != null)
				fragNews.setOnFragmentContentChangedListener(this);

		} else {
			// retrieves the settings from the app
			mLanguage = SharedPreferencesManager
					.getApplicationLanguage(getApplicationContext());
		}

		// check the google cloud messaging registration id
		checkGCMRegistration();

		// Any local broadcast with the RESULT_REFRESH action redraws the fragments without
		// downloading.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mBroadcastReceiver, new IntentFilter(RESULT_REFRESH));
	}

	@Override
	public void onStart() {
		super.onStart();
		// Spice requests can run only between start here and shouldStop in onStop.
		mSpiceManager.start(this);

		// check to see whether or not the language is different
		String currentLang = SharedPreferencesManager
				.getApplicationLanguage(getApplicationContext());
		// mLoadCount is raised by the number of onLoadFinished calls this refresh is expected to
		// produce, and the spinner stays up until they have all arrived. A logged-in user gets one
		// more because SettingsRequestListener then chains a user-account request. For example,
		// logged in: 0 + 6, and the sixth onLoadFinished brings it back to 0.
		if (!mLanguage.equals(currentLang)) {
			mLanguage = currentLang;
			if (TorahApplication.isUserLoggedIn(getApplicationContext()))
				mLoadCount += 6;
			else
				mLoadCount += 5;
			// refresh menu to include spinner
			invalidateOptionsMenu();

			// refresh the content view via handler
			mViewPager.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshContentView(true);
				}
			}, 2000);
		}
	}

	@Override
	public void onStop() {
		// release the spice manager
		mSpiceManager.shouldStop();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// release the refresh receiver registered in onCreate
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * The language shown on screen is saved, not re-read from preferences, so that onStart can
	 * still notice a language change made while this activity was away.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// stores the language
		savedInstanceState.putString(EXTRA_LANGUAGE, mLanguage);
		// calls the parent method
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// retrieves whether or not the content needs to be refreshed
		boolean needsRefresh = intent.getBooleanExtra(EXTRA_NEEDS_REFRESH,
				false);
		// indicates whether the sign-in toast should be shown
		boolean needsRefreshToast = intent.getBooleanExtra(
				EXTRA_NEEDS_REFRESH_TOAST, true);
		// pulls the member status for payment
		boolean isMemberSignIn = intent
				.getBooleanExtra(EXTRA_IS_MEMBER_SIGN_IN, false);

		// performs the necessary operations with the extras
		if (needsRefresh) {
			// check the google cloud messaging registration
			checkGCMRegistration();

			// check toast
			if (needsRefreshToast)
				displayLoginToast();

			// refresh content view
			refreshContentView(true);
		}

		// This runs whether or not a refresh was requested. Non-members get the extra that asks
		// VideoDetailActivity for its purchase dialog.
		String videoId = intent.getStringExtra(EXTRA_VIDEO_ID);
		if (videoId != null) {
			// opens the requested video
			final Intent videoIntent = new Intent(getApplicationContext(),
					VideoDetailActivity.class);

			if (!isMemberSignIn)
				videoIntent.putExtra("show_iab_dialog", true);

			videoIntent.putExtra(EXTRA_VIDEO_ID, Long.parseLong(videoId));
			videoIntent.putExtra(EXTRA_IS_MEMBER_SIGN_IN, isMemberSignIn);

			startActivity(videoIntent);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	/**
	 * Pages and tabs mirror each other. Selecting a page selects its tab, and selecting a tab
	 * moves the pager to that same position.
	 */
	@Override
	public void onPageSelected(int position) {
		// When swiping between different sections, select the corresponding
		// tab. We can also use ActionBar.Tab#select() to do this if we have
		// a reference to the Tab.
		getSupportActionBar().setSelectedNavigationItem(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// When the given tab is selected, switch to the corresponding page in
		// the ViewPager.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onLoadFinished() {
		// Never lets the count go below zero, so extra finish calls are ignored. The menu is
		// rebuilt only when the count drops to exactly zero, which removes the spinner.
		if (mLoadCount != 0) {
			mLoadCount--;
			if (mLoadCount == 0) {
				// refresh menu to remove spinner
				invalidateOptionsMenu();
			}
		}
	}

	@Override
	public void onLoadStarted() {
		mLoadCount++;
		// refresh menu to include spinner
		invalidateOptionsMenu();
	}

	/**
	 * Gives the "android:switcher:<pager view id>:<position>" tag. Lookups succeed only if the
	 * adapter added its fragments under this same form. For example, position 2 gives
	 * "android:switcher:" + the pager id + ":2". Positions 0 to 3 map to home, all videos,
	 * categories and news.
	 */
	private String getFragmentTag(int id) {
		return "android:switcher:" + R.id.activity_main_viewpager + ":" + id;
	}

	// sets toast for the login
	private void displayLoginToast() {
		if (TorahApplication.isUserLoggedIn(getApplicationContext())) {
			String userTitle = SharedPreferencesManager
					.getUserTitle(getApplicationContext());

			if (userTitle != null) {
				String bodyText = getText(R.string.text_sign_in_success) + " "
						+ userTitle;
				// Create the toast message
				assert (getApplicationContext() != null);
				Toast.makeText(getApplicationContext(), bodyText,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	// refreshes every fragment of the view pager
	private void refreshFragments(boolean downloadData) {
		// reset title such that the login status is displayed
		setCustomizedTitle();

		// refreshes home screen manually
		HomescreensListFragment fragHome = (HomescreensListFragment) getSupportFragmentManager()
				.findFragmentByTag(getFragmentTag(0));
		if (fragHome != null)
			fragHome.onRefreshContentView(downloadData);

		// refreshes all videos manually
		AllVideosFragment fragAllVideo = (AllVideosFragment) getSupportFragmentManager()
				.findFragmentByTag(getFragmentTag(1));
		if (fragAllVideo != null)
			fragAllVideo.onRefreshContentView(downloadData);

		// refreshes the categories list manually
		CategoriesListFragment fragCat = (CategoriesListFragment) getSupportFragmentManager()
				.findFragmentByTag(getFragmentTag(2));
		if (fragCat != null)
			fragCat.onRefreshContentView(downloadData);

		// refreshes the news list manually
		NewsListFragment fragNews = (NewsListFragment) getSupportFragmentManager()
				.findFragmentByTag(getFragmentTag(3));
		if (fragNews != null)
			fragNews.onRefreshContentView(downloadData);
	}

	// sets the customized title
	private void setCustomizedTitle() {
		// retrieve the customized view first, login status
		if (TorahApplication.isUserLoggedIn(getApplicationContext())) {
			assert (getApplicationContext() != null);
			// inflate the customized layout view
			LayoutInflater inflater = LayoutInflater
					.from(getApplicationContext());
			View customView = inflater.inflate(R.layout.layout_welcome_title,
					null);

			// retrieves the name and title
			String firstName = SharedPreferencesManager
					.getFirstName(getApplicationContext());
			String lastName = SharedPreferencesManager
					.getLastName(getApplicationContext());
			String userTitle = SharedPreferencesManager
					.getUserTitle(getApplicationContext());
			String emailAddress = SharedPreferencesManager
					.getEmail(getApplicationContext());

			// loads the typeface font from the assets directory
			Typeface typeFaceCondensed = Typeface.createFromAsset(
					getAssets(), "fonts/Roboto-Condensed.ttf");

			assert (customView != null);

			TextView textTitle = (TextView) customView
					.findViewById(R.id.welcome_title_text_user_name);
			// update user name
			if ((firstName != null) || (lastName != null)) {
				String nameText = "";
				if (firstName != null)
					nameText = "<b>" + firstName + "</b> ";
				if (lastName != null)
					nameText = nameText + "<b>" + lastName + "</b>";
				textTitle.setText(Html.fromHtml(nameText));
			} else if (emailAddress != null)
				// no first or last name, display just the email address
				textTitle.setText(emailAddress);
			else
				// no information to display
				textTitle.setText("");

			// sets the typeface for the user name
			textTitle.setTypeface(typeFaceCondensed);

			textTitle = (TextView) customView
					.findViewById(R.id.welcome_title_text_user_title);
			// sets the user title
			textTitle.setText(userTitle);
			// sets the typeface for the text
			textTitle.setTypeface(typeFaceCondensed);
			// The custom view replaces the plain title while logged in. When logged out, the title
			// is shown again and the custom view is removed.
			getSupportActionBar().setCustomView(customView);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		} else {
			// reset the customized title
			getSupportActionBar().setCustomView(null);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
		}
	}

	// refreshes the content view
	private void refreshContentView(boolean downloadData) {
		// retrieves the current language
		String currentLang = SharedPreferencesManager
				.getApplicationLanguage(getApplicationContext());

		// With downloadData false, this only redraws the title and fragments. With true, the
		// settings download for the current language starts the request chain.
		if (downloadData) {
			// download the settings for the current language
			mSpiceManager.execute(
					new GetSettingsRequest(getApplicationContext(),
							TorahApplication.convertFromJavaLocale(currentLang)),
					KEY_JSON_CACHE_SETTINGS, DurationInMillis.ALWAYS_EXPIRED,
					new SettingsRequestListener());
		} else
			refreshFragments(false);
	}

	// checks the google cloud messaging registration state
	private void checkGCMRegistration() {
		// gets the current registration id from google
		String registrationId = SharedPreferencesManager
				.getGCMRegistrationId(getApplicationContext());
		// gets a boolean indicating sent registration status
		boolean registrationStatus = SharedPreferencesManager
				.getGCMRegistrationStatus(getApplicationContext());
		// we have no registration id yet
		if (registrationId == null) {
			// The field must be set before registerForGcm, because its background task reads gcm.
			gcm = GoogleCloudMessaging.getInstance(this);
			registerForGcm();
			// verify the registration has gone through
		} else if (!registrationStatus) {
			// An id exists, but the server has not confirmed receiving it, so the id is sent
			// again. This is retried on each check until it succeeds.
			sendRegistrationId(registrationId);
		}
	}

	// device registration with the google cloud messaging framework,
	// then sends the new registration id to the server
	private void registerForGcm() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Runs off the main thread. Only a successful registration is stored and sent,
					// and an IOException leaves the id null so that registration is tried again on
					// the next check.
					String registrationId = gcm
							.register("YOUR_GCM_SENDER_ID");
					SharedPreferencesManager.setGCMRegistrationId(
							getApplicationContext(), registrationId);
					sendRegistrationId(registrationId);
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(TAG, "Could not register to GCM server.");
				}
				return null;
			}
		}.execute();
	}

	// sends the registration id of the device to the server
	private void sendRegistrationId(final String registrationId) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String deviceId = TorahApplication
							.getDeviceId(getApplicationContext());
					final String authToken = SharedPreferencesManager
							.getAuthToken(getApplicationContext());
					HttpManager.postGCMId(registrationId, authToken, deviceId);
					// The status is set only after postGCMId returns without throwing. On any
					// failure it stays false, so the next checkGCMRegistration sends the id again.
					SharedPreferencesManager
							.setGCMRegistrationStatus(getApplicationContext(),
									true);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Could not send registration id to server.");
				}
				return null;
			}
		}.execute();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);

		// SearchView exists only from API 11. On older devices, tapping the search item calls
		// onSearchRequested instead.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			// handles the search box actions
			final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			final SearchView searchView = (SearchView) menu.findItem(
					R.id.activity_main_action_search).getActionView();
			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));
			searchView.setQueryRefinementEnabled(true);
		}

		// retrieve the menu item for loading
		final MenuItem menuItem = menu
				.findItem(R.id.activity_main_action_refresh);

		// Called again by every invalidateOptionsMenu, so the spinner follows mLoadCount.
		if (mLoadCount > 0)
			menuItem.setActionView(R.layout.layout_progressbar_refresh);
		else
			menuItem.setActionView(null);

		// default behavior
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button. Use NavUtils to allow
			// users to navigate up one level in the application structure.
			NavUtils.navigateUpFromSameTask(this);
			break;
		case R.id.activity_main_action_donate:
			// performs the intent to open the donation activity
			final Intent donateIntent = new Intent(this, DonateActivity.class);
			startActivity(donateIntent);
			break;
		case R.id.activity_main_action_search:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				onSearchRequested();
			break;
		case R.id.activity_main_action_refresh:
			// checks to see if we are online
			if (HttpManager.isOnline(getApplicationContext())) {
				// Shows the spinner at once, before the next menu rebuild.
				item.setActionView(R.layout.layout_progressbar_refresh);
				// Same expected-count rule as in onStart: 6 when logged in, 5 otherwise. The two
				// places must change together if the request chain changes.
				if (TorahApplication.isUserLoggedIn(getApplicationContext()))
					mLoadCount += 6;
				else
					mLoadCount += 5;
				// refreshes the content view
				refreshContentView(true);
			} else {
				// prints error to the user
				assert (getApplicationContext() != null);
				Toast.makeText(getApplicationContext(),
						getText(R.string.text_no_connection),
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.activity_main_action_favorites:
			// performs the intent to open the favorites activity
			final Intent favoritesIntent = new Intent(this,
					VideosListActivity.class);
			favoritesIntent.putExtra("fragment_type", VideosListFragment.FRAGMENT_TYPE_FAVORITES);
			startActivity(favoritesIntent);
			break;
		case R.id.activity_main_action_feedback:
			// performs the intent to open the feedback activity
			final Intent feedbackIntent = new Intent(this,
					FeedbackActivity.class);
			startActivity(feedbackIntent);
			break;
		case R.id.activity_main_action_settings:
			// performs the intent to open the settings activity
			final Intent settingsIntent = new Intent(this, SettingsActivity.class);
			startActivity(settingsIntent);
			break;
		default:
			// catches the default behavior and overrides the return value
			retValue = super.onOptionsItemSelected(item);
			break;
		}

		return retValue;
	}

	private class UserAccountRequestListener implements
			RequestListener<String> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// determine if there was an authorization problem
			if (spiceException.getCause() instanceof HttpClientErrorException) {
				HttpClientErrorException cause = (HttpClientErrorException) spiceException
						.getCause();

				// A 401 or 403 clears the stored auth token. Any other failure leaves it as is.
				// The fragments are refreshed in either case.
				if (cause.getStatusCode().equals(HttpStatus.FORBIDDEN)
						|| cause.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {

					// reset the auth token
					SharedPreferencesManager
							.resetAuthToken(getApplicationContext());
				}
			}
			// updates the load count
			onLoadFinished();
			// refresh fragments
			refreshFragments(true);
		}

		@Override
		public void onRequestSuccess(String json) {
			// updates the load count
			onLoadFinished();
			// refresh fragments
			refreshFragments(true);
		}
	}

	/**
	 * Success and failure continue the same way, so a failed settings download still refreshes the
	 * fragments. When logged in, it first fetches the user account, whose listener performs the
	 * final refreshFragments(true).
	 */
	private class SettingsRequestListener implements RequestListener<String> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// updates the load count
			onLoadFinished();
			if (TorahApplication
					.isUserLoggedIn(getApplicationContext())) {
				final String authToken = SharedPreferencesManager
						.getAuthToken(getApplicationContext());
				final String deviceId = TorahApplication
						.getDeviceId(getApplicationContext());

				mSpiceManager.execute(
						new GetUserAccountRequest(getApplicationContext(),
								authToken, deviceId),
						KEY_JSON_CACHE_USER_ACCOUNT, DurationInMillis.ALWAYS_EXPIRED,
						new UserAccountRequestListener());
			} else
				// refresh fragments
				refreshFragments(true);
		}

		@Override
		public void onRequestSuccess(String json) {
			// updates the load count
			onLoadFinished();

			if (TorahApplication
					.isUserLoggedIn(getApplicationContext())) {
				final String authToken = SharedPreferencesManager
						.getAuthToken(getApplicationContext());
				final String deviceId = TorahApplication
						.getDeviceId(getApplicationContext());

				mSpiceManager.execute(
						new GetUserAccountRequest(getApplicationContext(),
								authToken, deviceId),
						KEY_JSON_CACHE_USER_ACCOUNT, DurationInMillis.ALWAYS_EXPIRED,
						new UserAccountRequestListener());
			} else
				// refresh fragments
				refreshFragments(true);
		}
	}
}
