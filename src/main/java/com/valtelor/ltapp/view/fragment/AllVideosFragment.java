/*
 * Hosts a video browser whose left frame holds a child filters list and whose right frame, on
 * tablets, shows the videos for the chosen filter; on phones a filter tap opens a separate list
 * activity instead. This fragment owns only the loading, content and error panels and a sponsor
 * banner. Refreshes come from the host activity through onRefreshContentView or from the error
 * panel's retry button; both reset the panels to loading and call the child's refreshContent. The
 * outcome arrives through onDownloadFinished or onDownloadError, which switch the panels and
 * notify the content-changed listener. The instance is retained, so fields set in onCreate persist
 * while views are rebound in every onCreateView.
 */
package com.valtelor.ltapp.view.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.valtelor.ltapp.R;
import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.activity.MainActivity;
import com.valtelor.ltapp.view.activity.VideosListActivity;
import com.novoda.imageloader.core.model.ImageTag;
import com.novoda.imageloader.core.model.ImageTagFactory;

public class AllVideosFragment extends SherlockFragment implements MainActivity.OnMainActivityListener, FiltersListFragment.OnFiltersListFragmentListener {

	private ImageView					mSponsorLogoView = null;
	
	private ProgressBar					mProgressBar = null;
	
	private RelativeLayout				mConnectionErrorLayout = null;
	private RelativeLayout				mContentLayout = null;
	
	private TextView					mSponsorTextView = null;
	
	/**
	 * Reassigned on every onCreateView from the child manager, so it always points at the child
	 * that currently sits in the left frame.
	 */
	private FiltersListFragment			mFiltersListFragment = null;
	
	/**
	 * Built once in onCreate. The same placeholder drawable is shown while the sponsor image loads
	 * and if it fails.
	 */
	private ImageTagFactory				mImageTagFactory = null;
	
	/**
	 * Set by the host and dereferenced without a null check in the retry click and both download
	 * callbacks, so it must be set before any of them can fire.
	 */
	private OnFragmentContentChangedListener	mOnFragmentContentChangedListener = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Keeps this fragment across configuration changes, so onCreate runs once while
		// onCreateView runs again for each new activity.
		setRetainInstance(true);
		
		mImageTagFactory = ImageTagFactory.newInstance(getActivity(), R.drawable.bg_placeholder_small);
		mImageTagFactory.setErrorImageId(R.drawable.bg_placeholder_small);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_all_videos, container, false);
		assert(view != null);

		// After recreation the child manager restores the filters fragment itself, so adding one
		// only when the left frame is empty avoids stacking a second copy there.
		if (getChildFragmentManager().findFragmentById(R.id.fragment_all_videos_framelayout_left) == null) {
			
			mFiltersListFragment = new FiltersListFragment();
			
		    getChildFragmentManager().beginTransaction().add(R.id.fragment_all_videos_framelayout_left, mFiltersListFragment).commit();
		    
		} else {
			
			mFiltersListFragment = (FiltersListFragment)getChildFragmentManager().findFragmentById(R.id.fragment_all_videos_framelayout_left);
			
		}
		// Registered on both branches so that a restored child also reports back to this instance.
		mFiltersListFragment.setOnFiltersListFragmentListener(this);

		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Condensed.ttf");
		
		mSponsorLogoView = (ImageView)view.findViewById(R.id.fragment_all_videos_image_sponsor);
		
		mSponsorTextView = (TextView)view.findViewById(R.id.fragment_all_videos_text_sponsor);
		mSponsorTextView.setTypeface(typeface);
		
		mProgressBar = (ProgressBar)view.findViewById(R.id.fragment_all_videos_progressbar);

		mContentLayout = (RelativeLayout)view.findViewById(R.id.fragment_all_videos_layout_content);

		mConnectionErrorLayout = (RelativeLayout)view.findViewById(R.id.fragment_all_videos_layout_error);
		
		Button connectionErrorButton = (Button)view.findViewById(R.id.fragment_all_videos_button_error);
		connectionErrorButton.setOnClickListener(onConnectionErrorButtonClickListener);
		
		setSponsorView();
		
		// Starts in the loading state; content becomes visible only in onDownloadFinished, and the
		// error panel only in onDownloadError.
		mConnectionErrorLayout.setVisibility(View.INVISIBLE);
		mContentLayout.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		
	    return view;
	}

	private View.OnClickListener onConnectionErrorButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			mOnFragmentContentChangedListener.onLoadStarted();
			mOnFragmentContentChangedListener.onLoadStarted();
			mOnFragmentContentChangedListener.onLoadStarted();
			mOnFragmentContentChangedListener.onLoadStarted();
			
			onRefreshContentView(true);
			
		}
		
	};
	
	@Override
	public void onFilterClick(long id, String date, int type) {
		
		if(TorahApplication.isDeviceTablet(getActivity())) {
			
			Fragment rightPaneFragment = getChildFragmentManager().findFragmentById(R.id.fragment_all_videos_framelayout_right);

			if (rightPaneFragment == null) {
				
				VideosListFragment videosListFragment = VideosListFragment.newFilterInstance(type, date, id);
				
				getChildFragmentManager().beginTransaction().replace(R.id.fragment_all_videos_framelayout_right, videosListFragment).commit();
				
			} else {
				
				VideosListFragment videosListFragment = (VideosListFragment)getChildFragmentManager().findFragmentById(R.id.fragment_all_videos_framelayout_right);
				videosListFragment.loadData(type, date, id);
				
			}
			
		} else {
			
			Intent videosListIntent = new Intent(getActivity(), VideosListActivity.class);
			videosListIntent.putExtra("fragment_type", VideosListFragment.FRAGMENT_TYPE_FILTER);
			videosListIntent.putExtra("filter_date", date);
			videosListIntent.putExtra("filter_id", id);
			videosListIntent.putExtra("filter_type", type);
			startActivity(videosListIntent);
			
		}

	}

	@Override
	public void onFilterDeselect() {
		
		VideosListFragment videosListFragment = (VideosListFragment)getChildFragmentManager().findFragmentById(R.id.fragment_all_videos_framelayout_right);
		
		if(videosListFragment != null) {
			
			getChildFragmentManager().beginTransaction().remove(videosListFragment).commit();
			
		}
		
	}
	
	@Override
	public void onRefreshContentView(boolean downloadData) {

		mConnectionErrorLayout.setVisibility(View.INVISIBLE);
		mContentLayout.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		
		mFiltersListFragment.refreshContent(downloadData);
		
	}

	@Override
	public void onDownloadError() {
		
		mOnFragmentContentChangedListener.onLoadFinished();
		mOnFragmentContentChangedListener.onLoadFinished();
		mOnFragmentContentChangedListener.onLoadFinished();
		mOnFragmentContentChangedListener.onLoadFinished();
		
		mProgressBar.setVisibility(View.INVISIBLE);
		mContentLayout.setVisibility(View.INVISIBLE);
		// The content panel stays hidden here; only a later refresh followed by onDownloadFinished
		// brings it back.
		mConnectionErrorLayout.setVisibility(View.VISIBLE);
		
	}

	@Override
	public void onDownloadFinished() {

		mOnFragmentContentChangedListener.onLoadFinished();
		mOnFragmentContentChangedListener.onLoadFinished();
		mOnFragmentContentChangedListener.onLoadFinished();
		mOnFragmentContentChangedListener.onLoadFinished();
		
		// Reads the stored sponsor image and text again, so the banner matches whatever the
		// preferences hold after the download.
		setSponsorView();
		
		mProgressBar.setVisibility(View.INVISIBLE);
		// The error panel is not touched here because onRefreshContentView has already hidden it.
		// For example, retry hides error, then finish shows content.
		mContentLayout.setVisibility(View.VISIBLE);
		
	}
	
	public void setOnFragmentContentChangedListener(OnFragmentContentChangedListener onFragmentContentChangedListener) {
		
		mOnFragmentContentChangedListener = onFragmentContentChangedListener;
		
	}
	
	/**
	 * The image loader finds the URL through the tag set on the view, so the tag must be set
	 * before load is called.
	 */
	private void setSponsorView() {
		
		String sponsorImageUrl = SharedPreferencesManager.getAllVideosSponsorImage(getActivity());
		String sponsorText = SharedPreferencesManager.getAllVideosSponsorText(getActivity());

		ImageTag sponsorImageUrlTag = mImageTagFactory.build(sponsorImageUrl, getActivity());
		mSponsorLogoView.setTag(sponsorImageUrlTag);
		TorahApplication.getImageLoader(getActivity()).load(mSponsorLogoView);
		
		mSponsorTextView.setText(sponsorText);
		
	}
	
}
