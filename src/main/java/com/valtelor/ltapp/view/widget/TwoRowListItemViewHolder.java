package com.valtelor.ltapp.view.widget;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of a two-row list item with a thumbnail, kept as the row's tag so getView does
 * not look them up again.
 */
public class TwoRowListItemViewHolder {
	public TextView title;
	public TextView subtitle;
	public ImageView thumbnail;
}
