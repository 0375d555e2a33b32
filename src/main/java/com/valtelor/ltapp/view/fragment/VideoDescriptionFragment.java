/*
 * Fills a detail panel for one video Item: running time, disk and program numbers, event names and
 * locations, an HTML description, and sponsor and about-app rows driven by stored preferences.
 * setVideo stores the item and setContent draws it, but drawing happens only once the views exist.
 * Whichever of setVideo and onCreateView comes second therefore does the drawing. Because the
 * instance is retained, mVideo survives recreation and each new view is filled again from
 * onCreateView. Tapping the sponsor or about-app row opens its detail activity.
 */
package com.valtelor.ltapp.view.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.valtelor.ltapp.R;
import com.valtelor.ltapp.model.Event;
import com.valtelor.ltapp.model.EventsList;
import com.valtelor.ltapp.model.Item;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.activity.ApplicationDetailActivity;
import com.valtelor.ltapp.view.activity.SponsorDetailActivity;

import java.util.List;

public class VideoDescriptionFragment extends SherlockFragment {
	
	private TextView mDescriptionTextView = null;
	private TextView mEventInfoTextView = null;
	private TextView mVideoInfoTextView = null;
	private TextView mSponsorBottomTextView = null;
	private TextView mSponsorTopTextView = null;
	private RelativeLayout mAboutAppLayout = null;
	private RelativeLayout mSponsorLayout = null;
	
	/**
	 * Null until setVideo is called. While it is null, setContent draws nothing and the views keep
	 * their layout defaults.
	 */
	private Item mVideo;
	
	private View.OnClickListener onSponsorClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent sponsorDetailIntent = new Intent(getActivity(), SponsorDetailActivity.class);
			startActivity(sponsorDetailIntent);
		}
		
	};
	
	private View.OnClickListener onAboutApplicationClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent applicationDetailIntent = new Intent(getActivity(), ApplicationDetailActivity.class);
			startActivity(applicationDetailIntent);
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps mVideo across activity recreation, so onCreateView can redraw without another
		// setVideo call.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_video_description, container, false);
		assert view != null;
		
		mDescriptionTextView = (TextView) view.findViewById(R.id.fragment_video_description_text_description);
		mEventInfoTextView = (TextView) view.findViewById(R.id.fragment_video_description_text_event_info);
		mVideoInfoTextView = (TextView) view.findViewById(R.id.fragment_video_description_text_video_info);
		mSponsorBottomTextView = (TextView) view.findViewById(R.id.fragment_video_description_text_sponsor_bottom);
		mSponsorTopTextView = (TextView) view.findViewById(R.id.fragment_video_description_text_sponsor_top);
		mAboutAppLayout = (RelativeLayout) view.findViewById(R.id.fragment_video_description_layout_about_app);
		mAboutAppLayout.setOnClickListener(onAboutApplicationClickListener);
		mSponsorLayout = (RelativeLayout) view.findViewById(R.id.fragment_video_description_layout_sponsor);
		mSponsorLayout.setOnClickListener(onSponsorClickListener);
		
		Typeface titleTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
		mSponsorTopTextView.setTypeface(titleTypeface);
		
		Typeface textTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
		mSponsorBottomTextView.setTypeface(textTypeface);
		
		// Draws here in case setVideo ran before the views existed.
		setContent();
		
		return view;
	}
	
	// Video details, event details and description
	private void setContent() {
		// Both checks are needed because setVideo may precede onCreateView. mDescriptionTextView
		// stands for all the views, since they are assigned together.
		if (mVideo != null && mDescriptionTextView != null) {
			int diskNumber = mVideo.getDiskNumber();
			int programNumber = mVideo.getProgramNumber();
			int runningTime = mVideo.getRunningTime();
			
			String eventsString = "";
			String locationsString = "";
			
			// getEventsList is used without a check, so an Item must carry a non-null EventsList.
			EventsList eventsList = mVideo.getEventsList();
			List<Event> events = eventsList.getEvents();
			if (events != null && events.size() > 0) {
				// Joins the names with " - " and no leading separator, e.g. events A and B give "A
				// - B". Locations are joined the same way below.
				for (int position = 0; position < events.size(); position++) {
					String eventName = events.get(position).getName();
					
					if (position > 0) {
						eventsString += " - ";
					}
					eventsString += eventName;
				}
			}
			
			List<String> locations = mVideo.getLocationsList();
			if (locations != null && locations.size() > 0) {
				for (int position = 0; position < locations.size(); position++) {
					String location = locations.get(position);
					
					if (position > 0) {
						locationsString += " - ";
					}
					locationsString += location;
				}
			}
			
			// -1 marks a missing value, and the row is hidden only when all three are missing.
			// Each present part ends with a space. Disk and program are each preceded by the
			// bullet and their hint string.
			if (diskNumber == -1 && programNumber == -1 && runningTime == -1) {
				mVideoInfoTextView.setVisibility(View.GONE);
			} else {
				
				String bullet = "&#8226";
				String videoInfo = "";
				
				if (runningTime != -1) {
					// A running time of 3725 adds "62:05 ".
					videoInfo += getDurationString(runningTime) + " ";
				}
				
				if (diskNumber != -1) {
					videoInfo += Html.fromHtml(bullet) + " " + getString(R.string.text_disk_number_hint) + " ";
					videoInfo += String.valueOf(diskNumber) + " ";
				}
				
				if (programNumber != -1) {
					videoInfo += Html.fromHtml(bullet) + " " + getString(R.string.text_program_number_hint) + " ";
					videoInfo += String.valueOf(programNumber) + " ";
				}
				
				mVideoInfoTextView.setText(videoInfo);
				mVideoInfoTextView.setVisibility(View.VISIBLE);
				
			}
			
			// Events come first, and locations follow after a bullet only when both exist.
			// Otherwise whichever one is present is shown alone.
			if (TextUtils.isEmpty(eventsString) && TextUtils.isEmpty(locationsString)) {
				mEventInfoTextView.setVisibility(View.GONE);
			} else {
				
				String bullet = "&#8226";
				String eventInfo = eventsString;
				
				if (TextUtils.isEmpty(eventInfo)) {
					eventInfo = locationsString;
				} else {
					if (!TextUtils.isEmpty(locationsString)) {
						eventInfo += " " + Html.fromHtml(bullet) + " " + locationsString;
					}
				}
				
				mEventInfoTextView.setText(eventInfo);
				mEventInfoTextView.setVisibility(View.VISIBLE);
				
			}
			
			// The description is parsed as HTML and hidden only when it is null.
			if (mVideo.getDescription() != null) {
				mDescriptionTextView.setVisibility(View.VISIBLE);
				mDescriptionTextView.setText(Html.fromHtml(mVideo.getDescription()));
			} else {
				mDescriptionTextView.setVisibility(View.GONE);
			}
			
			String sponsorTextBottom = SharedPreferencesManager.getSponsorTextBottom(getActivity());
			String sponsorTextTop = SharedPreferencesManager.getSponsorTextTop(getActivity());
			
			// The whole sponsor layout is hidden only when both lines are null. Otherwise each
			// null line is hidden on its own.
			if (sponsorTextBottom == null && sponsorTextTop == null) {
				mSponsorLayout.setVisibility(View.GONE);
			} else {
				mSponsorLayout.setVisibility(View.VISIBLE);
				
				if (sponsorTextBottom != null) {
					mSponsorBottomTextView.setText(Html.fromHtml(sponsorTextBottom));
				} else {
					mSponsorBottomTextView.setVisibility(View.GONE);
				}
				
				if (sponsorTextTop != null) {
					mSponsorTopTextView.setText(Html.fromHtml(sponsorTextTop));
				} else {
					mSponsorTopTextView.setVisibility(View.GONE);
				}
			}
			
			// Only whether the stored image exists decides if the about-app row appears; its value
			// is not used here.
			String aboutApplicationImage = SharedPreferencesManager.getAboutApplicationImage(getActivity());
			if (aboutApplicationImage != null) {
				mAboutAppLayout.setVisibility(View.VISIBLE);
			} else {
				mAboutAppLayout.setVisibility(View.GONE);
			}
			
		}
	}
	
	// format a duration in seconds as minutes:seconds (m:ss)
	private String getDurationString(int seconds) {
	     
	    // Hours count as minutes. 3725 s gives minutes = 62 and seconds = 5, printed as "62:05".
	    int minutes = seconds / 60;
	    seconds = seconds % 60;
	     
	    return minutes + ":" + twoDigitString(seconds);
	}
	
	// returns a string of 2 digit format
	private String twoDigitString(int number) {
		
		// The zero branch gives the same "00" that the next check would give.
		if (number == 0) {
			return "00";
		}
		
		// Values 1 to 9 get a leading zero, e.g. 5 gives "05". Callers pass seconds % 60, so for
		// non-negative durations the input stays within 0 to 59.
		if (number / 10 == 0) {
			return "0" + number;
		}
	      
		return String.valueOf(number);
	}
	
	/**
	 * Stores the item and redraws immediately once the views exist.
	 */
	public void setVideo(Item video) {
		// Call on the UI thread, since setContent updates views directly.
		mVideo = video;
		setContent();
	}
	
}
