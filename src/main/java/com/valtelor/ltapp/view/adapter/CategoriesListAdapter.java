package com.valtelor.ltapp.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtelor.ltapp.R;
import com.valtelor.ltapp.model.Category;
import com.valtelor.ltapp.view.widget.OneRowListItemViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter that handles the naming of the categories belonging to each list item.
 */
public class CategoriesListAdapter extends BaseAdapter {

    /**
     * Rows and ids come straight from this list. Position indexes it directly, so positions must
     * be below getCount().
     */
    private List<Category> mList = null;

    private LayoutInflater mInflater = null;
    /**
     * Defaults to 0, which is TYPE_DIALOG, if setAdapterType is never called. Set it before the
     * first getView, because a recycled row keeps the layout it was inflated with.
     */
    private int mAdapterType;

    public static final int TYPE_DIALOG = 0;
    public static final int TYPE_LIST = 1;

    public CategoriesListAdapter(Context context) {

        // Get instance of viewInflater for inflating row views.
        mInflater = LayoutInflater.from(context);
        // Instantiate the list.
        mList = new ArrayList<Category>();
    }

    /**
     * Public method for setting the data for the adapter, and sending the notification that the data
     * set has changed, so the listView can be updated.
     *
     * @param list is the list of category objects to be listed.
     */
    public void setAdapterList(List<Category> list) {
        // The caller's list is kept by reference, not copied. Passing null would make getCount
        // throw a NullPointerException.
        mList = list;
        notifyDataSetChanged();
    }

    public void setAdapterType(int type) {
        mAdapterType = type;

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
        // Ids come from the Category itself, so they follow the item rather than its position.
        return mList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        OneRowListItemViewHolder viewHolder;
        // If a convertView isn't available, inflate, and instantiate viewHolder, then set viewHolder as its tag.
        if (convertView == null) {
            viewHolder = new OneRowListItemViewHolder();

            if (mAdapterType == TYPE_LIST) {
                convertView = mInflater.inflate(R.layout.layout_listview_row_inspire_tab, null);

                assert convertView != null;
                viewHolder.title = (TextView) convertView.findViewById(R.id.listview_row_inspire_tab_text);

                convertView.setTag(viewHolder);
            } else if (mAdapterType == TYPE_DIALOG) {
                convertView = mInflater.inflate(R.layout.layout_listview_row_dialog_inspire, null);

                assert convertView != null;
                viewHolder.title = (TextView) convertView.findViewById(R.id.listview_row_inspire_dialog_text);

                convertView.setTag(viewHolder);
            }

        } else {
            // Get the saved viewHolder.
            viewHolder = (OneRowListItemViewHolder) convertView.getTag();
        }

        Category entry = mList.get(position);

        // toUpperCase() without a Locale uses the device's default locale for the list rows.
        if (mAdapterType == TYPE_LIST) {
            // Set titleText of row, and make it all uppercase.
            viewHolder.title.setText(entry.getName().toUpperCase());
        } else {
            viewHolder.title.setText(entry.getName());
        }

        return convertView;
    }

}
