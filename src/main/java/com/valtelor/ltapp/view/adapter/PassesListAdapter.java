/*
 * Shows each Pass as a row with its name and price. Rows are reused through a PassView holder kept
 * in the view tag. setAdapterList keeps the caller's list itself rather than a copy.
 */
package com.valtelor.ltapp.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtelor.ltapp.R;
import com.valtelor.ltapp.model.Pass;

import java.util.ArrayList;
import java.util.List;

/**
 * This {@link BaseAdapter} is used to display the list of passes to be bought.
 */
public class PassesListAdapter extends BaseAdapter {
	
	private List<Pass> mList = null;
	private LayoutInflater mInflater = null;
	
	public PassesListAdapter(Context c) {
		mInflater = LayoutInflater.from(c);
		mList = new ArrayList<Pass>();
	}
	
	/**
	 * Stores the reference, so the caller's later edits appear on the next redraw; a null list
	 * makes getCount throw.
	 */
	public void setAdapterList(List<Pass> list){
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
		// The position is the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		PassView passView;
		
		// Inflation and view lookups happen only for new rows; recycled rows take their holder
		// from the tag.
		if (convertView == null) {
			
			passView = new PassView();
			convertView = mInflater.inflate(R.layout.layout_listview_row_dialog_iab, null);
			
			assert (convertView != null);
			passView.name = (TextView) convertView.findViewById(R.id.listview_row_dialog_text_name);
			passView.price = (TextView) convertView.findViewById(R.id.listview_row_dialog_text_price);
			
			convertView.setTag(passView);
			
		} else {
			
			passView = (PassView) convertView.getTag();
		}
		
		
		Pass pass = mList.get(position);
		
		passView.name.setText(pass.getName());
		passView.price.setText(pass.getPrice());
		
		
		return convertView;
	}
	
	
	/**
	 * This class is used , along parent {@link PassesListAdapter}, to display list of Passes to Buy 
	 */
	public class PassView {
		/**
		 * Cached row views, filled once at inflation.
		 */
		public TextView name;
		public TextView price;
	}
}
