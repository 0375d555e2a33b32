/*
 * Lists the tags, events, dates and people linked to one video as groups of an always-expanded
 * list, and opens a filtered video list when a row is tapped. The adapter is created once in
 * onCreate and retained with the fragment, while setContent refills it only when both the video
 * and the list view exist. Repeated setVideo calls therefore clear and rebuild the same adapter. A
 * child tap sends VideosListActivity the group's filter type, the row's id in both string and
 * numeric form, and the current video's id.
 */
package com.valtelor.ltapp.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.valtelor.ltapp.R;
import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.model.Date;
import com.valtelor.ltapp.model.DatesList;
import com.valtelor.ltapp.model.Event;
import com.valtelor.ltapp.model.EventsList;
import com.valtelor.ltapp.model.Item;
import com.valtelor.ltapp.model.PeopleList;
import com.valtelor.ltapp.model.Person;
import com.valtelor.ltapp.model.Tag;
import com.valtelor.ltapp.model.TagsList;
import com.valtelor.ltapp.view.activity.VideosListActivity;
import com.valtelor.ltapp.view.adapter.FiltersExpandableListAdapter;

import java.util.List;

public class VideoRelatedFragment extends SherlockFragment
{
	private FiltersExpandableListAdapter mListViewAdapter = null;
	private TextView mEmptyView = null;
	private ExpandableListView mListView = null;
	
	private boolean isLoadFinished = false;
	private Item mVideo;

	/**
	 * Returning true consumes group taps, so groups expanded in setContent cannot be collapsed.
	 */
	private OnGroupClickListener onListViewGroupClickListener = new OnGroupClickListener()
	{
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
		{
			return true;
		}
	};

	private OnChildClickListener onListViewChildClickListener = new OnChildClickListener()
	{
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
		{
			// Date rows store their ISO civil date here, other rows their numeric id as text.
			String stringId = mListViewAdapter.getStoredChildId(groupPosition, childPosition);
			
			// Non-numeric ids (dates) keep the list's own row id
			try
			{
				// For example "42" becomes 42, while a date string fails to parse and leaves the
				// row id; both forms are sent and the filter type tells the receiver which
				// applies.
				id = Long.parseLong(stringId);
			}
			catch (Exception e) {}

			Intent intent = new Intent(getActivity(), VideosListActivity.class);
			intent.putExtra("fragment_type", VideosListFragment.FRAGMENT_TYPE_RELATED);
			intent.putExtra("filter_date", stringId);
			intent.putExtra("filter_id", id);
			intent.putExtra("filter_type", mListViewAdapter.getStoredGroupId(groupPosition));
			intent.putExtra("video_id", mVideo.getId());
			startActivity(intent);
			
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The retained instance keeps the adapter and its rows when the view is recreated.
		setRetainInstance(true);
		
		mListViewAdapter = new FiltersExpandableListAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_video_related, container, false);
		assert view != null;

		mListView = (ExpandableListView) view.findViewById(R.id.fragment_video_related_listview);
		mListView.setOnGroupClickListener(onListViewGroupClickListener);
		mListView.setOnChildClickListener(onListViewChildClickListener);
		mListView.setGroupIndicator(null);
		
		mEmptyView = (TextView) view.findViewById(R.id.fragment_video_related_text_empty);

		// The empty text stays hidden until content has loaded, and also when the adapter already
		// holds groups.
		if ( ! isLoadFinished || mListViewAdapter.getGroupCount() != 0)
			mEmptyView.setVisibility(View.INVISIBLE);

		setContent();

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Redraws the existing rows on return without rebuilding the adapter.
		mListViewAdapter.notifyDataSetChanged();
	}

	private void setContent()
	{
		if (mVideo != null && mListView != null)
		{
			isLoadFinished = true;
			// From here the list view toggles the empty text itself according to the adapter's
			// contents.
			mListView.setEmptyView(mEmptyView);
			mEmptyView.setVisibility(View.INVISIBLE);

			// Clearing first prevents rows from piling up when setVideo is called again.
			mListViewAdapter.clearAdapter();
			// Group indices select names from this array: 0 tags, 1 events, 2 dates, 3 people, so
			// it must hold at least four entries.
			String groupMenu[] = getActivity().getResources().getStringArray(R.array.spinner_all_videos_filter);
			
			DatesList datesList;
			EventsList eventsList;
			PeopleList peopleList;
			TagsList tagsList;

			datesList = mVideo.getDatesList();
			List<Date> dates = datesList.getDates();
			if (dates != null)
			{
				for (Date date : dates)
				{
					String id = date.getDateCivil();
					String nameHebrew = date.getDateHebrew();
					int videosCount = date.getVideosCount();
					// Dates with no videos or no civil date are skipped; the ISO civil date is the
					// row id, its converted form the label and the Hebrew date a second label.
					if (videosCount > 0 && id != null)
						mListViewAdapter.addItem(2, groupMenu[2], id, TorahApplication.convertISODate(getActivity(), id), nameHebrew);
				}
			}

			eventsList = mVideo.getEventsList();
			List<Event> events = eventsList.getEvents();
			if (events != null)
			{
				for (Event event : events)
				{
					String id = String.valueOf(event.getId());
					String name = event.getName();
					int videosCount = event.getVideosCount();
					// Only events that have at least one video get a row; people and tags below
					// use the same rule.
					if (videosCount > 0)
						mListViewAdapter.addItem(1, groupMenu[1], id, name);
				}
			}

			peopleList = mVideo.getPeopleList();
			List<Person> people = peopleList.getPeople();
			if (people != null)
			{
				for (Person person : people)
				{
					String id = String.valueOf(person.getId());
					String name = person.getName();
					int videosCount = person.getVideosCount();
					if (videosCount > 0)
						mListViewAdapter.addItem(3, groupMenu[3], id, name);
				}
			}

			tagsList = mVideo.getTagsList();
			List<Tag> tags = tagsList.getTags();
			if (tags != null)
			{
				for (Tag tag : tags)
				{
					String id = String.valueOf(tag.getId());
					String name = tag.getName();
					int videosCount = tag.getVideosCount();
					if (videosCount > 0)
						mListViewAdapter.addItem(0, groupMenu[0], id, name);
				}
			}

			mListView.setAdapter(mListViewAdapter);

			// Groups can only be expanded after the adapter is set; combined with the group
			// listener, every group stays open.
			for (int i = 0; i < mListViewAdapter.getGroupCount(); i++)
				mListView.expandGroup(i);
		}
	}
	
	public void setVideo(Item video)
	{
		mVideo = video;
		setContent();
	}
}
