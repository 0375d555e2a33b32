/*
 * Shows the app's homescreens as a swipeable pager of featured items with a list underneath for
 * the selected homescreen. Data comes from a RoboSpice request stored under the "homescreens"
 * cache key: the first load reads the cache and the retry button forces a network load.
 * HomescreensRequestListener fills mHomescreensList and mAdaptersList in the same order as the
 * pager pages, and the page listener swaps in the matching list adapter and title. The instance is
 * retained across configuration changes, so onCreateView and onStart use the isFirstRun,
 * isLoadFinished and isLoadError flags to rebuild the views or reattach to a pending request.
 */
package com.valtelor.ltapp.view.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.valtelor.ltapp.R;
import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.model.Homescreen;
import com.valtelor.ltapp.model.HomescreensList;
import com.valtelor.ltapp.model.Item;
import com.valtelor.ltapp.request.GetHomescreensRequest;
import com.valtelor.ltapp.service.TorahSpiceService;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.activity.MainActivity;
import com.valtelor.ltapp.view.activity.NewsArticleDetailActivity;
import com.valtelor.ltapp.view.activity.VideoDetailActivity;
import com.valtelor.ltapp.view.activity.VideosListActivity;
import com.valtelor.ltapp.view.adapter.HomePagerAdapter;
import com.valtelor.ltapp.view.adapter.ItemsListAdapter;
import com.valtelor.ltapp.view.widget.UninterceptableViewPager;
import com.novoda.imageloader.core.model.ImageTag;
import com.novoda.imageloader.core.model.ImageTagFactory;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class HomescreensListFragment extends SherlockFragment implements AdapterView.OnItemClickListener, MainActivity.OnMainActivityListener {	
	
	//=========================================================================
	// CONSTANTS
	//=========================================================================
	private static final String KEY_JSON_CACHE_HOMESCREENS = "homescreens";
		
	//=========================================================================
	// VIEWS
	//=========================================================================
	private ListView mListView = null;
	private ProgressBar mProgressBar = null;
	private ImageView mSponsorLogoView = null;
	private TextView mSponsorTextView = null;
	private TextView mFeaturedTextView = null;
	private TextView mEmptyView = null;
	private RelativeLayout mConnectionErrorLayout = null;
	private RelativeLayout mContentLayout = null;
	private LinearLayout mListLayout = null;
	private UninterceptableViewPager mViewPager = null;
	private CirclePageIndicator mCirclePageIndicator = null;
	
	//=========================================================================
	// MY VARIABLES
	//=========================================================================
	private boolean isFirstRun = true;
	/**
	 * Set by the request listener; onCreateView reads it to decide between the error layout and
	 * the content after a view rebuild.
	 */
	private boolean isLoadError = false;
	/**
	 * Starts true so the first onRefreshContentView call can proceed; it stays false while a
	 * request is pending, which blocks overlapping loads.
	 */
	private boolean isLoadFinished = true;
	/**
	 * Index into both mHomescreensList and mAdaptersList for the page whose list and title are
	 * shown; reset to 0 on every successful load.
	 */
	private int mLastViewPagerPosition = 0;
	private HomePagerAdapter mPagerAdapter = null;
	/**
	 * One adapter per homescreen, in the same order as mHomescreensList and the pager pages, each
	 * holding that homescreen's items minus the first.
	 */
	private List<ItemsListAdapter> mAdaptersList = null;
	private List<Homescreen> mHomescreensList = null;
	private ImageTagFactory mImageTagFactory = null;
	private SpiceManager mSpiceManager = null;
	/**
	 * Called on both success and failure without a null check, so it needs to be set before a
	 * request completes.
	 */
	private OnFragmentContentChangedListener mOnFragmentContentChangedListener = null;
	
	//=========================================================================
	// EVENT HANDLERS
	//=========================================================================
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			// Do nothing.
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Do nothing.
		}
		
		// Acts only once scrolling has settled on a different page, so the list is not swapped
		// repeatedly mid-drag. Example: settling on page 1 after page 0 gives idle state, 1 != 0,
		// so the list shows mAdaptersList[1] and the title of homescreen 1.
		@Override
		public void onPageScrollStateChanged(int state) {	
			// Get current page position.
			int currentViewPagerPosition = mViewPager.getCurrentItem();
 
            // Check if page has changed and scroll state is at idle.
            if (state == ViewPager.SCROLL_STATE_IDLE &&
                mLastViewPagerPosition != currentViewPagerPosition){
            	// Set last pager position to current.
            	mLastViewPagerPosition = currentViewPagerPosition;
            	
            	// Set featured listview adapter on page scroll.
            	mListView.setAdapter(mAdaptersList.get(currentViewPagerPosition));
            	
            	// Get homescreen entry for the current page.
            	Homescreen homescreen = mHomescreensList.get(currentViewPagerPosition);
            	
            	// Set featured textview description.
            	final String title = homescreen.getTitle();
        		mFeaturedTextView.setText(title);
            }
		}
	};
	
	/**
	 * The retry button passes true so the request bypasses the cache and goes to the network.
	 */
	private View.OnClickListener onConnectionErrorButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Reload content from the network.
			onRefreshContentView(true);
		}
	};
	
	//=========================================================================
	// LIFECYCLE METHODS
	//=========================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs once per retained instance, so the lists, pager adapter and spice manager created
		// here outlive rotations while onCreateView runs again for each new view.
		super.onCreate(savedInstanceState);
		
		// Retain fragment across configuration changes.
		setRetainInstance(true);
				
		// Initialize spice manager.
		mSpiceManager = new SpiceManager(TorahSpiceService.class);
		
		// Initialize adapters.
		mPagerAdapter = new HomePagerAdapter(getActivity());
		
		// Initialize lists.
		mAdaptersList = new ArrayList<ItemsListAdapter>();
		mHomescreensList = new ArrayList<Homescreen>();
		
		// Initialize image url builder.
		mImageTagFactory = ImageTagFactory.newInstance(getActivity(), R.drawable.bg_placeholder_small);
		// The same placeholder serves while loading and when an image fails.
		mImageTagFactory.setErrorImageId(R.drawable.bg_placeholder_small);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate fragment layout.
		View view = inflater.inflate(R.layout.fragment_homescreens_list, container, false);
		// Every view is looked up again because a retained instance gets a fresh view hierarchy
		// after each rotation.
		assert view != null;
		
		// Load font typeface file.
		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Condensed.ttf");
		
		// Initialize views.
		mSponsorLogoView = (ImageView) view.findViewById(R.id.fragment_homescreens_list_image_sponsor);
		mSponsorTextView = (TextView) view.findViewById(R.id.fragment_homescreens_list_text_sponsor);
		mSponsorTextView.setTypeface(typeface);
		mFeaturedTextView = (TextView) view.findViewById(R.id.fragment_homescreens_list_text_featured);
		mEmptyView = (TextView) view.findViewById(R.id.fragment_homescreens_list_text_empty);
		mListView = (ListView) view.findViewById(R.id.fragment_homescreens_list_listview);
		mListView.setOnItemClickListener(this);
		mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_homescreens_list_progressbar);
		
		// Initialize viewpager.
		mViewPager = (UninterceptableViewPager) view.findViewById(R.id.fragment_homescreens_list_viewpager);
		mViewPager.setAdapter(mPagerAdapter);
		// Keeps every homescreen page in memory: 4 homescreens give a limit of 3. Before any data
		// arrives the list is empty and the value is -1, which ViewPager raises to its default of
		// 1.
		mViewPager.setOffscreenPageLimit(mAdaptersList.size() - 1);
		
		// Initialize circle page indicator.
	    mCirclePageIndicator = (CirclePageIndicator) view.findViewById(R.id.fragment_homescreens_list_indicator);
	    mCirclePageIndicator.setViewPager(mViewPager);
		// The listener goes on the indicator because the indicator registers itself as the pager's
		// listener and forwards page events to this one.
		mCirclePageIndicator.setOnPageChangeListener(onPageChangeListener);
		
		// Initialize main fragment view.
		mContentLayout = (RelativeLayout) view.findViewById(R.id.fragment_homescreens_list_layout_content);
		mListLayout = (LinearLayout) view.findViewById(R.id.fragment_homescreens_list_layout_list);
		mConnectionErrorLayout = (RelativeLayout) view.findViewById(R.id.fragment_homescreens_list_layout_error);
		
		// Initialize error view buttons.
		Button connectionErrorButton = (Button) view.findViewById(R.id.fragment_homescreens_list_button_error);
		connectionErrorButton.setOnClickListener(onConnectionErrorButtonClickListener);
		
		// Modify viewpager layout params.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Height is width times 9/16 in integer math, for example 720 px wide gives 405 px.
		layoutParams.height = TorahApplication.getDeviceWidth(getActivity()) * 9 / 16; // 16:9 aspect ratio.
		mViewPager.setLayoutParams(layoutParams);
		
		// A new instance shows the progress bar and loads from the cache, not the network.
		if (isFirstRun) {
			mConnectionErrorLayout.setVisibility(View.INVISIBLE);
			mContentLayout.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			onRefreshContentView(false);
		} else {
			// A retained instance whose load already finished redraws from the data held in
			// memory, without a new request.
			if (isLoadFinished) {
				if (isLoadError) {
					mConnectionErrorLayout.setVisibility(View.VISIBLE);
					mContentLayout.setVisibility(View.INVISIBLE);
					mProgressBar.setVisibility(View.INVISIBLE);
				} else {
					// Set sponsor logo and text.
					setSponsorView();
					
					//Read entries from memory and set them.
					if (mHomescreensList.size() == 0) {
						// No homescreens: show the content layout with the empty message in place
						// of the list.
						mConnectionErrorLayout.setVisibility(View.INVISIBLE);
						mContentLayout.setVisibility(View.VISIBLE);
						mListLayout.setVisibility(View.INVISIBLE);
						mEmptyView.setVisibility(View.VISIBLE);
						mProgressBar.setVisibility(View.INVISIBLE);
					} else {		 
						// Get homescreen entry at the last position.
						Homescreen homescreen = mHomescreensList.get(mLastViewPagerPosition);
						
						// Set featured textview description.
						final String title = homescreen.getTitle();
						// mLastViewPagerPosition keeps the page the user was on before the
						// rebuild, so title and list match it.
						mFeaturedTextView.setText(title);
						
						// Set featured listview adapter.
						mListView.setAdapter(mAdaptersList.get(mLastViewPagerPosition));
						
						mConnectionErrorLayout.setVisibility(View.INVISIBLE);
						mContentLayout.setVisibility(View.VISIBLE);
						mProgressBar.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				// Set loading view.
				mConnectionErrorLayout.setVisibility(View.INVISIBLE);
				// A request is still pending; onStart reattaches a listener that will fill the new
				// views.
				mContentLayout.setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.VISIBLE);
			}
		}
		
		return view;
	}
	
	@Override
	public void onResume() {
		// Notifying the adapters makes them rebind their views and reload images after the
		// fragment returns.
		super.onResume();
		
		// Reload view pager images when resuming fragment.
		mPagerAdapter.notifyDataSetChanged();
		
		// Reload featured listview images when resuming fragment.
		if (mAdaptersList.size() > 0)
			mAdaptersList.get(mLastViewPagerPosition).notifyDataSetChanged();
	}
	
	@Override
	public void onStart() {
		// The manager is started on every start because onStop stops it each time.
		super.onStart();
		
		// Start spice manager.
		mSpiceManager.start(getActivity());
		
	    // After a rebuild with a load in flight, shouldStop in onStop dropped the old listener, so
	    // a new one is attached to the pending request under the same cache key. Otherwise the
	    // first start simply clears isFirstRun.
	    if (!isFirstRun && !isLoadFinished) {
	    	// Add spice manager listener.
	    	mSpiceManager.addListenerIfPending(HomescreensList.class, KEY_JSON_CACHE_HOMESCREENS, new HomescreensRequestListener());
	    } else
	    	isFirstRun = false;
	}
	
	/**
	 * Listeners registered on the manager stop receiving results once it is stopped; onStart
	 * reattaches them if the load is still pending.
	 */
	@Override
	public void onStop() {
		// Stop manager from receiving requests even if there are pending requests.
		mSpiceManager.shouldStop();
		
		super.onStop();
	}

	//=========================================================================
	// ADAPTERVIEW.ONITEMCLICKLISTENER METHODS
	//=========================================================================
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Get current listview adapter.
		ItemsListAdapter adapter = (ItemsListAdapter) mListView.getAdapter(); 
		// The item comes from whichever adapter is showing, that is, the one for the current pager
		// page.
		Item item = (Item) adapter.getItem(position);
		
		// Start selected activity.
		if (item.getType().equals("video")) {
			// The row id from the list view is passed as the content id; the type string picks the
			// screen, and types other than video, article or playlist are ignored.
			Intent videoDetailIntent = new Intent(getActivity(), VideoDetailActivity.class);
			videoDetailIntent.putExtra("video_id", id);
			startActivity(videoDetailIntent);
		} else if (item.getType().equals("article")) {
			Intent newsArticleDetailIntent = new Intent(getActivity(), NewsArticleDetailActivity.class);
			newsArticleDetailIntent.putExtra("article_id", id);
			startActivity(newsArticleDetailIntent);
		} else if (item.getType().equals("playlist")) {
			Intent videosListIntent = new Intent(getActivity(), VideosListActivity.class);
			// Playlists reuse the videos list screen, told by fragment_type to show one playlist.
			videosListIntent.putExtra("fragment_type", VideosListFragment.FRAGMENT_TYPE_PLAYLIST);
			videosListIntent.putExtra("playlist_id", id);
			startActivity(videosListIntent);
		}
	}

	//=========================================================================
	// ONMAINACTIVITYLISTENER METHODS
	//=========================================================================
	@Override
	public void onRefreshContentView(boolean downloadData) {
		// While a request is pending, further refresh calls are ignored until a listener sets
		// isLoadFinished again.
		if (isLoadFinished)	{			
			// Set loading flags.
			isLoadFinished = false;
			
			// Set up fragment layout.
			mConnectionErrorLayout.setVisibility(View.INVISIBLE);
			// Both the content and the error layout hide so only the progress bar shows during the
			// load.
			mContentLayout.setVisibility(View.INVISIBLE);
			mEmptyView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			
			// Get user preferences.
			final String language = SharedPreferencesManager.getApplicationLanguage(getActivity());
			// Language, device id and auth token are read fresh on each load, so a reset token
			// takes effect on the next request.
			final String deviceId = TorahApplication.getDeviceId(getActivity());
			final String authToken = SharedPreferencesManager.getAuthToken(getActivity());
			
			// ALWAYS_EXPIRED ignores any cached copy and fetches from the network; ALWAYS_RETURNED
			// uses the cached copy under the same key regardless of age and fetches only when none
			// exists.
			if (downloadData)
				// Execute network request.
				mSpiceManager.execute(new GetHomescreensRequest(TorahApplication.convertFromJavaLocale(language), authToken, deviceId), KEY_JSON_CACHE_HOMESCREENS, DurationInMillis.ALWAYS_EXPIRED, new HomescreensRequestListener());
			else
				// Execute cache request.
				mSpiceManager.execute(new GetHomescreensRequest(TorahApplication.convertFromJavaLocale(language), authToken, deviceId), KEY_JSON_CACHE_HOMESCREENS, DurationInMillis.ALWAYS_RETURNED, new HomescreensRequestListener());			
		}
	}

	//=========================================================================
	// MY METHODS
	//=========================================================================
	public void setOnFragmentContentChangedListener(OnFragmentContentChangedListener listener) {
		// The activity registers here to be told when each load ends, whether it succeeded or
		// failed.
		mOnFragmentContentChangedListener = listener;
	}
	
	/**
	 * Sponsor image URL and text come from shared preferences, not from the homescreens response,
	 * so this can run whether or not homescreen data exists.
	 */
	private void setSponsorView() {
		// Get sponsor logo and text.
		String sponsorImageUrl = SharedPreferencesManager.getHomescreenSponsorImage(getActivity());
		String sponsorText = SharedPreferencesManager.getHomescreenSponsorText(getActivity());
		
		// The image loader reads the URL from the tag on the view, so the tag has to be set before
		// load is called.
		ImageTag tag = mImageTagFactory.build(sponsorImageUrl, getActivity());
		mSponsorLogoView.setTag(tag);
		// Any failure to fetch the logo shows the placeholder set in onCreate.
		TorahApplication.getImageLoader(getActivity()).load(mSponsorLogoView);
		
		// Set footer sponsor text.
		mSponsorTextView.setText(sponsorText);
	}
	
	//=========================================================================
	// MY LISTENER CLASS
	//=========================================================================
	private class HomescreensRequestListener implements RequestListener<HomescreensList> {
		/**
		 * Marks the load finished with an error so a later view rebuild shows the error layout,
		 * then offers the retry button.
		 */
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// Set loading flags.
			isLoadError = true;
			isLoadFinished = true;
		
			// Let the activity know that load has finished.
			mOnFragmentContentChangedListener.onLoadFinished();
			
			mProgressBar.setVisibility(View.INVISIBLE);
			mContentLayout.setVisibility(View.INVISIBLE);
			mConnectionErrorLayout.setVisibility(View.VISIBLE);
			
			// Only HTTP client errors carried as the cause are inspected; all other failures just
			// leave the error layout visible.
			if (spiceException.getCause() instanceof HttpClientErrorException) {
				HttpClientErrorException exception = (HttpClientErrorException) spiceException.getCause();
				
				// Catch specific error HTTP 403 (forbidden). Reset user token.
				if (exception.getStatusCode().equals(HttpStatus.FORBIDDEN)) {
					// On 403 the stored token is cleared and MainActivity is brought back with
					// FLAG_ACTIVITY_CLEAR_TOP, removing activities above it, with extras asking it
					// to refresh without a toast.
					SharedPreferencesManager.resetAuthToken(getActivity());
					Intent mainIntent = new Intent(getActivity(), MainActivity.class);
					mainIntent.putExtra("needs_refresh", true);
					mainIntent.putExtra("needs_refresh_toast", false);
					mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					startActivity(mainIntent);
				}
			}
		}

		/**
		 * Rebuilds all pages and lists from the result, replacing what the previous load produced.
		 */
		@Override
		public void onRequestSuccess(HomescreensList result) {
			// Set loading flags.
			isLoadError = false;
			isLoadFinished = true;
			
			// Let the activity know that load has finished.
			mOnFragmentContentChangedListener.onLoadFinished();
			
			// First, clear old views (aka all the adapters).
			mHomescreensList.clear();
			// The old adapters and pager items are dropped first so an empty or null result cannot
			// leave stale pages behind.
			mAdaptersList.clear();
			// Clears the pager adapter's items so no old pages remain before the new ones are set.
			mPagerAdapter.clearAdapter();
			
			// Set sponsor logo and text.
			setSponsorView();
			
			// A null result or one with no homescreens shows the empty message instead of the
			// list.
			if (result == null || result.getHomescreens().size() == 0) {
				mProgressBar.setVisibility(View.INVISIBLE);
				mContentLayout.setVisibility(View.VISIBLE);	
				mListLayout.setVisibility(View.INVISIBLE);
				mEmptyView.setVisibility(View.VISIBLE);
			} else {
				// Store content to list.
				mHomescreensList = result.getHomescreens();
				
				// Get content.
				List<Item> pagerItems = new ArrayList<Item>();
				// Each homescreen gives its first item to the pager and the rest to its own list,
				// so each one needs at least one item. Example: three homescreens with 5, 4 and 6
				// items give 3 pager pages and lists of 4, 3 and 5.
				for (Homescreen homescreen : mHomescreensList) {
					// Get listview items content.
					List<Item> itemList = homescreen.getItemsList().getItems();
					
					// Get pager item content and remove it from items list.
					Item firstItem = itemList.get(0);
					pagerItems.add(firstItem);
					// Removing from the result's own list means the adapter never shows the
					// featured item twice.
					itemList.remove(firstItem);
					
					// Set listview adapter.
					ItemsListAdapter itemsListAdapter = new ItemsListAdapter(getActivity());
					itemsListAdapter.setAdapterType(ItemsListAdapter.ADAPTER_TYPE_HOMESCREEN);
					itemsListAdapter.setAdapterList(itemList);
					mAdaptersList.add(itemsListAdapter);		
				}
				
				// Reset last viewpager position.
				mLastViewPagerPosition = 0;
				
				// Set viewpager adapter.
				mPagerAdapter.setItems(pagerItems);
				// The adapter is set again so the pager rebuilds its pages from the new items.
				mViewPager.setAdapter(mPagerAdapter);
				// Keeps every page loaded, for example 3 for four homescreens.
				mViewPager.setOffscreenPageLimit(mAdaptersList.size() - 1);
								
				// Restore view states.
				mListView.setAdapter(mAdaptersList.get(mLastViewPagerPosition));
				// With more than one page the indicator visits page 1 before returning to page 0;
				// with a single page only the move to 0 runs, so either way the pager ends on the
				// first page.
				if (mHomescreensList.size() > 1)
					mCirclePageIndicator.setCurrentItem(1);
				mCirclePageIndicator.setCurrentItem(mLastViewPagerPosition);
			
				// Get homescreen entry at the last position.
				Homescreen homescreen = mHomescreensList.get(mLastViewPagerPosition);
				
				// Set featured textview description.
				final String title = homescreen.getTitle();
				// The title shown matches page 0, the page the list was just set to.
				mFeaturedTextView.setText(title);
				
				// The list layout is shown again because an earlier empty result may have hidden
				// it.
				mProgressBar.setVisibility(View.INVISIBLE);
				mContentLayout.setVisibility(View.VISIBLE);	
				mListLayout.setVisibility(View.VISIBLE);
			}
		}
	}		
}
