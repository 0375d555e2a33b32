/*
 * Shows the splash screen while it loads app data over the network, then opens MainActivity. When
 * online, onStart begins a chain of RoboSpice requests in a fixed order: settings, then the user
 * account if logged in, then homescreens, date, event, people and tag filters, categories, and
 * news articles. Each listener starts the next request on both success and failure, so one failed
 * download never stalls the chain. After the news response, MainActivity opens at once or after
 * whatever remains of a short online timer. When offline, a 10 second timer plays the animations
 * and then opens MainActivity.
 */
package com.valtelor.ltapp.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtelor.ltapp.R;
import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.model.CategoriesList;
import com.valtelor.ltapp.model.FiltersList;
import com.valtelor.ltapp.model.HomescreensList;
import com.valtelor.ltapp.model.ItemsList;
import com.valtelor.ltapp.request.GetCategoriesRequest;
import com.valtelor.ltapp.request.GetFiltersDatesRequest;
import com.valtelor.ltapp.request.GetFiltersEventsRequest;
import com.valtelor.ltapp.request.GetFiltersPeopleRequest;
import com.valtelor.ltapp.request.GetFiltersTagsRequest;
import com.valtelor.ltapp.request.GetHomescreensRequest;
import com.valtelor.ltapp.request.GetNewsArticlesRequest;
import com.valtelor.ltapp.request.GetSettingsRequest;
import com.valtelor.ltapp.request.GetUserAccountRequest;
import com.valtelor.ltapp.service.TorahSpiceService;
import com.valtelor.ltapp.utility.HttpManager;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * This Activity represents the splash screen. It downloads the settings and the content
 * of the app from the network and displays the splash texts. After the data is retrieved
 * from the network the app will start the MainActivity.
 */
public class SplashActivity extends Activity
{
	/**
	 * Cache keys passed to SpiceManager.execute. Every request uses
	 * DurationInMillis.ALWAYS_EXPIRED, so cached data is always treated as expired and each step
	 * goes to the network.
	 */
	private static final String KEY_JSON_CACHE_CATEGORIES            = "categories";
	private static final String KEY_JSON_CACHE_DATES                 = "dates";
	private static final String KEY_JSON_CACHE_EVENTS                = "events";
	private static final String KEY_JSON_CACHE_HOMESCREENS           = "homescreens";
	private static final String KEY_JSON_CACHE_NEWS_ARTICLES         = "news_articles";
	private static final String KEY_JSON_CACHE_PEOPLE                = "people";
	private static final String KEY_JSON_CACHE_SETTINGS              = "settings";
	private static final String KEY_JSON_CACHE_TAGS                  = "tags";
	private static final String KEY_JSON_CACHE_USER_ACCOUNT          = "user_account";

	/**
	 * View references looked up once in onCreate and then used by the animation and text helpers.
	 */
	private RelativeLayout      mTextContainer                       = null;
	private TextView            mTextView                            = null;
	private TextView            mBottomTextView                      = null;
	private ImageView           mBackgroundImage                     = null;

	private boolean             isContentVisible                     = false;
	private boolean             isBackgroundChanged                  = false;
	/**
	 * True between onStart and onStop. The intent timer checks it so that MainActivity is not
	 * started while this screen is stopped.
	 */
	private boolean             isActivityVisible                    = true;
	/**
	 * Set only by the news listener. If the chain ends while the screen is stopped, onStart sees
	 * this flag and opens MainActivity directly instead of downloading again.
	 */
	private boolean             isDownloadFinished                   = false;

	/**
	 * Length of the offline timer. Each tick overwrites it with the remaining milliseconds, so
	 * after onStop cancels the timer, the next onStart resumes from there. For example, if the
	 * last tick stored 7000, the new timer runs 7000 ms instead of 10000.
	 */
	private long                mCountDownTime                       = 10 * 1000;
	/**
	 * Minimum display time once the homescreens response arrives. Ticks overwrite it with the
	 * remaining time, and the news listener reads it to decide whether to wait before opening
	 * MainActivity.
	 */
	private long                mOnlineCountDownTime                 = 5 * 1000;
	/**
	 * Holds the single running timer of any of the three kinds so that stopCountDownTimer can
	 * cancel it. Each start method replaces the reference.
	 */
	private CountDownTimer      mCountDownTimer                      = null;
	/**
	 * Runs every request of the download chain. It is created in onCreate, started in onStart and
	 * stopped in onStop, so requests are only executed while the screen is started.
	 */
	private SpiceManager        mSpiceManager                        = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		TorahApplication.setDeviceLayout(this);

		mTextContainer = (RelativeLayout) findViewById(R.id.activity_splash_layout_header);
		TextView textViewBefore = (TextView) findViewById(R.id.activity_splash_text_before);
		mTextView = (TextView) findViewById(R.id.activity_splash_text_middle);
		TextView textViewAfter = (TextView) findViewById(R.id.activity_splash_text_after);
		mBottomTextView = (TextView) findViewById(R.id.activity_splash_text_footer);
		mBackgroundImage = (ImageView) findViewById(R.id.activity_splash_image_background);

		assert (getApplicationContext() != null);
		// The italic face goes to the fixed texts before and after the middle text. The regular
		// face goes to the middle and footer texts, which refreshContentView fills from
		// preferences.
		Typeface dinamicTextTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
		Typeface staticTextTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Italic.ttf");
		textViewBefore.setTypeface(staticTextTypeface);
		mTextView.setTypeface(dinamicTextTypeface);
		textViewAfter.setTypeface(staticTextTypeface);
		mBottomTextView.setTypeface(dinamicTextTypeface);

		// Only constructed here. Requests cannot run until mSpiceManager.start is called in
		// onStart.
		mSpiceManager = new SpiceManager(TorahSpiceService.class);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		mSpiceManager.start(this);
		// Set back to true on every start so the intent timer may navigate again after a stop.
		isActivityVisible = true;

		if (HttpManager.isOnline(getApplicationContext()))
		{
			// The chain already finished during an earlier start. If the intent timer then fired
			// while the screen was stopped, navigation was skipped, so it is done here.
			if (isDownloadFinished == true)
			{
				Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(mainIntent);
				finish();
			}
			else
			{
				String language = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());
				// Starts the download chain. A restart after onStop that did not finish begins
				// again from settings, because onStop stopped the spice manager mid-chain.
				mSpiceManager.execute(new GetSettingsRequest(getApplicationContext(), TorahApplication.convertFromJavaLocale(language)), KEY_JSON_CACHE_SETTINGS,
					DurationInMillis.ALWAYS_EXPIRED, new SettingsRequestListener());
			}
		}
		else
		{
			// Offline: no requests are made. The splash runs on the timer alone, resuming from
			// mCountDownTime.
			startOfflineCountDownTimer();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Stops the spice manager when the screen stops. The chain resumes only through a new
		// onStart.
		mSpiceManager.shouldStop();
		isActivityVisible = false;
		// Cancels whichever timer is running so no navigation or animation happens while stopped.
		// The stored remaining times stay as they are.
		stopCountDownTimer();
	}

	/**
	 * Offline sequence with one-second ticks. A tick whose remaining whole seconds equal 8 starts
	 * the background animation, and one equal to 6 shows the texts. For example, 8400 ms gives
	 * 8400/1000 = 8. onFinish then opens MainActivity unconditionally.
	 */
	private void startOfflineCountDownTimer()
	{
		mCountDownTimer = new CountDownTimer(mCountDownTime, 1000)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
				// Saves the remaining time so a later onStart can resume the offline timer instead
				// of restarting it at 10 seconds.
				mCountDownTime = millisUntilFinished;
				if (millisUntilFinished / 1000 == 8)
				{
					startBackgroundAnimation();
				}
				else if (millisUntilFinished / 1000 == 6)
				{
					refreshContentView();
				}
			}

			@Override
			public void onFinish()
			{
				Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(mainIntent);
				finish();
			}
		};
		mCountDownTimer.start();
	}

	private void startOnlineCountDowntimer()
	{
		// Never navigates itself. It only counts down mOnlineCountDownTime while the filter,
		// category and news requests run, recording how much minimum display time is left.
		mCountDownTimer = new CountDownTimer(mOnlineCountDownTime, 1000)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
				mOnlineCountDownTime = millisUntilFinished;
			}

			@Override
			public void onFinish()
			{
				// Lowers the value left by the last tick by another second. The news listener then
				// sees fewer remaining whole seconds.
				mOnlineCountDownTime = mOnlineCountDownTime - 1000;
			}
		};
		mCountDownTimer.start();
	}

	/**
	 * Waits out the rest of mOnlineCountDownTime after the download chain has ended, then opens
	 * MainActivity.
	 */
	private void startIntentCountDowntimer()
	{
		mCountDownTimer = new CountDownTimer(mOnlineCountDownTime, 1000)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
			}

			@Override
			public void onFinish()
			{
				// When stopped, navigation is skipped here. isDownloadFinished is already true, so
				// the next onStart performs it.
				if (isActivityVisible == true)
				{
					Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
					startActivity(mainIntent);
					finish();
				}
			}
		};
		mCountDownTimer.start();
	}

	private void stopCountDownTimer()
	{
		// The timer may be null, for example when onStop runs before any timer was created or
		// after a previous stop.
		if (mCountDownTimer != null)
		{
			mCountDownTimer.cancel();
			// Clearing the reference makes a second call a no-op.
			mCountDownTimer = null;
		}
	}

	/**
	 * Shows the splash texts stored in preferences, parsed as HTML. A null text leaves its view
	 * untouched, and a single Animation instance is started on both views.
	 */
	private void refreshContentView()
	{
		assert (getApplicationContext() != null);
		String text = SharedPreferencesManager.getSplashScreenText(getApplicationContext());
		Animation contentAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_content_animation);
		assert (contentAnimation != null);

		if (text != null)
		{
			mTextView.setText(Html.fromHtml(text));
			// The container is made visible before animating because the animation only plays on a
			// visible view.
			mTextContainer.setVisibility(View.VISIBLE);
			mTextContainer.startAnimation(contentAnimation);
		}

		String bottomText = SharedPreferencesManager.getSplashScreenBottomText(getApplicationContext());
		if (bottomText != null)
		{
			mBottomTextView.setText(Html.fromHtml(bottomText));
			mBottomTextView.setVisibility(View.VISIBLE);
			mBottomTextView.startAnimation(contentAnimation);
		}

		isContentVisible = true;
	}

	private void startBackgroundAnimation()
	{
		assert (getApplicationContext() != null);
		Animation backgroundAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_background_animation);
		assert (backgroundAnimation != null);
		// Made visible just before the animation starts, so it appears with the animation.
		mBackgroundImage.setVisibility(View.VISIBLE);
		mBackgroundImage.startAnimation(backgroundAnimation);
		isBackgroundChanged = true;
	}

	/**
	 * Final step of the online chain. Success and failure end the same way. A 403 cause
	 * additionally clears the stored auth token.
	 */
	private class NewsArticlesRequestListener implements RequestListener<ItemsList>
	{
		@Override
		public void onRequestFailure(SpiceException spiceException)
		{
			if (spiceException.getCause() instanceof HttpClientErrorException)
			{
				HttpClientErrorException exception = (HttpClientErrorException) spiceException.getCause();
				if (exception.getStatusCode().equals(HttpStatus.FORBIDDEN))
				{
					SharedPreferencesManager.resetAuthToken(getApplicationContext());
				}
			}

			// Set before deciding on navigation so that onStart can complete the hand-off if the
			// screen stops before the intent timer fires.
			isDownloadFinished = true;
			// Cancels the online timer. The remaining time it last recorded stays in
			// mOnlineCountDownTime.
			stopCountDownTimer();
			// Whole seconds still left of the minimum display time. For example, 3200 ms gives 3,
			// so the intent timer waits 3200 ms more; any value under 1000 gives 0 and
			// MainActivity opens at once.
			if (mOnlineCountDownTime / 1000 != 0)
			{
				startIntentCountDowntimer();
			}
			else
			{
				Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(mainIntent);
				finish();
			}
		}

		@Override
		public void onRequestSuccess(ItemsList newsArticles)
		{
			isDownloadFinished = true;
			stopCountDownTimer();
			if (mOnlineCountDownTime / 1000 != 0)
			{
				startIntentCountDowntimer();
			}
			else
			{
				Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(mainIntent);
				finish();
			}
		}
	}

	/**
	 * Step after the tag filters. Either outcome requests the news articles.
	 */
	private class CategoriesRequestListener implements RequestListener<CategoriesList>
	{
		@Override
		public void onRequestFailure(SpiceException spiceException)
		{
			if (spiceException.getCause() instanceof HttpClientErrorException)
			{
				HttpClientErrorException exception = (HttpClientErrorException) spiceException.getCause();
				if (exception.getStatusCode().equals(HttpStatus.FORBIDDEN))
				{
					SharedPreferencesManager.resetAuthToken(getApplicationContext());
				}
			}

			// The token is read after the possible reset, so on a 403 the next request uses the
			// cleared value.
			String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceId = TorahApplication.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());

			mSpiceManager.execute(new GetNewsArticlesRequest(TorahApplication.convertFromJavaLocale(language), authToken, deviceId), KEY_JSON_CACHE_NEWS_ARTICLES,
				DurationInMillis.ALWAYS_EXPIRED, new NewsArticlesRequestListener());
		}

		@Override
		public void onRequestSuccess(CategoriesList categoriesList)
		{
			String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceId = TorahApplication.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());

			mSpiceManager.execute(new GetNewsArticlesRequest(TorahApplication.convertFromJavaLocale(language), authToken, deviceId), KEY_JSON_CACHE_NEWS_ARTICLES,
				DurationInMillis.ALWAYS_EXPIRED, new NewsArticlesRequestListener());
		}
	}

	/**
	 * Step after the people filters. Either outcome requests the categories.
	 */
	private class FiltersTagsRequestListener implements RequestListener<FiltersList>
	{
		@Override
		public void onRequestFailure(SpiceException spiceException)
		{
			if (spiceException.getCause() instanceof HttpClientErrorException)
			{
				HttpClientErrorException exception = (HttpClientErrorException) spiceException.getCause();
				if (exception.getStatusCode().equals(HttpStatus.FORBIDDEN))
				{
					SharedPreferencesManager.resetAuthToken(getApplicationContext());
				}
			}

			String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceId = TorahApplication.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());

			mSpiceManager.execute(new GetCategoriesRequest(TorahApplication.convertFromJavaLocale(language), authToken, deviceId), KEY_JSON_CACHE_CATEGORIES,
				DurationInMillis.ALWAYS_EXPIRED, new CategoriesRequestListener());
		}

		@Override
		public void onRequestSuccess(FiltersList filtersTags)
		{
			String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceId = TorahApplication.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());

			mSpiceManager.execute(new GetCategoriesRequest(TorahApplication.convertFromJavaLocale(language), authToken, deviceId), KEY_JSON_CACHE_CATEGORIES,
				DurationInMillis.ALWAYS_EXPIRED, new CategoriesRequestListener());
		}
	}

	/**
	 * Step after the event filters. Either outcome requests the tag filters.
	 */
	private class FiltersPeopleRequestListener implements RequestListener<FiltersList>
	{
		@Override
		public void onRequestFailure(SpiceException spiceException)
		{
			if (spiceException.getCause() instanceof HttpClientErrorException)
			{
				HttpClientErrorException exception = (HttpClientErrorException) spiceException.getCause();
				if (exception.getStatusCode().equals(HttpStatus.FORBIDDEN))
				{
					SharedPreferencesManager.resetAuthToken(getApplicationContext());
				}
			}

			String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceId = TorahApplication.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());

			mSpiceManager.execute(new GetFiltersTagsRequest(TorahApplication.convertFromJavaLocale(language), authToken, deviceId), KEY_JSON_CACHE_TAGS,
				DurationInMillis.ALWAYS_EXPIRED, new FiltersTagsRequestListener());
		}

		@Override
		public void onRequestSuccess(FiltersList filtersPeople)
		{
			String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceId = TorahApplication.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());

			mSpiceManager.execute(new GetFiltersTagsRequest(TorahApplication.convertFromJavaLocale(language), authToken, deviceId), KEY_JSON_CACHE_TAGS,
				DurationInMillis.ALWAYS_EXPIRED, new FiltersTagsRequestListener());
		}
	}

	/**
	 * Step after the date filters. Either outcome requests the people filters.
	 */
	private class FiltersEventsRequestListener implements RequestListener<FiltersList>
	{
		@Override
		public void onRequestFailure(SpiceException spiceException)
		{
			if (spiceException.getCause() instanceof HttpClientErrorException)
			{
				HttpClientErrorException exception = (HttpClientErrorException) spiceException.getCause();
				if (exception.getStatusCode().equals(HttpStatus.FORBIDDEN))
				{
					SharedPreferencesManager.resetAuthToken(getApplicationContext());
				}
			}

			String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceId = TorahApplication.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());

			mSpiceManager.execute(new GetFiltersPeopleRequest(TorahApplication.convertFromJavaLocale(language), authToken, deviceId), KEY_JSON_CACHE_PEOPLE,
				DurationInMillis.ALWAYS_EXPIRED, new FiltersPeopleRequestListener());
		}

		@Override
		public void onRequestSuccess(FiltersList filtersEvents)
		{
			String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceId = TorahApplication.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());

			mSpiceManager.execute(new GetFiltersPeopleRequest(TorahApplication.convertFromJavaLocale(language), authToken, deviceId), KEY_JSON_CACHE_PEOPLE,
				DurationInMillis.ALWAYS_EXPIRED, new FiltersPeopleRequestListener());
		}
	}

	/**
	 * Step after homescreens. Either outcome requests the event filters.
	 */
	private class FiltersDatesRequestListener implements RequestListener<FiltersList>
	{
		@Override
		public void onRequestFailure(SpiceException spiceException)
		{
			if (spiceException.getCause() instanceof HttpClientErrorException)
			{
				HttpClientErrorException exception = (HttpClientErrorException) spiceException.getCause();
				if (exception.getStatusCode().equals(HttpStatus.FORBIDDEN))
				{
					SharedPreferencesManager.resetAuthToken(getApplicationContext());
				}
			}

			String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceId = TorahApplication.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());

			mSpiceManager.execute(new GetFiltersEventsRequest(TorahApplication.convertFromJavaLocale(language), authToken, deviceId), KEY_JSON_CACHE_EVENTS,
				DurationInMillis.ALWAYS_EXPIRED, new FiltersEventsRequestListener());
		}

		@Override
		public void onRequestSuccess(FiltersList filtersDates)
		{
			String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceId = TorahApplication.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());

			mSpiceManager.execute(new GetFiltersEventsRequest(TorahApplication.convertFromJavaLocale(language), authToken, deviceId), KEY_JSON_CACHE_EVENTS,
				DurationInMillis.ALWAYS_EXPIRED, new FiltersEventsRequestListener());
		}
	}

	/**
	 * The homescreens response, whether success or failure, is where the online splash shows its
	 * texts and starts the minimum display timer, before the filter requests begin.
	 */
	private class HomescreensRequestListener implements RequestListener<HomescreensList>
	{
		@Override
		public void onRequestFailure(SpiceException spiceException)
		{
			// Runs before the next request is queued, so the texts appear and the online timer
			// runs while the remaining requests download.
			refreshContentView();
			startOnlineCountDowntimer();

			if (spiceException.getCause() instanceof HttpClientErrorException)
			{
				HttpClientErrorException exception = (HttpClientErrorException) spiceException.getCause();
				if (exception.getStatusCode().equals(HttpStatus.FORBIDDEN))
				{
					SharedPreferencesManager.resetAuthToken(getApplicationContext());
				}
			}

			String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceId = TorahApplication.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());

			mSpiceManager.execute(new GetFiltersDatesRequest(TorahApplication.convertFromJavaLocale(language), authToken, deviceId), KEY_JSON_CACHE_DATES,
				DurationInMillis.ALWAYS_EXPIRED, new FiltersDatesRequestListener());
		}

		@Override
		public void onRequestSuccess(HomescreensList homescreensList)
		{
			refreshContentView();
			startOnlineCountDowntimer();

			String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceId = TorahApplication.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());

			mSpiceManager.execute(new GetFiltersDatesRequest(TorahApplication.convertFromJavaLocale(language), authToken, deviceId), KEY_JSON_CACHE_DATES,
				DurationInMillis.ALWAYS_EXPIRED, new FiltersDatesRequestListener());
		}
	}

	/**
	 * Reached only for a logged-in user. Unlike the other listeners, it clears the auth token on
	 * 401 as well as 403, then continues with homescreens on either outcome.
	 */
	private class UserAccountRequestListener implements RequestListener<String>
	{
		@Override
		public void onRequestFailure(SpiceException spiceException)
		{
			if (spiceException.getCause() instanceof HttpClientErrorException)
			{
				HttpClientErrorException exception = (HttpClientErrorException) spiceException.getCause();
				if (exception.getStatusCode().equals(HttpStatus.FORBIDDEN) || exception.getStatusCode().equals(HttpStatus.UNAUTHORIZED))
				{
					SharedPreferencesManager.resetAuthToken(getApplicationContext());
				}
			}

			// Starts the background animation at the same point in the chain as for users who are
			// not logged in, where SettingsRequestListener does it.
			startBackgroundAnimation();
			String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceId = TorahApplication.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());

			mSpiceManager.execute(new GetHomescreensRequest(TorahApplication.convertFromJavaLocale(language), authToken, deviceId), KEY_JSON_CACHE_HOMESCREENS,
				DurationInMillis.ALWAYS_EXPIRED, new HomescreensRequestListener());
		}

		@Override
		public void onRequestSuccess(String result)
		{
			startBackgroundAnimation();
			String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceId = TorahApplication.getDeviceId(getApplicationContext());
			String language = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());

			mSpiceManager.execute(new GetHomescreensRequest(TorahApplication.convertFromJavaLocale(language), authToken, deviceId), KEY_JSON_CACHE_HOMESCREENS,
				DurationInMillis.ALWAYS_EXPIRED, new HomescreensRequestListener());
		}
	}

	/**
	 * First step of the online chain. A failure does not touch the auth token; both outcomes
	 * branch the same way on login state.
	 */
	private class SettingsRequestListener implements RequestListener<String>
	{
		@Override
		public void onRequestFailure(SpiceException spiceException)
		{
			String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceId = TorahApplication.getDeviceId(getApplicationContext());

			// Logged-in users get their account fetched first, and its listener starts the
			// background animation. Others go straight to homescreens and the animation starts
			// here.
			if (TorahApplication.isUserLoggedIn(getApplicationContext()))
			{
				mSpiceManager.execute(new GetUserAccountRequest(getApplicationContext(), authToken, deviceId), KEY_JSON_CACHE_USER_ACCOUNT, DurationInMillis.ALWAYS_EXPIRED,
					new UserAccountRequestListener());
			}
			else
			{
				startBackgroundAnimation();
				String language = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());
				mSpiceManager.execute(new GetHomescreensRequest(TorahApplication.convertFromJavaLocale(language), authToken, deviceId), KEY_JSON_CACHE_HOMESCREENS,
					DurationInMillis.ALWAYS_EXPIRED, new HomescreensRequestListener());
			}
		}

		@Override
		public void onRequestSuccess(String result)
		{
			String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceId = TorahApplication.getDeviceId(getApplicationContext());

			if (TorahApplication.isUserLoggedIn(getApplicationContext()))
			{
				mSpiceManager.execute(new GetUserAccountRequest(getApplicationContext(), authToken, deviceId), KEY_JSON_CACHE_USER_ACCOUNT, DurationInMillis.ALWAYS_EXPIRED,
					new UserAccountRequestListener());
			}
			else
			{
				startBackgroundAnimation();
				String language = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());
				mSpiceManager.execute(new GetHomescreensRequest(TorahApplication.convertFromJavaLocale(language), authToken, deviceId), KEY_JSON_CACHE_HOMESCREENS,
					DurationInMillis.ALWAYS_EXPIRED, new HomescreensRequestListener());
			}
		}
	}
}
