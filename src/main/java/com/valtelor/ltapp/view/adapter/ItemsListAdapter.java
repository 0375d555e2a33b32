/*
 * Fills list rows from Items with a title, a subtitle, a thumbnail and, for videos, a permission
 * dot. setAdapterList replaces the contents. getView reuses rows through a holder cached in the
 * view tag and then sets the subtitle according to the item type. For videos, the adapter type
 * decides whether the subtitle is the item's own subtitle (home screen) or a line built from the
 * date preference and the clip type. getAdapterList hands the current items back wrapped in an
 * ItemsList.
 */
package com.valtelor.ltapp.view.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtelor.ltapp.R;
import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.model.Item;
import com.valtelor.ltapp.model.ItemsList;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.widget.TwoRowListItemViewHolder;
import com.novoda.imageloader.core.model.ImageTag;
import com.novoda.imageloader.core.model.ImageTagFactory;

import java.util.ArrayList;
import java.util.List;

public class ItemsListAdapter extends BaseAdapter {

	/**
	 * With this type, video rows show the item's subtitle; the default of 0 builds the date and
	 * clip-type line instead.
	 */
	public final static int 
		ADAPTER_TYPE_HOMESCREEN = 1;
	
	/**
	 * setAdapterType does not call notifyDataSetChanged, so a change only affects rows drawn after
	 * it.
	 */
	private int mAdapterType = 0;
	private Context mContext = null;

	private ArrayList<Item> mItems = null;
	private ImageTagFactory mImageTagFactory = null;
	private LayoutInflater mInflater = null;
	
	/**
	 * Loaded once in the constructor and applied only when a row is first inflated.
	 */
	private Typeface mTitleTypeface = null;
	private Typeface mSubtitleTypeface = null;
	
	public ItemsListAdapter(Context c) {
		
		mContext = c;
		mInflater = LayoutInflater.from(c);
		mItems = new ArrayList<Item>();
		mImageTagFactory = ImageTagFactory.newInstance(c, R.drawable.bg_placeholder_small);
		mImageTagFactory.setErrorImageId(R.drawable.bg_placeholder_small);
		
		//UI
		mTitleTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Medium.ttf");
		mSubtitleTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Regular.ttf");		
	}
	
	/**
	 * Copies the elements into the adapter's own list, so adding to or removing from the caller's
	 * list later does not change the rows.
	 */
	public void setAdapterList(List<Item> items) {
		mItems.clear();
		mItems.addAll(items);
		notifyDataSetChanged();
	}
	
	public void setAdapterType(int type) {
		mAdapterType = type;	
	}
	
	public ItemsList getAdapterList() {
		ItemsList list = new ItemsList();
		list.setItems(mItems);
		return list;
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}
	
	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * The item's id serves as the row id.
	 */
	@Override
	public long getItemId(int position) {
		return mItems.get(position).getId();
	}
	
	/**
	 * Linear scan that returns the first item whose id matches, or null when no item matches.
	 */
	public Object getItemById(long id) {

		Item item = null;
		
		for(Item i : mItems) {
			if (i.getId() == id) {
				item = i;
				break;
			}
		}
		
		return item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		TwoRowListItemViewHolder viewHolder;
		
		// Child views are looked up and given typefaces only for a new row; a recycled row reuses
		// the holder stored in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.layout_listview_row, null);
			
			viewHolder = new TwoRowListItemViewHolder();
			
			assert(convertView != null);
			viewHolder.title = (TextView) convertView.findViewById(R.id.listview_row_text_title);
			viewHolder.title.setTypeface(mTitleTypeface);
			viewHolder.subtitle = (TextView) convertView.findViewById(R.id.listview_row_text_subtitle);
			viewHolder.subtitle.setTypeface(mSubtitleTypeface);
			viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.listview_row_image_thumbnail);
			
			convertView.setTag(viewHolder);
			
		} else {
			
			viewHolder = (TwoRowListItemViewHolder) convertView.getTag();
		}
		
		// The dot is not kept in the holder, so it is looked up on every call.
		ImageView imageDot = (ImageView) convertView.findViewById(R.id.listview_row_image_dot);
		
		Item item = mItems.get(position);
		
		viewHolder.title.setText(item.getTitle());
		viewHolder.subtitle.setText(item.getSubtitle());
		
	    // The date preference is read again for each row drawn, so a changed setting shows on the
	    // next redraw.
	    boolean isDateTypeHebrew = SharedPreferencesManager.getDateType(mContext);
		
		//type = video
		if (item.getType().equals("video")) {	
			
			// With both values present the line reads "<date> - <clip type>", and without a clip
			// type it ends in " - ". If the Hebrew preference is on but the Hebrew date is null,
			// no civil date is used, so only the clip type appears.
			String category = "";
			if (mAdapterType == ItemsListAdapter.ADAPTER_TYPE_HOMESCREEN) {
				category = item.getSubtitle();
			} else {
				if ((isDateTypeHebrew) && (item.getDateHebrew() != null)) {	
					category += item.getDateHebrew() + " - ";
				
				} else if ((!isDateTypeHebrew) && (item.getDateCivil() != null)) {
					// The civil date is passed through convertISODate before display.
					category += TorahApplication.convertISODate(mContext, item.getDateCivil()) + " - ";
				} 
				if (item.getClipType() != null) {
					category += item.getClipType();
				}	
			}
			
			viewHolder.subtitle.setText(category);
			imageDot.setVisibility(View.VISIBLE);
			
            if (item.getPermission().equals("view")) {
            	imageDot.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_permission_allowed));
            } else if ((item.getPermission().equals("preview")) || (item.getPermission().equals("ppv"))) {
            	imageDot.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_permission_denied));
            } 
			
		//type = playlist 
		} else if (item.getType().equals("playlist")) {
			
			viewHolder.subtitle.setText(item.getSubtitle());
			// The dot is hidden explicitly because a recycled video row may have left it visible.
			imageDot.setVisibility(View.GONE);
			
		//type = article
		} else if (item.getType().equals("article")) {

			viewHolder.title.setText(item.getTitle());
			viewHolder.subtitle.setText(item.getSubtitle());
			imageDot.setVisibility(View.GONE);
		}
		
		// Thumbnails use the small placeholder for both the loading state and the error state.
		ImageTag tag = mImageTagFactory.build(item.getImageUrl(), mContext);
		viewHolder.thumbnail.setTag(tag);
		TorahApplication.getImageLoader(mContext).load(viewHolder.thumbnail);

		return convertView;
	}
}
