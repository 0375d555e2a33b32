/*
 * Supplies the two tabs of the video screen, description and related videos. TITLES_MAP gives each
 * position's title resource and, through its size, the tab count, while getItem builds a new
 * fragment for that position.
 */
package com.valtelor.ltapp.view.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.actionbarsherlock.app.SherlockFragment;
import com.valtelor.ltapp.R;
import com.valtelor.ltapp.view.fragment.VideoDescriptionFragment;
import com.valtelor.ltapp.view.fragment.VideoRelatedFragment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This {@link PagerAdapter} is used to show the video description and related videos pages 
 */
public class VideoPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Keys 0 and 1 must match the cases in getItem.
	 */
	public static final Map<Integer, Integer> TITLES_MAP;
    static {
        Map<Integer, Integer> titlesMap = new HashMap<Integer, Integer>();
        
        titlesMap.put(0, R.string.title_fragment_video_description);
        titlesMap.put(1, R.string.title_fragment_video_related);

        TITLES_MAP = Collections.unmodifiableMap(titlesMap);
    }
    
    private Context mContext = null;

    public VideoPagerAdapter(Context c, FragmentManager fm) {
		super(fm);
		mContext = c;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Uses toUpperCase with no arguments, so the conversion follows the device's default
		// locale.
		return mContext.getString(TITLES_MAP.get(position)).toUpperCase();
	}

	@Override
	public int getCount() {
		return TITLES_MAP.size();
	}

	@Override
	public Fragment getItem(int position) {
		
		SherlockFragment fragment = null;
		
		switch (position) {
			case 0:
				fragment = new VideoDescriptionFragment();
				break;
				
			case 1:
				fragment = new VideoRelatedFragment();
				break;
		}	
		
		return fragment;
	}
}
