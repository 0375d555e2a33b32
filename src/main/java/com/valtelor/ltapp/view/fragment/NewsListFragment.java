/*
 * Shows a grid of news articles fetched by a RoboSpice request, switching between a progress bar,
 * the content layout and an error layout with a retry button. On first creation onCreateView
 * starts a load that may be served from cache. After recreation, onStart reattaches to a request
 * that is still pending, and the retry button and onRefreshContentView start new loads. The
 * retained instance keeps the adapter and the isFirstRun, isLoadFinished and isLoadError flags, so
 * each new view can restore whichever state was last reached. NewsArticlesRequestListener records
 * each outcome in those flags, notifies the content-changed listener and fills the adapter.
 */
package com.valtelor.ltapp.view.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.valtelor.ltapp.R;
import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.model.Item;
import com.valtelor.ltapp.model.ItemsList;
import com.valtelor.ltapp.request.GetNewsArticlesRequest;
import com.valtelor.ltapp.service.TorahSpiceService;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.activity.MainActivity;
import com.valtelor.ltapp.view.activity.NewsArticleDetailActivity;
import com.valtelor.ltapp.view.adapter.ItemsListAdapter;
import com.novoda.imageloader.core.model.ImageTag;
import com.novoda.imageloader.core.model.ImageTagFactory;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class NewsListFragment extends SherlockFragment 
    implements MainActivity.OnMainActivityListener {
	
	/**
	 * Cache key shared by execute and addListenerIfPending, so a recreated view can reattach to
	 * the same in-flight request.
	 */
	private final static String KEY_JSON_CACHE_NEWS_ARTICLES = "news_articles";
	
	private SpiceManager mSpiceManager = null;
	
	private ItemsListAdapter mGridViewAdapter = null;
	
	private ProgressBar mProgressBar = null;
	private RelativeLayout mContentLayout = null;
	private RelativeLayout mConnectionErrorLayout = null;
	private ImageView mSponsorLogoView = null;
	private TextView mSponsorTextView = null;
	
	private ImageTagFactory mImageTagFactory = null;
	
	/**
	 * Stays true until the first onStart, which follows the first onCreateView, so the initial
	 * load is started only once per retained instance.
	 */
	private boolean isFirstRun = true;
	/**
	 * isLoadFinished is cleared when a request starts and set by either listener callback, and
	 * isLoadError tells which callback ran. Together they choose the layout a recreated view
	 * shows.
	 */
	private boolean isLoadError = false;
	private boolean isLoadFinished = false;
	
	private OnFragmentContentChangedListener mOnFragmentContentChangedListener = null;
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Intent newsDetailIntent = new Intent(getActivity(), NewsArticleDetailActivity.class);
			// The id the adapter supplies for the tapped cell is sent as the article id.
			newsDetailIntent.putExtra("article_id", id);
			startActivity(newsDetailIntent);
		}
		
	};
	
	private View.OnClickListener onConnectionErrorButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The host is told before reloading, so the listener must already be set or this
			// throws a NullPointerException.
			mOnFragmentContentChangedListener.onLoadStarted();
			onRefreshContentView(true);
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, with its SpiceManager, adapter and flags, when the activity is
		// recreated, so onCreate runs once per instance.
		setRetainInstance(true);
		
		mSpiceManager = new SpiceManager(TorahSpiceService.class);
		mGridViewAdapter = new ItemsListAdapter(getActivity());
		
		mImageTagFactory = ImageTagFactory.newInstance(getActivity(), R.drawable.bg_placeholder_small);
		mImageTagFactory.setErrorImageId(R.drawable.bg_placeholder_small);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news_list, container, false);
		assert view != null;
		
		Typeface sponsorTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Condensed.ttf");
		
		GridView gridView = (GridView) view.findViewById(R.id.fragment_news_gridview);
		gridView.setOnItemClickListener(onItemClickListener);
		gridView.setAdapter(mGridViewAdapter);
		
		mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_news_progressbar);
		mSponsorLogoView = (ImageView) view.findViewById(R.id.fragment_news_image_sponsor);
		mSponsorTextView = (TextView) view.findViewById(R.id.fragment_news_text_sponsor);
		mSponsorTextView.setTypeface(sponsorTypeface);
		
		mContentLayout = (RelativeLayout) view.findViewById(R.id.fragment_news_layout_content);
		mConnectionErrorLayout = (RelativeLayout) view.findViewById(R.id.fragment_news_layout_error);
		
		Button connectionErrorButton = (Button) view.findViewById(R.id.fragment_news_button_error);
		connectionErrorButton.setOnClickListener(onConnectionErrorButtonClickListener);
		
		TextView emptyView = (TextView) view.findViewById(R.id.fragment_news_list_text_empty);
		gridView.setEmptyView(emptyView);
		
		// A recreated view only restores visibility from the flags, because the articles are
		// already held by the retained adapter.
		if (isFirstRun) {
			
			mConnectionErrorLayout.setVisibility(View.INVISIBLE);
			mContentLayout.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			
			// False selects ALWAYS_RETURNED, so a cached result under the key is used when
			// present.
			onRefreshContentView(false);
		} else {
			// A finished load with an error shows the retry layout. A successful one redraws the
			// sponsor and shows content. An unfinished one keeps the progress bar until onStart
			// reattaches a listener.
			if (isLoadFinished) {
				if (isLoadError) {
					mConnectionErrorLayout.setVisibility(View.VISIBLE);
					mContentLayout.setVisibility(View.INVISIBLE);
					mProgressBar.setVisibility(View.INVISIBLE);
				} else {
					setSponsorView();
					
					mConnectionErrorLayout.setVisibility(View.INVISIBLE);
					mContentLayout.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.INVISIBLE);
				}
			} else {
				mConnectionErrorLayout.setVisibility(View.INVISIBLE);
				mContentLayout.setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.VISIBLE);
			}
		}
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		mGridViewAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The manager must be started before addListenerIfPending can be used.
		mSpiceManager.start(getActivity());
		
		// A view recreated mid-load attaches a fresh listener to the request still pending under
		// the same key, so the result reaches this fragment.
		if (!isFirstRun && !isLoadFinished) {
			
			mSpiceManager.addListenerIfPending(ItemsList.class, KEY_JSON_CACHE_NEWS_ARTICLES, 
	    			new NewsArticlesRequestListener());
		} else {
			isFirstRun = false;
		}
	}
	
	@Override
	public void onStop() {
		// Pairs with start in onStart.
		mSpiceManager.shouldStop();
		super.onStop();
	}
	
	@Override
	public void onRefreshContentView(boolean downloadData) {
		// Clearing the flag first means a view recreated during this request shows the progress
		// bar and reattaches in onStart.
		isLoadFinished = false;
		
		mConnectionErrorLayout.setVisibility(View.INVISIBLE);
		mContentLayout.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		
		String language = SharedPreferencesManager.getApplicationLanguage(getActivity());
		String authToken = SharedPreferencesManager.getAuthToken(getActivity());
		String deviceId = TorahApplication.getDeviceId(getActivity());
		
		// True uses ALWAYS_EXPIRED, so any cached copy is ignored and the server is queried. False
		// uses ALWAYS_RETURNED, so a cached copy is returned when one exists.
		if (downloadData) {
			mSpiceManager.execute(new GetNewsArticlesRequest(TorahApplication.convertFromJavaLocale(language),
    				authToken, deviceId), KEY_JSON_CACHE_NEWS_ARTICLES, DurationInMillis.ALWAYS_EXPIRED, 
    				new NewsArticlesRequestListener());
		} else {
			mSpiceManager.execute(new GetNewsArticlesRequest(TorahApplication.convertFromJavaLocale(language),
    				authToken, deviceId), KEY_JSON_CACHE_NEWS_ARTICLES, DurationInMillis.ALWAYS_RETURNED, 
    				new NewsArticlesRequestListener());
		}
	}
	
	/**
	 * Must be set before any load finishes or the retry button is pressed, because the callbacks
	 * call it without a null check.
	 */
	public void setOnFragmentContentChangedListener(OnFragmentContentChangedListener listener) {
		mOnFragmentContentChangedListener = listener;
	}
	
	// set sponsor logo and text
	private void setSponsorView() {
		// The sponsor URL and text come from preferences, not from the response. The ImageTag
		// tells the shared image loader which URL to fetch and shows bg_placeholder_small while
		// loading and on error.
		String sponsorImageUrl = SharedPreferencesManager.getNewsArticlesSponsorImage(getActivity());
		String sponsorText = SharedPreferencesManager.getNewsArticlesSponsorText(getActivity());
		
		ImageTag tag = mImageTagFactory.build(sponsorImageUrl, getActivity());
		mSponsorLogoView.setTag(tag);
		TorahApplication.getImageLoader(getActivity()).load(mSponsorLogoView);
		
		mSponsorTextView.setText(sponsorText);
	}
	
	/**
	 * Updates the flags before touching views, so a view created later reflects this outcome.
	 */
	private class NewsArticlesRequestListener implements RequestListener<ItemsList> {
		
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			
			isLoadError = true;
			isLoadFinished = true;
			mOnFragmentContentChangedListener.onLoadFinished();
			
			mProgressBar.setVisibility(View.INVISIBLE);
			mContentLayout.setVisibility(View.INVISIBLE);
			mConnectionErrorLayout.setVisibility(View.VISIBLE);
			
			// Only a 403 clears the stored token and restarts MainActivity with CLEAR_TOP,
			// needs_refresh true and needs_refresh_toast false. Other failures leave the retry
			// layout showing.
			if (spiceException.getCause() instanceof HttpClientErrorException) {
    			HttpClientErrorException exception = (HttpClientErrorException)spiceException.getCause();
    			if (exception.getStatusCode().equals(HttpStatus.FORBIDDEN)) {
    				
    				SharedPreferencesManager.resetAuthToken(getActivity());
    				
    				// Restart main activity
    	    		Intent mainIntent = new Intent(getActivity(), MainActivity.class);
    	    		mainIntent.putExtra("needs_refresh", true);
    	    		mainIntent.putExtra("needs_refresh_toast", false);
    	    		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				startActivity(mainIntent);
    			}
    		}
		}
		
		@Override
		public void onRequestSuccess(ItemsList response) {
			
			isLoadError = false;
			isLoadFinished = true;
			mOnFragmentContentChangedListener.onLoadFinished();
			
			List<Item> itemsList = null;
			// A null response becomes an empty list, so the adapter always receives a list and the
			// grid's empty view can appear.
			if (response == null) {
				itemsList = new ArrayList<Item>();
			} else {
				itemsList = response.getItems();
			}
			mGridViewAdapter.setAdapterList(itemsList);
			
			setSponsorView();
			
			// The error layout is not hidden here, because every path that starts or reattaches a
			// request has already hidden it.
			mProgressBar.setVisibility(View.INVISIBLE);
			mContentLayout.setVisibility(View.VISIBLE);
		}
		
	}
	
}
