package com.valtelor.ltapp.view.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valtelor.ltapp.R;
import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.model.Item;
import com.valtelor.ltapp.request.GetNewsArticleRequest;
import com.valtelor.ltapp.service.TorahSpiceService;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.novoda.imageloader.core.model.ImageTag;
import com.novoda.imageloader.core.model.ImageTagFactory;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Shows one news article, fetched by the id in the launching intent. The result is cached under
 * getJsonCacheKey(), so a recreated Activity reads it back instead of fetching again.
 */
public class NewsArticleDetailActivity extends SherlockActivity {
	
	private static final String EXTRA_LANGUAGE = "language";
	public static final String EXTRA_ARTICLE_ID = "article_id";
	
	private TextView mTitleView = null;
	private TextView mSubtitleView = null;
	private TextView mDescriptionView = null;
	private TextView mDateView = null;
	private ImageView mImageView = null;
	private ProgressBar mProgressBar = null;
	private LinearLayout mContentLayout = null;
	private RelativeLayout mConnectionErrorLayout = null;
	/**
	 * Stays -1 when the intent has no EXTRA_ARTICLE_ID. The request is still sent with that id,
	 * and the cache key becomes "articles_-1".
	 */
	private long mArticleId = -1;
	private String mLanguage = null;
	private Item mNewsArticle = null;	
	private ImageTagFactory mImageTagFactory = null;
	private SpiceManager mSpiceManager = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set the content view of the Activity.
		setContentView(R.layout.activity_news_article_detail);
		// Enable app icon in the action bar to work also as Home button.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Set this Activity in either portrait or landscape mode depending on the screen size.
		TorahApplication.setDeviceLayout(this);
		
		// Set the RelativeLayout params to have the aspect ratio 16:9.
		RelativeLayout imageLayout = 
				(RelativeLayout) findViewById(R.id.activity_news_layout_image);
		LinearLayout.LayoutParams layoutParams = 
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT);
		int orientation = 
				getResources().getConfiguration().orientation;
		// In landscape the image layout gets weight 1, so it shares free space in its LinearLayout
		// parent. Portrait keeps the default weight 0.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			layoutParams.weight = 1f;
		}
		// Height comes from the device width, not the parent, giving 16:9. For example, a width of
		// 1080 gives 1080 * 9 / 16 = 607, because integer division truncates.
		layoutParams.height = TorahApplication.getDeviceWidth(this) * 9 / 16;	
		imageLayout.setLayoutParams(layoutParams);		
		
		// Get the text and image views and the ProgressBar.
		mTitleView = 
				(TextView) findViewById(R.id.activity_news_text_title);
		mSubtitleView = 
				(TextView) findViewById(R.id.activity_news_text_subtitle);
		mDescriptionView = 
				(TextView) findViewById(R.id.activity_news_text_description);
		mDateView = 
				(TextView) findViewById(R.id.activity_news_text_date);
		mImageView = 
				(ImageView) findViewById(R.id.activity_news_image);
		mProgressBar = 
				(ProgressBar) findViewById(R.id.activity_news_progressbar);
		mContentLayout =
				(LinearLayout) findViewById(R.id.activity_news_layout_content);
		mConnectionErrorLayout = 
				(RelativeLayout) findViewById(R.id.activity_news_activity_layout_error);
		Button connectionErrorButton = 
				(Button) findViewById(R.id.activity_news_activity_button_error);
		connectionErrorButton.setOnClickListener(onConnectionErrorButtonClickListener);
		
		// Get the ID of the news article to be shown.
	    Intent intent = getIntent();
	    // The default is -1 when the extra is absent.
	    mArticleId = intent.getLongExtra(EXTRA_ARTICLE_ID, -1);
	    
	    // Get a new SpiceManager instance from the background service.
	    mSpiceManager = new SpiceManager(TorahSpiceService.class);	    
		mImageTagFactory = ImageTagFactory.newInstance(this, R.drawable.bg_placeholder_large);
		mImageTagFactory.setErrorImageId(R.drawable.bg_placeholder_large);
		
		// A fresh start always goes to the network. The ALWAYS_EXPIRED expiry makes RoboSpice treat
		// any cached copy as expired, but the response is still stored under the key. On
		// recreation, ALWAYS_RETURNED returns the cached copy whatever its age, so the article
		// comes back without a new request; with nothing cached yet (still pending, or failed) the
		// article is fetched.
		long cacheExpiry;
		if (savedInstanceState == null) {
			// Get the language selected by the user in the Application Settings Menu.
			mLanguage = SharedPreferencesManager.getApplicationLanguage(getApplicationContext());
			cacheExpiry = DurationInMillis.ALWAYS_EXPIRED;
		} else {
			// Get the language from savedInstanceState.
			mLanguage = savedInstanceState.getString(EXTRA_LANGUAGE);
			cacheExpiry = DurationInMillis.ALWAYS_RETURNED;
		}
		
		// Get authToken and deviceId from the SharedPreferencesManager and TorahApplication respectively.
		String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
		String deviceId = TorahApplication.getDeviceId(getApplicationContext());
		
		// Start the request for retrieving news article details.
		mSpiceManager.execute(new GetNewsArticleRequest(mArticleId, 
				TorahApplication.convertFromJavaLocale(mLanguage), authToken, deviceId), 
				getJsonCacheKey(), 
				cacheExpiry, 
				new NewsArticleRequestListener()); 
	}
	
	@Override
    public void onStart() {
        super.onStart();
        
        // Start the service every time the Activity comes back on screen.
        mSpiceManager.start(this);
        
        // The date might need to be refreshed in case the user changed the date type preference in Settings.
        setDate();
        
        // Some extra logic to refresh the news articles in case the user changed the language in Settings.
        String language = 
				SharedPreferencesManager.getApplicationLanguage(getApplicationContext());
        // mLanguage holds the language the article was loaded in. If Settings changed it while
        // this Activity was stopped, the article is cleared and fetched again. Clearing it hides
        // Share until the new response arrives.
        if (!mLanguage.equals(language)) {
        	// Null the news article.
        	mNewsArticle = null;
        	
        	// Invalidate the option menu.
        	invalidateOptionsMenu();
        	
        	// The new language is stored in the Activity.
        	mLanguage = language;

			// Get authToken and deviceId from the SharedPreferencesManager and TorahApplication respectively.
			String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
			String deviceId = TorahApplication.getDeviceId(getApplicationContext());
			
			// Start the request for retrieving news article details.
			mSpiceManager.execute(new GetNewsArticleRequest(mArticleId, 
					TorahApplication.convertFromJavaLocale(language), authToken, deviceId), 
					getJsonCacheKey(), 
					DurationInMillis.ALWAYS_EXPIRED, 
					new NewsArticleRequestListener());	
        }
    }
	 
	@Override
	public void onStop() {
		// shouldStop() is called before super.onStop(), mirroring start() in onStart.
		mSpiceManager.shouldStop();
		super.onStop();
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState ) {   
	    // Save the important ApiRequest parameters.
	    savedInstanceState.putString(EXTRA_LANGUAGE, mLanguage);
	    
	    // Call superclass to save any view hierarchy.
	    super.onSaveInstanceState(savedInstanceState);
	}   
	
	/**
	 * This does nothing while no article is loaded. The description is parsed as HTML, and the
	 * date goes through setDate() so the date-type preference is respected.
	 */
	private void setContent() {
		if (mNewsArticle != null) {
			// Set the ImageTag.
			ImageTag tag = mImageTagFactory.build(mNewsArticle.getImageUrl(), getApplicationContext());
			mImageView.setTag(tag);  
	        TorahApplication.getImageLoader(getApplicationContext()).load(mImageView);
			// Set the text views.
			mTitleView.setText(mNewsArticle.getTitle());
			mSubtitleView.setText(mNewsArticle.getSubtitle());
            setDate();
			mDescriptionView.setText(Html.fromHtml(mNewsArticle.getDescription()));
		}		
	}
	
    private String getJsonCacheKey() {		
		// This key is shared by every network request and by the cache restore. For example, id 42
		// gives "articles_42".
		return "articles_" + mArticleId;
	}
	
	/**
	 * The Hebrew date is shown as stored. The civil date is an ISO string formatted by
	 * convertISODate.
	 */
	private void setDate() {
        if (mNewsArticle != null) {
            // Get the preferred date type from the settings.
            boolean isDateHebrew = SharedPreferencesManager.getDateType(getApplicationContext());

            // isDateHebrew is true if for this Activity the Hebrew date is preferred to the civil date, false otherwise.
            if (isDateHebrew) {
                mDateView.setText(mNewsArticle.getDateHebrew());
            } else {
                mDateView.setText(TorahApplication.convertISODate(getApplicationContext(), mNewsArticle.getDateCivil()));
            }
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu items for use in the action bar.
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.activity_news_article_detail, menu);

	    // Get the Share menu item in order to set its visibility. If the app was able to retrieve the
	    // news detail article, then the Share button becomes visible, therefore the article can
	    // be shared with the world.
	    MenuItem shareMenuItem 
	    	= menu.findItem(R.id.activity_news_article_detail_action_share);
	    // Share is visible only once an article is loaded, because the share handler reads
	    // mNewsArticle's title. invalidateOptionsMenu() in onRequestSuccess and onStart re-runs
	    // this check.
	    if (mNewsArticle == null) {
	    	shareMenuItem.setVisible(false);
	    } else {
	    	shareMenuItem.setVisible(true);
	    }

	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items handled here return true. Anything else is passed to the superclass.
		boolean result = true;
        
        switch (item.getItemId()) {
	        case android.R.id.home:
	            // This ID represents the Home or Up button. In the case of this
	            // activity, the Up button is shown. Use NavUtils to allow users
	            // to navigate up one level in the application structure. For
	            // more details, see the Navigation pattern on Android Design:
	            //
	            // http://developer.android.com/design/patterns/navigation.html#up-vs-back
	            //
	            NavUtils.navigateUpFromSameTask(this);
	            break;
	            
	        case R.id.activity_news_article_detail_action_settings:
	        	// Start the SettingsActivity.
	        	Intent settingsIntent = 
	        			new Intent(this, SettingsActivity.class);
	        	startActivity(settingsIntent);
	        	break;
	            
	        case R.id.activity_news_article_detail_action_feedback:
	        	// Start the FeedbackActivity.
	        	Intent feedbackIntent = 
	        			new Intent(this, FeedbackActivity.class);
	        	startActivity(feedbackIntent);
	    		break;
	        	
	        case R.id.activity_news_article_detail_action_donate:
	        	// Start the DonateActivity.
	        	Intent donateIntent = 
	        			new Intent(this, DonateActivity.class);
	        	startActivity(donateIntent);
	    		break;
	    		
	        case R.id.activity_news_article_detail_action_share:	        	
	        	// Get the text to be shared.
	        	String shareText = 
	        			SharedPreferencesManager.getNewsArticleShareText(getApplicationContext());
	        	// The share template stored in preferences is filled in with the article title.
	        	shareText = 
	        			TorahApplication.parseNewsArticleShareText(getApplicationContext(), shareText, 
	        					mNewsArticle.getTitle());
	        	
	        	Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        	shareIntent.setType("text/plain");
	        	shareIntent.putExtra(Intent.EXTRA_SUBJECT, mNewsArticle.getTitle());
	        	shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
	        	
	        	startActivity(Intent.createChooser(shareIntent, getText(R.string.text_share_article_dialog)));
	            break;
	            
	        default:
	        	result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }

	/**
	 * Retry hides both the content and the error layouts and shows only the progress bar. It reads
	 * the current language from preferences for the request.
	 */
	private View.OnClickListener onConnectionErrorButtonClickListener = 
	        					new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												mContentLayout.setVisibility(View.INVISIBLE);
												mConnectionErrorLayout.setVisibility(View.INVISIBLE);
												mProgressBar.setVisibility(View.VISIBLE);	
												
												// Get authToken and deviceId from the SharedPreferencesManager and TorahApplication respectively.
												String authToken = SharedPreferencesManager.getAuthToken(getApplicationContext());
												String deviceId = TorahApplication.getDeviceId(getApplicationContext());
												// The preferred language is retrieved in case the user changed it in settings.
												String language = 
														SharedPreferencesManager.getApplicationLanguage(getApplicationContext());
												
												mSpiceManager.execute(new GetNewsArticleRequest(mArticleId, 
														TorahApplication.convertFromJavaLocale(language), authToken, deviceId), 
														getJsonCacheKey(), 
														DurationInMillis.ALWAYS_EXPIRED, 
														new NewsArticleRequestListener());  
											}
								     };
	
	/**
	 * One listener handles both network fetches and cache restores, so success always stores the
	 * article and refreshes the views and the menu.
	 */
	private class NewsArticleRequestListener implements RequestListener<Item> {
		
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			mProgressBar.setVisibility(View.INVISIBLE);
			mConnectionErrorLayout.setVisibility(View.VISIBLE);
			
			// An HTTP Status Code FORBIDDEN (403) means the authToken is invalid. The token is reset
			// and the user is taken to the MainActivity, which refreshes the app.
			Throwable cause = spiceException.getCause();
			// Only a 403 from the server resets the token and goes to MainActivity. Any other
			// failure leaves the error layout and its retry button visible.
			if ((cause != null ) && (cause instanceof HttpClientErrorException)) {				
				HttpClientErrorException e = (HttpClientErrorException) cause;
				if (e.getStatusCode().equals(HttpStatus.FORBIDDEN)) {
					SharedPreferencesManager.resetAuthToken(getApplicationContext());
					
					Intent mainIntent = 
							new Intent(getApplicationContext(), MainActivity.class);
					// These extras tell MainActivity to refresh without showing a toast.
					// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing MainActivity.
					mainIntent.putExtra("needs_refresh", true);
					mainIntent.putExtra("needs_refresh_toast", false);
					mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainIntent);
				}
			}
		}

		@Override
		public void onRequestSuccess(Item newsArticle) {			
			mProgressBar.setVisibility(View.INVISIBLE);
			mContentLayout.setVisibility(View.VISIBLE);
			// The article must be stored before setContent() and invalidateOptionsMenu(), since
			// both read mNewsArticle.
			mNewsArticle = newsArticle;
			setContent();
			
			// This invalidateOptionsMenu() allows the option menu to recreate when the article is retrieved
			// successfully, making the share menu item become visible.
			invalidateOptionsMenu();
		}	
	}
	
}
