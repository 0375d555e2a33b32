package com.valtelor.ltapp.view.widget;

import android.widget.TextView;

/**
 * Holds the views of a one-row list item, kept as the row's tag so getView does not look them up
 * again. count is only set by the rows that show a number of videos.
 */
public class OneRowListItemViewHolder {
	public TextView title;
	public TextView count;
}
