/*
 * Lists the available subtitles, one row per Subtitle showing its language. Rows are reused
 * through a SubtitleView holder stored in the view tag. setAdapterList swaps in the caller's list
 * by reference and refreshes the list.
 */
package com.valtelor.ltapp.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtelor.ltapp.R;
import com.valtelor.ltapp.model.Subtitle;

import java.util.ArrayList;
import java.util.List;

/**
 * This {@link BaseAdapter} is used to display the list of available subtitles to use 
 */
public class SubtitlesListAdapter extends BaseAdapter {

	private List<Subtitle> mList = null;
	
	private LayoutInflater mInflater = null;
	
	public SubtitlesListAdapter(Context c) {
		
		mInflater = LayoutInflater.from(c);
		mList = new ArrayList<Subtitle>();
	}
	
	/**
	 * Keeps the caller's list rather than a copy; a null list would make getCount throw.
	 */
	public void setAdapterList(List<Subtitle> list) {
		
		mList = list;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		SubtitleView subtitleView;
		
		// Only new rows are inflated and looked up; recycled rows take their holder from the tag.
		if (convertView == null) {
			
			subtitleView = new SubtitleView();
			convertView = mInflater.inflate(R.layout.layout_listview_row_subtitle, null);
			
			assert (convertView != null);
			subtitleView.language = (TextView) convertView.findViewById(R.id.listview_row_subtitle_text_language);
			
			convertView.setTag(subtitleView);
			
		} else {
			
			subtitleView = (SubtitleView) convertView.getTag();
		}
		
		
		Subtitle item = mList.get(position);
		
		subtitleView.language.setText(item.getLanguage());
		
		return convertView;
	}
	
	
	/**
	 * This class is used , along parent {@link SubtitlesListAdapter}, to display list of Subtitles 
	 */
	public class SubtitleView {
		/**
		 * Cached language text view for one row.
		 */
		public TextView language;
	}
}
