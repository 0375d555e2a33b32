package com.valtelor.ltapp.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.valtelor.ltapp.R;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.widget.OneRowListItemViewHolder;

import java.util.ArrayList;

/**
 * Groups are kept in first-seen order. mGroupIds and mGroupNames are parallel lists indexed by
 * group position, and mChildren and mChildrenIds share that same index.
 */
public class FiltersExpandableListAdapter extends BaseExpandableListAdapter {

    private Context mContext = null;
    private LayoutInflater mInflater = null;
    // Group lists.
    private ArrayList<Integer> mGroupIds = null;
    private ArrayList<String> mGroupNames = null;
    // Child lists.
    private ArrayList<String> mChildrenSecondary = null;
    private ArrayList<ArrayList<String>> mChildren = null;
    private ArrayList<ArrayList<String>> mChildrenIds = null;

    public FiltersExpandableListAdapter(Context context) {

        this.mContext = context;

        // Initialize group fields.
        mGroupIds = new ArrayList<Integer>();
        mGroupNames = new ArrayList<String>();

        // Initialize child fields.
        mChildrenSecondary = new ArrayList<String>();
        mChildren = new ArrayList<ArrayList<String>>();
        mChildrenIds = new ArrayList<ArrayList<String>>();

        mInflater = LayoutInflater.from(context);
    }

    /**
     * This empties all lists but sends no change notification. The caller must call
     * notifyDataSetChanged afterwards.
     */
    public void clearAdapter() {
        mGroupIds.clear();
        mGroupNames.clear();
        mChildrenSecondary.clear();
        mChildren.clear();
        mChildrenIds.clear();
    }

    // Used for individual children.
    public void addItem(int groupId, String groupTitle, String childId, String childTitle) {

        // A group's title comes from the first item added with that id. Titles passed later for
        // the same id are ignored.
        if (!mGroupIds.contains(groupId)) {
            mGroupIds.add(groupId);
            mGroupNames.add(groupTitle);
        }

        // "index" is used to keep track of which inner list we need to update
        // (mostly for simplicity and nicer looking code)
        int index = mGroupIds.indexOf(groupId);

        // If we have too few lists in mChildren, fill with empty ones
        if (mChildren.size() < index + 1) {
            // New groups are only ever appended, so the index is at most mChildren.size() and one
            // new list is enough. Example: with groups [7, 3], adding id 9 gives index 2 while
            // mChildren holds two lists, so a third is added.
            mChildren.add(new ArrayList<String>());

            mChildrenIds.add(new ArrayList<String>());

        }

        // After we have ensured that the size is ok,
        // add the item to the appropriate list
        mChildren.get(index).add(childTitle);

        mChildrenIds.get(index).add(childId);

    }

    // Used for children that also have a secondary piece of info.
    public void addItem(int groupId, String groupTitle, String childId, String childTitle,
            String childTitleSecondary) {

        if (!mGroupIds.contains(groupId)) {
            mGroupIds.add(groupId);

            mGroupNames.add(groupTitle);
        }

        // "index" is used to keep track of which inner list we need to update
        // (mostly for simplicity and nicer looking code)
        int index = mGroupIds.indexOf(groupId);

        // If we have too few lists in mChildren, fill with empty ones
        if (mChildren.size() < index + 1) {
            mChildren.add(new ArrayList<String>());

            mChildrenIds.add(new ArrayList<String>());

        }

        // After we have ensured that the size is ok,
        // add the item to the appropriate list.
        mChildren.get(index).add(childTitle);

        // The secondary titles form one flat list across all groups, in the order addItem was
        // called, not one list per group.
        mChildrenSecondary.add(childTitleSecondary);

        mChildrenIds.get(index).add(childId);

    }

    /**
     * Returns the stored child id string. The overridden getChildId returns only the position.
     */
    public String getStoredChildId(int groupPosition, int childPosition) {
        return mChildrenIds.get(groupPosition).get(childPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mChildren.get(groupPosition).get(childPosition);
    }

    /**
     * Indexed by a single position into the flat secondary list, not by group.
     */
    public Object getChildSecondary(int Position) {
        return mChildrenSecondary.get(Position);
    }

    /**
     * The position doubles as the id, so ids change when children are reordered.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child position is used as the child Id.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mChildren.get(groupPosition).size();
    }

    /**
     * Returns the stored group id, as getGroupId does.
     */
    public int getStoredGroupId(int groupPosition) {
        return mGroupIds.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return mGroupIds.get(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroupNames.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mGroupIds.size();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {

        OneRowListItemViewHolder viewHolder;
        // If a convertView isn't available, inflate, and instantiate viewHolder, then set viewHolder as its tag.
        if (convertView == null) {
            viewHolder = new OneRowListItemViewHolder();

            convertView = mInflater.inflate(R.layout.layout_expandable_listview_child, null);

            assert convertView != null;

            viewHolder.title = (TextView) convertView.findViewById(R.id.expandable_listview_child_text);

            convertView.setTag(viewHolder);

        } else {
            // Get the saved viewHolder.
            viewHolder = (OneRowListItemViewHolder) convertView.getTag();
        }

        // Array of generic options the user can filter videos by.
        String[] filters = mContext.getResources().getStringArray(R.array.spinner_all_videos_filter);
        String title;

        // If the groupTitle is Date.
        if (getGroup(groupPosition).equals(filters[2])) {
            // Check whether dates are shown in Hebrew.
            boolean isHebrew = SharedPreferencesManager.getDateType(mContext);
            // getDateType returns true when dates are shown in Hebrew; the Hebrew label is then
            // read from the secondary list.
            if (!isHebrew) {
                title = (String) getChild(groupPosition, childPosition);
            } else {
                title = (String) getChildSecondary(childPosition);
            }

        } else {
            title = (String) getChild(groupPosition, childPosition);
        }

        viewHolder.title.setText(title);
        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        OneRowListItemViewHolder viewHolder;

        // If a convertView isn't available, inflate, and instantiate viewHolder, then set viewHolder as its tag.
        if (convertView == null) {
            viewHolder = new OneRowListItemViewHolder();

            convertView = mInflater.inflate(R.layout.layout_expandable_listview_group, null);

            assert convertView != null;
            viewHolder.title = (TextView) convertView.findViewById(R.id.expandable_listview_group_text);

            convertView.setTag(viewHolder);

        } else {
            // Get the saved viewHolder.
            viewHolder = (OneRowListItemViewHolder) convertView.getTag();
        }

        String title = (String) getGroup(groupPosition);

        viewHolder.title.setText(title);
        return convertView;
    }

}
