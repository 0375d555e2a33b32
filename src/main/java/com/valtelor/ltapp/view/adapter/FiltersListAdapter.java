package com.valtelor.ltapp.view.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.valtelor.ltapp.R;
import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.model.Filter;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.widget.OneRowListItemViewHolder;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * An adapter that handles the naming of the filters belonging to each list item.
 */
public class FiltersListAdapter extends BaseAdapter implements SectionIndexer {

    private Context mContext = null;
    private LayoutInflater mInflater = null;
    // The list of filter objects to be listed.
    private ArrayList<Filter> mItems = null;
    // The look-up table that indexes the items based on letter they start with.
    private HashMap<String, Integer> mSectionIndexer = null;
    // The list of sections.
    private String[] mSections = null;

    /**
     * Starts at 0. It is used only on tablets, to keep the chosen row highlighted.
     */
    private int mSelectedListItemPosition = 0;

    public FiltersListAdapter(Context context) {
        mContext = context;
        // Get instance of viewInflater for inflating row views.
        mInflater = LayoutInflater.from(context);
        // Instantiate the list.
        mItems = new ArrayList<Filter>();
        // Instantiate the section look-up table.
        mSectionIndexer = new HashMap<String, Integer>();
    }

    /**
     * Public method for setting the data for the adapter, and sending the notification that the data
     * set has changed, so the listView can be updated.
     *
     * @param list is the list of filters to be listed.
     */
    public void setAdapterList(List<Filter> list) {
        // The items are copied into this adapter's own list, so later changes to the caller's list
        // are not seen. Sections are not rebuilt here; call setAlhpaIndexer after this.
        mItems.clear();
        mItems.addAll(list);
        notifyDataSetChanged();
    }

    public void setSelectedListItemPosition(int position) {

        mSelectedListItemPosition = position;
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the list is empty; otherwise the position must be in range.
        return getCount() == 0 ? null : mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * setActivated exists from API 11; the annotation keeps lint from flagging it for older
     * targets.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        OneRowListItemViewHolder viewHolder;
        // If a convertView isn't available, inflate, and instantiate viewHolder, then set view holder as its tag.
        if (convertView == null) {
            viewHolder = new OneRowListItemViewHolder();
            // mInflater setup.
            convertView = mInflater.inflate(R.layout.layout_listview_row_all_videos, null);

            assert convertView != null;
            viewHolder.title = (TextView) convertView
                    .findViewById(R.id.listview_row_all_videos_text_title);
            viewHolder.count = (TextView) convertView
                    .findViewById(R.id.listview_row_all_videos_text_count);

            convertView.setTag(viewHolder);

        } else {
            // Get the saved viewHolder.
            viewHolder = (OneRowListItemViewHolder) convertView.getTag();
        }

        // Current Filter object in the list.
        Filter entry = mItems.get(position);

        // Type 2 is a date filter.
        if (entry.getType() == 2) {

            boolean isDateHebrew = SharedPreferencesManager.getDateType(mContext);

            if (isDateHebrew) {
                viewHolder.title.setText(entry.getDateHebrew());

            } else {
                String date = entry.getDateCivil();
                String converted = TorahApplication.convertISODate(mContext, date);
                viewHolder.title.setText(converted);
            }

        } else {
            // Set the title of the current filter to it's appropriate field.
            viewHolder.title.setText(entry.getName());
        }
        int count = entry.getVideosCount();
        // Set the count of the current filter to it's appropriate number.
        viewHolder.count.setText(String.valueOf(count));
        // If the user is using a tablet, it is possible that there will be two panes on the screen
        // at one time, so if their is an item in the list, it needs to be "activated" (meaning
        // it needs to be selected and remain visible).
        if (TorahApplication.isDeviceTablet(mContext)) {
            // Both states are set explicitly because a recycled row may still carry the activated
            // state from its previous position.
            if (position == mSelectedListItemPosition) {
                convertView.setActivated(true);
            } else {
                convertView.setActivated(false);
            }

        }

        return convertView;
    }

    /**
     * This method sets the alphanumeric indexer lookup table and sections.
     */
    public void setAlhpaIndexer() {

        // Rebuilds the sections from scratch. getView never does this, so it must be called again
        // whenever the items change.
        mSections = null;
        mSectionIndexer.clear();

        for (int i = 0; i < mItems.size(); i++) {
            String currentAlphabet = getLetter(i);

            // Only the first position for each letter is kept, so a section jumps to its first
            // row. Example: Avot, Amos, Bereshit gives A to 0 and B to 2.
            if (!mSectionIndexer.containsKey(currentAlphabet)) {
                mSectionIndexer.put(currentAlphabet, i);
            }
        }

        Set<String> sectionLetters = mSectionIndexer.keySet();

        // Set the sections ready for displaying.
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

        // Sort the letters so the alphabet is iterated through.
        String language = SharedPreferencesManager.getApplicationLanguage(mContext);
        // A collator for the app language sorts the letters in that language's alphabet order
        // rather than by character code.
        Collator collate = Collator.getInstance(new Locale(language));
        Collections.sort(sectionList, collate);

        mSections = new String[sectionList.size()];
        sectionList.toArray(mSections);
    }

    /* SectionIndexer implementation methods. */
    @Override
    public int getPositionForSection(int section) {
        // Returns 0 when no sections exist or the section is out of range. An empty look-up table
        // also keeps the null mSections from being touched before the first build.
        return mSectionIndexer.size() > 0 && section < mSections.length ? mSectionIndexer
                .get(mSections[section]) : 0;
    }

    @Override
    public int getSectionForPosition(int position) {

        // This needs setAlhpaIndexer to have run after the items were set, because mSections is
        // read without a null check. Positions past the end map to section 0.
        if (position < mItems.size()) {
            String letter = getLetter(position);

            for (int i = 0; i < mSections.length; i++) {
                if (mSections[i].equals(letter)) {
                    return i;
                }
            }
        }

        return 0;
    }

    @Override
    public Object[] getSections() {
        // This is null until setAlhpaIndexer has run once.
        return mSections;
    }

    @SuppressLint("DefaultLocale")
    private String getLetter(int position) {

        // The date preference is read on every call, so sections built before a preference change
        // keep the old keys until rebuilt.
        boolean isDateHebrew = SharedPreferencesManager.getDateType(mContext);

        String letter;
        Filter filter = mItems.get(position);
        // Type 2 is a date filter.
        if (filter.getType() == 2) {
            String date;
            if (isDateHebrew) {
                date = filter.getDateHebrew();

            } else {
                String dateCivil = filter.getDateCivil();
                date = TorahApplication.convertISODate(mContext, dateCivil);
            }

            // The section key for a date is the last three characters of the displayed date, e.g.
            // 01/02/2003 gives 003. A date shorter than three characters would throw
            // StringIndexOutOfBoundsException.
            letter = date.substring(date.length() - 3, date.length());
        } else {
            String title = mItems.get(position).getName();

            // Force the first letter to uppercase.
            letter = title.length() == 0 ? "" : title.substring(0, 1).toUpperCase();
        }

        return letter;
    }

}
