/*
 * Supplies the four tabs of the main screen. TITLES_MAP maps each position to a title resource,
 * and its size gives the tab count. getItem creates a new fragment for a position and registers
 * the MainActivity as that fragment's content-changed listener. The constructor takes a
 * MainActivity because the same object serves as both the listener and the Context for resources.
 */
package com.valtelor.ltapp.view.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.actionbarsherlock.app.SherlockFragment;
import com.valtelor.ltapp.R;
import com.valtelor.ltapp.view.activity.MainActivity;
import com.valtelor.ltapp.view.fragment.AllVideosFragment;
import com.valtelor.ltapp.view.fragment.CategoriesListFragment;
import com.valtelor.ltapp.view.fragment.HomescreensListFragment;
import com.valtelor.ltapp.view.fragment.NewsListFragment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This {@link PagerAdapter} is used to manage data of MainActivity ViewPager 
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Keys 0 to 3 must match the cases in getItem; adding a tab means changing both.
	 */
	public static final Map<Integer, Integer> TITLES_MAP;
    static {
        Map<Integer, Integer> titlesMap = new HashMap<Integer, Integer>();
        
        titlesMap.put(0, R.string.title_fragment_home);
        titlesMap.put(1, R.string.title_fragment_all_videos);
        titlesMap.put(2, R.string.title_fragment_inspire);
        titlesMap.put(3, R.string.title_fragment_news);

        TITLES_MAP = Collections.unmodifiableMap(titlesMap);
    }
    
    private MainActivity mainActivity = null;
    private Context mContext = null;
    
	public MainPagerAdapter(MainActivity activity, FragmentManager fm) {
		super(fm);
		mainActivity = activity;
		mContext = activity;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// A position missing from the map makes get return null, and unboxing that null to an int
		// throws NullPointerException.
		return mContext.getResources().getText(TITLES_MAP.get(position));
	}

	@Override
	public int getCount() {
		return TITLES_MAP.size();
	}

	@Override
	public Fragment getItem(int position) {
		
		SherlockFragment fragment = null;
		
		// Each call builds a fresh fragment and links it to mainActivity; positions 0 to 3 map to
		// home, all videos, categories and news.
		switch (position) {
			case 0:
				fragment = new HomescreensListFragment();
				((HomescreensListFragment)fragment).setOnFragmentContentChangedListener(mainActivity);
				break;
				
			case 1:
				fragment = new AllVideosFragment();
				((AllVideosFragment)fragment).setOnFragmentContentChangedListener(mainActivity);
				break;
				
			case 2:
				fragment = new CategoriesListFragment();
				((CategoriesListFragment)fragment).setOnFragmentContentChangedListener(mainActivity);
				break;
				
			case 3:
				fragment = new NewsListFragment();
				((NewsListFragment)fragment).setOnFragmentContentChangedListener(mainActivity);
				break;
		}	
		
		return fragment;
	}
}
