/*
 * Shows one video item's poster image, title, permission dot, audio button and date subtitle, and
 * starts playback when the poster or audio button is tapped. setVideo stores the item and fills
 * the views, but filling waits until onCreateView has bound them, so the item can arrive before or
 * after the view exists. Both click listeners either open VideoPlayerActivity with the item's URLs
 * and ad data as extras, or ask the hosting VideoDetailActivity to show a dialog. onResume
 * rebuilds the date line so a changed date-type preference shows on return.
 */
package com.valtelor.ltapp.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.valtelor.ltapp.R;
import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.model.Date;
import com.valtelor.ltapp.model.DatesList;
import com.valtelor.ltapp.model.Item;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.activity.VideoDetailActivity;
import com.valtelor.ltapp.view.activity.VideoPlayerActivity;
import com.novoda.imageloader.core.model.ImageTag;
import com.novoda.imageloader.core.model.ImageTagFactory;

import java.util.List;

public class VideoDetailFragment extends SherlockFragment
{
	private ImageView mAudioImageButton = null;
	private ImageView mDotImageView = null;
	private ImageView mImageView = null;
	private Item mVideo = null;
	private TextView mSubtitleView = null;
	private TextView mTitleView = null;

	/**
	 * With neither video URL present, a "ppv" or "preview" permission shows the restricted-content
	 * dialog and any other permission the unavailable one; otherwise the player starts with the
	 * item's data. The cast means this fragment must be hosted by VideoDetailActivity.
	 */
	private OnClickListener onPosterClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (mVideo.getUrlVideoHigh() == null && mVideo.getUrlVideoLow() == null)
			{
				if (mVideo.getPermission().equals("ppv") || mVideo.getPermission().equals("preview"))
					((VideoDetailActivity) getActivity()).showRestrictedContentDialog();
				else
					((VideoDetailActivity) getActivity()).showUnavailableContentDialog();
			}
			else
			{
				Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
				intent.putExtra("ad_before", mVideo.isAdBefore());
				intent.putExtra("ad_id", mVideo.getAdId());
				intent.putExtra("permission", mVideo.getPermission());
				intent.putExtra("url_ad", mVideo.getUrlAd());
				intent.putExtra("url_audio_high", mVideo.getUrlAudioHigh());
				intent.putExtra("url_audio_low", mVideo.getUrlAudioLow());
				intent.putExtra("url_video_high", mVideo.getUrlVideoHigh());
				intent.putExtra("url_video_low", mVideo.getUrlVideoLow());
				intent.putExtra("video_clip_type", mVideo.getClipType());
				intent.putExtra("video_id", mVideo.getId());
				intent.putExtra("video_title", mVideo.getTitle());
				startActivity(intent);
			}
		}
	};

	/**
	 * Same decision as the poster listener but keyed on the audio URLs, and the extra
	 * "start_audio" flag asks the player to begin with audio.
	 */
	private OnClickListener onAudioButtonClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (mVideo.getUrlAudioHigh() == null && mVideo.getUrlAudioLow() == null)
			{
				if (mVideo.getPermission().equals("ppv") || mVideo.getPermission().equals("preview"))
					((VideoDetailActivity) getActivity()).showRestrictedContentDialog();
				else
					((VideoDetailActivity) getActivity()).showUnavailableContentDialog();
			}
			else
			{
				Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
				intent.putExtra("ad_before", mVideo.isAdBefore());
				intent.putExtra("ad_id", mVideo.getAdId());
				intent.putExtra("permission", mVideo.getPermission());
				intent.putExtra("start_audio", true);
				intent.putExtra("url_ad", mVideo.getUrlAd());
				intent.putExtra("url_audio_high", mVideo.getUrlAudioHigh());
				intent.putExtra("url_audio_low", mVideo.getUrlAudioLow());
				intent.putExtra("url_video_high", mVideo.getUrlVideoHigh());
				intent.putExtra("url_video_low", mVideo.getUrlVideoLow());
				intent.putExtra("video_clip_type", mVideo.getClipType());
				intent.putExtra("video_id", mVideo.getId());
				intent.putExtra("video_title", mVideo.getTitle());
				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mVideo across configuration changes, so the recreated view
		// is refilled from onCreateView without a new setVideo call.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_video_detail, container, false);
		assert view != null;

		mImageView = (ImageView) view.findViewById(R.id.fragment_video_image);
		mTitleView = (TextView) view.findViewById(R.id.fragment_video_text_title);
		mSubtitleView = (TextView) view.findViewById(R.id.fragment_video_text_date);
		mDotImageView = (ImageView) view.findViewById(R.id.fragment_video_image_dot);

		RelativeLayout layoutPlay = (RelativeLayout) view.findViewById(R.id.fragment_video_layout_play_video);
		layoutPlay.setOnClickListener(onPosterClickListener);

		mAudioImageButton = (ImageView) view.findViewById(R.id.fragment_video_image_play_audio);
		mAudioImageButton.setOnClickListener(onAudioButtonClickListener);

		// Covers the case where setVideo ran before the view existed and only stored the item.
		setContentView();

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The date-type preference is read again on each resume, so the subtitle follows any
		// change made elsewhere.
		setDate();
	}

	private void setContentView()
	{
		// A non-null mImageView means onCreateView has run; before that, setVideo only records the
		// item.
		if (mVideo != null && mImageView != null)
		{
			// The placeholder shows while the image loads and again if loading fails; the tag
			// carries the URL the loader reads from the view.
			ImageTagFactory imageTagFactory = ImageTagFactory.newInstance(getActivity(), R.drawable.bg_placeholder_large);
			imageTagFactory.setErrorImageId(R.drawable.bg_placeholder_large);
			ImageTag imageTag = imageTagFactory.build(mVideo.getImageUrl(), getActivity());
			mImageView.setTag(imageTag);
			TorahApplication.getImageLoader(getActivity()).load(mImageView);
			
			mTitleView.setText(mVideo.getTitle());
			
			String permission = mVideo.getPermission();
			// "view" gets the allowed icon and "preview" or "ppv" the denied one; any other value
			// leaves the dot's drawable unchanged.
			if (permission.equals("view"))
				mDotImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_permission_allowed));
			else if (permission.equals("preview") || permission.equals("ppv"))
				mDotImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_permission_denied));

			// The button shows only when the video has an audio URL.
			if (mVideo.getUrlAudioHigh() == null && mVideo.getUrlAudioLow() == null)
				mAudioImageButton.setVisibility(View.GONE);
			else
				mAudioImageButton.setVisibility(View.VISIBLE);
			
			setDate();
		}
	}
	
	private void setDate()
	{
		if (mVideo != null)
		{
			// True selects Hebrew dates and false civil dates for the subtitle.
			boolean mode = SharedPreferencesManager.getDateType(getActivity());
			DatesList datesList = mVideo.getDatesList();
			List<Date> dates = datesList.getDates();
			String dateCivil = "";
			String dateHebrew = "";
			int joined = 0;
			for (int i = 0; i < dates.size(); i++)
			{
				String civil = dates.get(i).getDateCivil();
				String hebrew = dates.get(i).getDateHebrew();
				// Only dates that have a value for the selected mode are joined; both strings are
				// built side by side and only the one matching the mode is displayed. Example:
				// civil mode with dates "A" and "B" gives "conv(A) - conv(B)".
				if ((mode && hebrew != null) || ( ! mode && civil != null))
				{
					// The post-increment puts the separator before every accepted date except the
					// first.
					if (joined++ > 0)
					{
						dateCivil += " - ";
						dateHebrew += " - ";
					}
					dateCivil += TorahApplication.convertISODate(getActivity(), civil);
					dateHebrew += hebrew;
				}
			}
			
			if (mode)
				mSubtitleView.setText(dateHebrew);
			else
				mSubtitleView.setText(dateCivil);
		}
	}
	
	/**
	 * Can be called before or after the view exists; setContentView decides whether the views can
	 * be filled now.
	 */
	public void setVideo(Item video)
	{
		mVideo = video;
		setContentView();
	}	
}
