/*
 * Shows a list of categories fetched through a RoboSpice request, with the same loading, content
 * and error panels and sponsor banner. Three flags survive configuration changes because the
 * instance is retained: isFirstRun, isLoadFinished and isLoadError. onCreateView uses them to
 * restore the correct panel on a new view. The first onCreateView issues a request that accepts
 * cached data, and later onStart calls reattach a listener when a load is still pending. Success
 * and failure both update the flags, notify the content-changed listener and switch panels, and a
 * 403 clears the auth token and restarts MainActivity. Tapping a category logs an analytics event
 * and opens the video detail screen.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valtelor.ltapp.R;
import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.model.CategoriesList;
import com.valtelor.ltapp.model.Category;
import com.valtelor.ltapp.request.GetCategoriesRequest;
import com.valtelor.ltapp.service.TorahSpiceService;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.activity.MainActivity;
import com.valtelor.ltapp.view.activity.VideoDetailActivity;
import com.valtelor.ltapp.view.adapter.CategoriesListAdapter;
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

public class CategoriesListFragment extends SherlockFragment implements AdapterView.OnItemClickListener, MainActivity.OnMainActivityListener {

	/**
	 * Shared by execute and addListenerIfPending; the two must use the same key for the reattach
	 * to find the running request.
	 */
	private static final String KEY_JSON_CACHE_CATEGORIES = "categories";

	private ImageView					mSponsorLogoView = null;
	private TextView					mSponsorTextView = null;

	private ProgressBar					mProgressBar = null;
	
	private RelativeLayout				mContentLayout = null;
	private RelativeLayout				mConnectionErrorLayout = null;
	
	/**
	 * Stays true until the first onStart, which is why only the very first onCreateView starts a
	 * request.
	 */
	private boolean						isFirstRun = true;
	/**
	 * Read only when isLoadFinished is true; it chooses between the error panel and the content
	 * panel.
	 */
	private boolean						isLoadError = false;
	/**
	 * Cleared by every refresh and set by either request callback, so it reads false for as long
	 * as a request is in flight.
	 */
	private boolean						isLoadFinished = false;
	
	private ImageTagFactory				mImageTagFactory = null;
	
	private CategoriesListAdapter		mListAdapter = null;
	
	/**
	 * Created once and kept with the retained instance; it is started in onStart and stopped in
	 * onStop.
	 */
	private SpiceManager 				mSpiceManager = null;
	
	private OnFragmentContentChangedListener	mOnFragmentContentChangedListener = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setRetainInstance(true);
		
		mSpiceManager = new SpiceManager(TorahSpiceService.class);
		
		// Outlives the views, so the loaded list survives recreation and each new ListView simply
		// binds to it again.
		mListAdapter = new CategoriesListAdapter(getActivity());
		mListAdapter.setAdapterType(CategoriesListAdapter.TYPE_LIST);
		
		mImageTagFactory = ImageTagFactory.newInstance(getActivity(), R.drawable.bg_placeholder_small);
		mImageTagFactory.setErrorImageId(R.drawable.bg_placeholder_small);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_categories_list, container, false);
		assert(view != null);

		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Condensed.ttf");
		
		mContentLayout = (RelativeLayout)view.findViewById(R.id.fragment_categories_list_layout_content);

		mSponsorLogoView = (ImageView)view.findViewById(R.id.fragment_categories_list_image_sponsor);
		
		mSponsorTextView = (TextView)view.findViewById(R.id.fragment_categories_list_text_sponsor);
		mSponsorTextView.setTypeface(typeface);
		
		mProgressBar = (ProgressBar)view.findViewById(R.id.fragment_categories_list_progressbar);

		mConnectionErrorLayout = (RelativeLayout)view.findViewById(R.id.fragment_categories_list_layout_error);
		
		Button connectionErrorButton = (Button)view.findViewById(R.id.fragment_categories_list_button_error);
		connectionErrorButton.setOnClickListener(onConnectionErrorButtonClickListener);
		
		TextView mEmptyListText = (TextView)view.findViewById(R.id.fragment_categories_list_text_empty);
		
		ListView mListView = (ListView)view.findViewById(R.id.fragment_categories_list_listview);
		// The ListView shows this text whenever the adapter holds no items, for example after a
		// null response.
		mListView.setEmptyView(mEmptyListText);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(this);
		
		// Panel choice on a new view: first run gives loading plus a request; finished with an
		// error gives the error panel; finished without an error gives the content panel;
		// otherwise loading continues and onStart reattaches the listener.
		if(isFirstRun) {
			
			mConnectionErrorLayout.setVisibility(View.INVISIBLE);
			mContentLayout.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			
			onRefreshContentView(false);
			
		} else {
			
			if(isLoadFinished) {
				
				if(isLoadError) {
					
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
	public void onStart() {
	
		super.onStart();
		
		// Started before addListenerIfPending so that the manager is running when the listener is
		// attached.
		mSpiceManager.start(getActivity());
		
		if(!isFirstRun) {
			
			if(!isLoadFinished) {
				
				mSpiceManager.addListenerIfPending(CategoriesList.class, KEY_JSON_CACHE_CATEGORIES, new CategoriesRequestListener());
				
			}

		} else {
			
			// Cleared here rather than in onCreateView. On the first start the request just
			// executed already carries its own listener, so no reattach is needed.
			isFirstRun =  false;
			
		}
		
	}
	
	@Override
	public void onStop() {
		
		// Pairs with start in onStart so that the manager runs only while the fragment is started.
		mSpiceManager.shouldStop();
		
		super.onStop();
		
	}
	
	/**
	 * Each callback records the outcome in the flags first, so a view created later can rebuild
	 * the same panel state.
	 */
	private class CategoriesRequestListener implements RequestListener<CategoriesList> {

		@Override
	    public void onRequestFailure(SpiceException spiceException) {
			
			isLoadError = true;
			isLoadFinished = true;
			
			mOnFragmentContentChangedListener.onLoadFinished();
			
			mProgressBar.setVisibility(View.INVISIBLE);
			mContentLayout.setVisibility(View.INVISIBLE);
			mConnectionErrorLayout.setVisibility(View.VISIBLE);
			
	        // Only an HTTP client error with status 403 resets the token and restarts the main
	        // screen. A 404 or a network failure just leaves the error panel with its retry
	        // button.
	        if(spiceException.getCause() instanceof HttpClientErrorException) {
	        	
	            HttpClientErrorException httpClientErrorException = (HttpClientErrorException)spiceException.getCause();

	            if(httpClientErrorException.getStatusCode().equals(HttpStatus.FORBIDDEN)) {
	                
	            	SharedPreferencesManager.resetAuthToken(getActivity());
	            	
	    			Intent mainIntent = new Intent(getActivity(), MainActivity.class);
	    			mainIntent.putExtra("needs_refresh", true);
	    			mainIntent.putExtra("needs_refresh_toast", false);
	    			// CLEAR_TOP brings an existing MainActivity forward and finishes the
	    			// activities above it; the extras ask for a refresh without a toast.
	    			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			startActivity(mainIntent);
	    			
	            }
	            
	        }
	        
	    }
		
		@Override
	    public void onRequestSuccess(CategoriesList categoriesList) {
			
			isLoadError = false;
			isLoadFinished = true;
			
			mOnFragmentContentChangedListener.onLoadFinished();
			
			List<Category> adapterList;
			
			// A null response becomes an empty list, so the adapter never receives null and the
			// empty text appears instead.
			if(categoriesList == null) {
				
				adapterList = new ArrayList<Category>();
				
			} else {
				
				adapterList = categoriesList.getCategories();
				
			}
			
			mListAdapter.setAdapterList(adapterList);
			
			setSponsorView();
			
			mProgressBar.setVisibility(View.INVISIBLE);
			mContentLayout.setVisibility(View.VISIBLE);
			
	    }
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The category supplies only the analytics label; the detail screen receives the row id
		// that the ListView gets from the adapter.
		Category category = (Category)mListAdapter.getItem(position);
		
		Tracker tracker = ((TorahApplication)getActivity().getApplication()).getTracker();
		// Sends one event per tap, labelled with the category name and carrying the value 1.
		tracker.send(new HitBuilders.EventBuilder()
	    	.setCategory("Inspire Me")
	    	.setAction("User Selected Inspire Me Category")
	    	.setLabel(category.getName())
	    	.setValue(1)
	    	.build());
		
		Intent videoIntent = new Intent(getActivity(), VideoDetailActivity.class);
		videoIntent.putExtra("category_id", id);
		startActivity(videoIntent);
		
	}
	
	@Override
	public void onRefreshContentView(boolean downloadData) {
		
		// Reset first, so a view recreated during this load shows the progress bar and onStart
		// reattaches a listener.
		isLoadFinished = false;
		
		mConnectionErrorLayout.setVisibility(View.INVISIBLE);
		mContentLayout.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
	    
		String applicationLanguage = SharedPreferencesManager.getApplicationLanguage(getActivity());
		String authToken = SharedPreferencesManager.getAuthToken(getActivity());
		String deviceId = TorahApplication.getDeviceId(getActivity());
		
		// The stored language goes through convertFromJavaLocale before it is sent, together with
		// the auth token and device id.
		GetCategoriesRequest categoriesRequest = new GetCategoriesRequest(TorahApplication.convertFromJavaLocale(applicationLanguage), authToken, deviceId);
    	
		// -1 treats the cache as expired and forces a download, 0 accepts cached data
		if(downloadData) {
			
			mSpiceManager.execute(categoriesRequest, KEY_JSON_CACHE_CATEGORIES, DurationInMillis.ALWAYS_EXPIRED, new CategoriesRequestListener());
			
		} else {
			
			// Taken on the first onCreateView, which passes false; the retry button passes true.
			mSpiceManager.execute(categoriesRequest, KEY_JSON_CACHE_CATEGORIES, DurationInMillis.ALWAYS_RETURNED, new CategoriesRequestListener());
			
		}
		
	}
	
	public void setOnFragmentContentChangedListener(OnFragmentContentChangedListener onFragmentContentChangedListener) {
		
		mOnFragmentContentChangedListener = onFragmentContentChangedListener;
		
	}

	/**
	 * Reads the category-specific sponsor preferences; otherwise it loads the banner the same way
	 * as the videos screen.
	 */
	private void setSponsorView() {
		
		String sponsorImageUrl = SharedPreferencesManager.getCategoriesSponsorImage(getActivity());
		String sponsorText = SharedPreferencesManager.getCategoriesSponsorText(getActivity());

		ImageTag sponsorImageUrlTag = mImageTagFactory.build(sponsorImageUrl, getActivity());
		mSponsorLogoView.setTag(sponsorImageUrlTag);
		TorahApplication.getImageLoader(getActivity()).load(mSponsorLogoView);
		
		mSponsorTextView.setText(sponsorText);
		
	}
	
	private View.OnClickListener onConnectionErrorButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Retry always asks for a fresh download rather than accepting cached data.
			onRefreshContentView(true);
			
		}
		
	};
	
}
