/*
 * Builds one full-screen ViewPager page per Item, choosing the layout by the item's type and
 * wiring taps to open the matching screen. Items build up through setItems and are emptied by
 * clearAdapter, and both call notifyDataSetChanged so the pager reads getCount again.
 * instantiateItem inflates the page and attaches click handlers that capture the item. It then
 * loads the background image through the application's shared image loader and fills in the title
 * and subtitle before adding the view to the container. destroyItem removes that same view, and
 * isViewFromObject matches pages by identity because the view itself is the page key.
 */
package com.valtelor.ltapp.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtelor.ltapp.R;
import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.model.Item;
import com.valtelor.ltapp.view.activity.NewsArticleDetailActivity;
import com.valtelor.ltapp.view.activity.VideoDetailActivity;
import com.valtelor.ltapp.view.activity.VideoPlayerActivity;
import com.valtelor.ltapp.view.activity.VideosListActivity;
import com.valtelor.ltapp.view.fragment.VideosListFragment;
import com.novoda.imageloader.core.model.ImageTag;
import com.novoda.imageloader.core.model.ImageTagFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * This {@link PagerAdapter} is used to show the home screen items
 */
public class HomePagerAdapter extends PagerAdapter {

	/**
	 * Items in page order: the item at index n is shown on page n.
	 */
	private List<Item> mItems = null;

	/**
	 * Produces image tags that show the large placeholder while an image loads and also when
	 * loading fails.
	 */
	private ImageTagFactory mImageTagFactory = null;
	private Context mContext = null;
	
	public HomePagerAdapter(Context c) {
		
		mContext = c;
		mItems = new ArrayList<Item>();
		
		mImageTagFactory = ImageTagFactory.newInstance(c, R.drawable.bg_placeholder_large);
		mImageTagFactory.setErrorImageId(R.drawable.bg_placeholder_large);
	}
	
	/**
	 * Appends rather than replaces, so passing the same list twice shows every item twice; call
	 * clearAdapter first to replace the contents.
	 */
	public void setItems(List<Item> items) {
		mItems.addAll(items);
		notifyDataSetChanged();
	}
	
	/**
	 * Leaves the adapter with an empty list, so getCount returns 0 once the pager refreshes.
	 */
	public void clearAdapter() {
		mItems.clear();
		mItems = new ArrayList<Item>();
		notifyDataSetChanged();
	}

	/**
	 * Reads mItems at position, so position must be in the range 0 to getCount() - 1; an item's
	 * type and permission must not be null because equals is called on them.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		LayoutInflater inflater =  LayoutInflater.from(mContext);
		final Item item = mItems.get(position);
		View view = null;
		ImageView imageBackground = null;
		
		if (item.getType().equals("video")) {
        	
        	view = inflater.inflate(R.layout.layout_home_pager_video, null);
        	
    		assert (view != null);
			RelativeLayout containerVideo = (RelativeLayout) view.findViewById(R.id.home_pager_layout_play_video);
    		RelativeLayout containerNews = (RelativeLayout) view.findViewById(R.id.home_pager_layout_details);
    		
            imageBackground = (ImageView) view.findViewById(R.id.home_pager_image_background);
            ImageView imageDot = (ImageView) view.findViewById(R.id.home_pager_image_dot);
            
            // "view" shows the allowed icon and "preview" or "ppv" shows the denied icon; any
            // other value leaves the dot image defined in the layout.
            if (item.getPermission().equals("view")) {
            	imageDot.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_permission_allowed));
            } else if ((item.getPermission().equals("preview")) || (item.getPermission().equals("ppv"))) {
            	imageDot.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_permission_denied));
            } 
   
			assert (containerVideo != null);
    		containerVideo.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				
            		// If either the high or the low video URL is present, the player opens
            		// directly with all media and ad fields; an item with only a low URL still
            		// goes to the player. With neither URL, the detail screen opens by id instead.
            		if ((item.getUrlVideoHigh() != null) || (item.getUrlVideoLow() != null)) {
        		
	        			Intent intentVideoPlayer = new Intent(mContext, VideoPlayerActivity.class);
	        			
	            		intentVideoPlayer.putExtra("video_clip_type", item.getClipType());
	            		intentVideoPlayer.putExtra("video_id", item.getId());  
	            		intentVideoPlayer.putExtra("video_title", item.getTitle());
	            		intentVideoPlayer.putExtra("url_video_high", item.getUrlVideoHigh());
	            		intentVideoPlayer.putExtra("url_video_low", item.getUrlVideoLow());
	            		intentVideoPlayer.putExtra("url_audio_high", item.getUrlAudioHigh());
	            		intentVideoPlayer.putExtra("url_audio_low", item.getUrlAudioLow());
	            		intentVideoPlayer.putExtra("ad_id", item.getAdId());
	            		intentVideoPlayer.putExtra("url_ad", item.getUrlAd());
	            		intentVideoPlayer.putExtra("ad_before", item.isAdBefore());
	            		intentVideoPlayer.putExtra("permission", item.getPermission());
	            		
	            		mContext.startActivity(intentVideoPlayer);
        		
            		} else {    
            		    			
	    				Intent intentVideoDetail = new Intent(mContext, VideoDetailActivity.class);
	        			
	            		// The restricted-dialog flag is added only for "ppv" and "preview"; for
	            		// "view" the extra is absent.
	            		if ((item.getPermission().equals("ppv")) || 
	            			(item.getPermission().equals("preview"))) {
	            			intentVideoDetail.putExtra("show_restricted_dialog", true);
	            		}
	            		
	            		intentVideoDetail.putExtra("video_id", item.getId());  
	    				
	        			mContext.startActivity(intentVideoDetail);
            		}
    			}
    		});
    		
    		// The details area always opens the detail screen by id, whatever the URLs or
    		// permission.
    		containerNews.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				
    				Intent intentVideoDetail = new Intent(mContext, VideoDetailActivity.class);    			
            		intentVideoDetail.putExtra("video_id", item.getId());  
    				
        			mContext.startActivity(intentVideoDetail);
    			}
    		});

        } else if (item.getType().equals("article")) {
        	
        	// Articles and playlists share the news layout and differ only in the screen their tap
        	// opens.
        	view = inflater.inflate(R.layout.layout_home_pager_news, null);
        	
    		assert (view != null);
    		imageBackground = (ImageView) view.findViewById(R.id.home_pager_image_background);
    		
    		imageBackground.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					Intent intentNewsArticleDetail = new Intent(mContext, NewsArticleDetailActivity.class);  
					intentNewsArticleDetail.putExtra("article_id", item.getId());
	                mContext.startActivity(intentNewsArticleDetail);
				}
			});
    		
        } else if (item.getType().equals("playlist")) {
        	
        	view = inflater.inflate(R.layout.layout_home_pager_news, null);
        	
    		assert (view != null);
    		imageBackground = (ImageView) view.findViewById(R.id.home_pager_image_background);
    		
    		imageBackground.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					Intent intentVideosList = new Intent(mContext, VideosListActivity.class);
					// The fragment type travels with the id so the list screen knows to load that
					// playlist.
					intentVideosList.putExtra("fragment_type", VideosListFragment.FRAGMENT_TYPE_PLAYLIST);
					intentVideosList.putExtra("playlist_id", item.getId());
	                mContext.startActivity(intentVideosList);
				}
			});
    		
        } 
        
		// Both layouts use the same title and subtitle ids, so one lookup serves every type.
		assert (view != null);
        TextView title = (TextView) view.findViewById(R.id.home_pager_text_title);
        TextView subtitle = (TextView) view.findViewById(R.id.home_pager_text_subtitle);	
        
        //Load Bitmap
		ImageTag tag = mImageTagFactory.build(item.getImageUrl(), mContext);
		// The loader reads the tag from the view to know which URL to fetch into it.
		imageBackground.setTag(tag);	
		TorahApplication.getImageLoader(mContext).load(imageBackground);	
		
		//Load Info text
		title.setText(item.getTitle());
		subtitle.setText(item.getSubtitle());
		
		// The view is added before it is returned because the returned object is the page key that
		// destroyItem and isViewFromObject receive.
		container.addView(view);
		return view;
	}


	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// object is the view that instantiateItem returned for this page.
		container.removeView((View) object);
	}


	@Override
	public int getCount() {
		return mItems.size();
	}


	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
