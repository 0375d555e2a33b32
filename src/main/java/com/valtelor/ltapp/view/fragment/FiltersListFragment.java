/*
 * Shows one of four filter lists (tags, events, dates, people) in a ListView, chosen by a row of
 * four buttons whose index 0 to 3 is the filter type used throughout. Lists come through a
 * RoboSpice SpiceManager, each under its own cache key. A type switch accepts whatever is cached,
 * while a forced refresh downloads dates, then events, then people, then tags before showing the
 * current type from the refreshed cache. The flags isFirstRun, isLoadFinished and isLoadError
 * carry load progress across view recreation and stop/start. Results, clicks and download status
 * go to a host-supplied OnFiltersListFragmentListener.
 */
package com.valtelor.ltapp.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.valtelor.ltapp.R;
import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.model.Filter;
import com.valtelor.ltapp.model.FiltersList;
import com.valtelor.ltapp.request.GetFiltersDatesRequest;
import com.valtelor.ltapp.request.GetFiltersEventsRequest;
import com.valtelor.ltapp.request.GetFiltersPeopleRequest;
import com.valtelor.ltapp.request.GetFiltersTagsRequest;
import com.valtelor.ltapp.service.TorahSpiceService;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.activity.MainActivity;
import com.valtelor.ltapp.view.adapter.FiltersListAdapter;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * The fragment is itself the list's item click listener, while each of the four type buttons gets
 * its own OnFilterTypeClickListener.
 */
public class FiltersListFragment extends SherlockFragment implements AdapterView.OnItemClickListener {
	/**
	 * Cache keys for the four lists. The same strings go to execute and to addListenerIfPending,
	 * so a refresh step and a later type switch share one cached copy per type, and
	 * getJsonCacheKey maps types 0 to 3 onto them.
	 */
	private static final String KEY_JSON_CACHE_TAGS = "tags";
	private static final String KEY_JSON_CACHE_EVENTS = "events";
	private static final String KEY_JSON_CACHE_DATES = "dates";
	private static final String KEY_JSON_CACHE_PEOPLE = "people";

	private Button mTagsButton = null;
	private Button mEventsButton = null;
	private Button mDatesButton = null;
	private Button mPeopleButton = null;
	/**
	 * Button currently drawn as pressed; each click first restores this button's normal selector
	 * before marking the new one, so only one button looks pressed at a time.
	 */
	private Button mLastPressedButton = null;
	private ListView mListView = null;
	private FiltersListAdapter mListAdapter;
	private OnFiltersListFragmentListener mOnFiltersListFragmentListener;

	/**
	 * True until the first onStart. onCreateView uses it to start the initial load once, and
	 * onStart uses it to decide whether a pending request should be rejoined.
	 */
	private boolean isFirstRun = true;
	/**
	 * Outcome of the most recent finished load, read only when isLoadFinished is true, so
	 * onDownloadError or onDownloadFinished can be replayed to the host after the view is rebuilt.
	 */
	private boolean isLoadError = false;
	/**
	 * Cleared whenever a request is issued (loadData or a forced refresh) and set by the listener
	 * that ends the load; while it stays false after the first run, onStart reattaches a listener
	 * to the pending request.
	 */
	private boolean isLoadFinished = false;

	/**
	 * Selected filter type: 0 tags, 1 events, 2 dates, 3 people. Being a fragment field rather
	 * than part of the view, it outlives view recreation and picks both the highlighted button and
	 * the request made in loadData.
	 */
	private int mCurrentFilterType = 0;

	private SpiceManager mSpiceManager = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is created once per fragment, not per view, so a rebuilt ListView is handed
		// the items already loaded.
		mListAdapter = new FiltersListAdapter(getActivity());
		// Bound to TorahSpiceService; it is started in onStart and stopped in onStop.
		mSpiceManager = new SpiceManager(TorahSpiceService.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View filtersListView = inflater.inflate(R.layout.fragment_filters_list, container, false);
		assert filtersListView != null;

		// Each listener's position is the filter type its button selects, and must match the cases
		// in loadData and getJsonCacheKey.
		OnFilterTypeClickListener onTagsClickListener = new OnFilterTypeClickListener();
		OnFilterTypeClickListener onEventsClickListener = new OnFilterTypeClickListener();
		OnFilterTypeClickListener onDatesClickListener = new OnFilterTypeClickListener();
		OnFilterTypeClickListener onPeopleClickListener = new OnFilterTypeClickListener();
		onTagsClickListener.setPosition(0);
		onEventsClickListener.setPosition(1);
		onDatesClickListener.setPosition(2);
		onPeopleClickListener.setPosition(3);

		mTagsButton = (Button) filtersListView.findViewById(R.id.fragment_filters_list_button_tags);
		mTagsButton.setOnClickListener(onTagsClickListener);
		mEventsButton = (Button) filtersListView.findViewById(R.id.fragment_filters_list_button_events);
		mEventsButton.setOnClickListener(onEventsClickListener);
		mDatesButton = (Button) filtersListView.findViewById(R.id.fragment_filters_list_button_dates);
		mDatesButton.setOnClickListener(onDatesClickListener);
		mPeopleButton = (Button) filtersListView.findViewById(R.id.fragment_filters_list_button_people);
		mPeopleButton.setOnClickListener(onPeopleClickListener);

		// Set current last pressed button and reset it to highlight color
		// Useful on screen orientation change for example
		switch (mCurrentFilterType) {
		// Tags sits at the left end and people at the right, so they take the left and right
		// border drawables and the two middle buttons share the middle one. Only values 0 to 3 are
		// ever stored in mCurrentFilterType, so one case always sets mLastPressedButton before its
		// text colour is changed.
		case 0:
			mLastPressedButton = mTagsButton;
			mLastPressedButton.setBackgroundResource(R.drawable.btn_border_left_pressed);
			break;
		case 1:
			mLastPressedButton = mEventsButton;
			mLastPressedButton.setBackgroundResource(R.drawable.btn_border_middle_pressed);
			break;
		case 2:
			mLastPressedButton = mDatesButton;
			mLastPressedButton.setBackgroundResource(R.drawable.btn_border_middle_pressed);
			break;
		case 3:
			mLastPressedButton = mPeopleButton;
			mLastPressedButton.setBackgroundResource(R.drawable.btn_border_right_pressed);
			break;
		}
		mLastPressedButton.setTextColor(getActivity().getResources().getColor(R.color.color_white));

		TextView emptyView = (TextView) filtersListView.findViewById(R.id.fragment_filters_list_text_empty);
		mListView = (ListView) filtersListView.findViewById(R.id.fragment_filters_list_listview);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mListAdapter);
		// The empty view shows whenever the adapter has no items, for example after a null
		// response was turned into an empty list.
		mListView.setEmptyView(emptyView);

		// First creation starts loadData for the default type through refreshContent(false). A
		// rebuilt view instead replays the stored outcome to the host if a load has finished, and
		// leaves an unfinished load to be rejoined in onStart. The host listener must already be
		// set when a load has finished.
		if (isFirstRun) {
			refreshContent(false);
		} else {
			if (isLoadFinished) {
				if (isLoadError) {
					mOnFiltersListFragmentListener.onDownloadError();
				} else {
					mOnFiltersListFragmentListener.onDownloadFinished();
				}
			}
		}

		return filtersListView;
	}

	/**
	 * Switches the filter type: restores the old button's look, highlights the clicked one and
	 * loads the list for the new type.
	 */
	private class OnFilterTypeClickListener implements View.OnClickListener {
		private int position = 0;

		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The previous button returns to the selector drawable matching its place in the row,
			// and to the selector text colour.
			if (mLastPressedButton == mTagsButton) {
				mLastPressedButton.setBackgroundResource(R.drawable.btn_border_left_selector);
			} else if (mLastPressedButton == mPeopleButton) {
				mLastPressedButton.setBackgroundResource(R.drawable.btn_border_right_selector);
			} else if (mLastPressedButton == mEventsButton || mLastPressedButton == mDatesButton) {
				mLastPressedButton.setBackgroundResource(R.drawable.btn_border_middle_selector);
			}
			mLastPressedButton.setTextColor(getActivity().getResources().getColorStateList(R.color.text_list_item_black));

			// The type must be stored before loadData, which switches on it; clicking the button
			// already selected just reloads the same type from the cache.
			mCurrentFilterType = position;

			mLastPressedButton = (Button) v;
			if (mLastPressedButton == mTagsButton) {
				mLastPressedButton.setBackgroundResource(R.drawable.btn_border_left_pressed);
			} else if (mLastPressedButton == mPeopleButton) {
				mLastPressedButton.setBackgroundResource(R.drawable.btn_border_right_pressed);
			} else if (mLastPressedButton == mEventsButton || mLastPressedButton == mDatesButton) {
				mLastPressedButton.setBackgroundResource(R.drawable.btn_border_middle_pressed);
			}
			mLastPressedButton.setTextColor(getActivity().getResources().getColor(R.color.color_white));

			loadData();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the dates list gets this treatment: after notifying the adapter, fast scroll is
		// turned off and on around rebuilding the alpha indexer, so the list's fast scroller is
		// set up again with the rebuilt sections.
		if (mCurrentFilterType == 2) {
			mListAdapter.notifyDataSetChanged();
			mListView.setFastScrollEnabled(false);
			mListAdapter.setAlhpaIndexer();
			mListView.setFastScrollEnabled(true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		mSpiceManager.start(getActivity());
		// On a later start with a load still unfinished, a new FiltersRequestListener is attached
		// to any pending request under the current type's key. Otherwise this is the first start,
		// whose load was already issued from onCreateView, or nothing is pending, and isFirstRun
		// is cleared.
		if (!isFirstRun && !isLoadFinished) {
			mSpiceManager.addListenerIfPending(FiltersList.class, getJsonCacheKey(mCurrentFilterType),
					new FiltersRequestListener());
		} else {
			isFirstRun = false;
		}
	}

	@Override
	public void onStop() {
		// Stops the manager started in onStart; a load left unfinished is picked up again in the
		// next onStart through addListenerIfPending.
		mSpiceManager.shouldStop();
		super.onStop();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Filter item = (Filter) mListAdapter.getItem(position);
		// The civil date is passed in the parameter the interface names date.
		mOnFiltersListFragmentListener.onFilterClick(item.getId(), item.getDateCivil(), mCurrentFilterType);
		// On tablets the tapped row stays highlighted, matching the automatic selection of row 0
		// after each load.
		if (TorahApplication.isDeviceTablet(getActivity())) {
			mListAdapter.setSelectedListItemPosition(position);
		}
	}

	/**
	 * With false it only loads the current type, accepting cached data. With true it bypasses the
	 * cache: dates is downloaded first under the dates key, and each step's listener starts the
	 * next download whether its own request succeeded or failed, so the order is dates, events,
	 * people, tags; only a 403 stops the sequence.
	 */
	public void refreshContent(boolean isForceRefresh) {
		if (isForceRefresh) {
			isLoadFinished = false;
			String locale = SharedPreferencesManager.getApplicationLanguage(getActivity());
			String authToken = SharedPreferencesManager.getAuthToken(getActivity());
			String deviceID = TorahApplication.getDeviceId(getActivity());
			// Refresh first the Dates list, the other lists are updated
			// automatically
			mSpiceManager.execute(new GetFiltersDatesRequest(TorahApplication.convertFromJavaLocale(locale), authToken,
					deviceID), getJsonCacheKey(2), DurationInMillis.ALWAYS_EXPIRED,
					new DatesRequestListener());
		} else {
			loadData();
		}
	}

	/**
	 * Must be called before a load can finish or the view is rebuilt, since the request listeners
	 * and onCreateView call this listener without a null check.
	 */
	public void setOnFiltersListFragmentListener(OnFiltersListFragmentListener onFiltersListFragmentListener) {
		mOnFiltersListFragmentListener = onFiltersListFragmentListener;
	}

	/**
	 * Last step of a forced refresh. Either outcome is reported to the host, then loadData reads
	 * the current type from the cache; with type 3 selected, for example, it gets the people list
	 * stored under the people key one step earlier, and its FiltersRequestListener fills the list
	 * and sets both flags again.
	 */
	private class TagsRequestListener implements RequestListener<FiltersList> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// A wrapped 403 Forbidden means the token was refused: it is cleared and MainActivity
			// is brought to the top with the refresh extras. The method then returns without
			// setting the load flags or calling the host.
			if (spiceException.getCause() instanceof HttpClientErrorException) {
				HttpClientErrorException clientErrorEx = (HttpClientErrorException) spiceException.getCause();
				if (clientErrorEx.getStatusCode().equals(HttpStatus.FORBIDDEN)) {
					SharedPreferencesManager.resetAuthToken(getActivity());
					// Logged out : send to main activity
					Intent intent = new Intent(getActivity(), MainActivity.class);
					intent.putExtra("needs_refresh", true);
					intent.putExtra("needs_refresh_toast", false);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

					return;
				}
			}

			isLoadError = true;
			isLoadFinished = true;
			mOnFiltersListFragmentListener.onDownloadError();
			// loadData still runs for the current type, which depends on this failed tags download
			// only when type 0 is selected.
			loadData();
		}

		@Override
		public void onRequestSuccess(FiltersList filtersList) {
			isLoadError = false;
			isLoadFinished = true;
			mOnFiltersListFragmentListener.onDownloadFinished();
			loadData();
		}
	}

	/**
	 * Third step of a forced refresh: the people result is not read here, only cached by the
	 * request under its key; either outcome other than a 403 moves on to tags.
	 */
	private class PeopleRequestListener implements RequestListener<FiltersList> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			if (spiceException.getCause() instanceof HttpClientErrorException) {
				HttpClientErrorException clientErrorEx = (HttpClientErrorException) spiceException.getCause();
				if (clientErrorEx.getStatusCode().equals(HttpStatus.FORBIDDEN)) {
					SharedPreferencesManager.resetAuthToken(getActivity());
					// Logged out : send to main activity
					Intent intent = new Intent(getActivity(), MainActivity.class);
					intent.putExtra("needs_refresh", true);
					intent.putExtra("needs_refresh_toast", false);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

					return;
				}
			}

			// Lastly, update the tags list
			String locale = SharedPreferencesManager.getApplicationLanguage(getActivity());
			String authToken = SharedPreferencesManager.getAuthToken(getActivity());
			String deviceID = TorahApplication.getDeviceId(getActivity());
			mSpiceManager.execute(new GetFiltersTagsRequest(TorahApplication.convertFromJavaLocale(locale), authToken,
					deviceID), KEY_JSON_CACHE_TAGS, DurationInMillis.ALWAYS_EXPIRED,
					new TagsRequestListener());
		}

		@Override
		public void onRequestSuccess(FiltersList filtersList) {
			// Lastly, update the tags list
			String locale = SharedPreferencesManager.getApplicationLanguage(getActivity());
			String authToken = SharedPreferencesManager.getAuthToken(getActivity());
			String deviceID = TorahApplication.getDeviceId(getActivity());
			mSpiceManager.execute(new GetFiltersTagsRequest(TorahApplication.convertFromJavaLocale(locale), authToken,
					deviceID), KEY_JSON_CACHE_TAGS, DurationInMillis.ALWAYS_EXPIRED,
					new TagsRequestListener());
		}
	}

	/**
	 * Second step of a forced refresh: the events result is not read here, and either outcome
	 * other than a 403 moves on to people.
	 */
	private class EventsRequestListener implements RequestListener<FiltersList> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			if (spiceException.getCause() instanceof HttpClientErrorException) {
				HttpClientErrorException clientErrorEx = (HttpClientErrorException) spiceException.getCause();
				if (clientErrorEx.getStatusCode().equals(HttpStatus.FORBIDDEN)) {
					SharedPreferencesManager.resetAuthToken(getActivity());
					// Logged out : send to main activity
					Intent intent = new Intent(getActivity(), MainActivity.class);
					intent.putExtra("needs_refresh", true);
					intent.putExtra("needs_refresh_toast", false);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

					return;
				}
			}

			// Next, update people, followed by tags list
			String locale = SharedPreferencesManager.getApplicationLanguage(getActivity());
			String authToken = SharedPreferencesManager.getAuthToken(getActivity());
			String deviceID = TorahApplication.getDeviceId(getActivity());
			mSpiceManager.execute(new GetFiltersPeopleRequest(TorahApplication.convertFromJavaLocale(locale), authToken,
					deviceID), KEY_JSON_CACHE_PEOPLE,
					DurationInMillis.ALWAYS_EXPIRED, new PeopleRequestListener());
		}

		@Override
		public void onRequestSuccess(FiltersList filtersList) {
			String locale = SharedPreferencesManager.getApplicationLanguage(getActivity());
			String authToken = SharedPreferencesManager.getAuthToken(getActivity());
			String deviceID = TorahApplication.getDeviceId(getActivity());
			mSpiceManager.execute(new GetFiltersPeopleRequest(TorahApplication.convertFromJavaLocale(locale), authToken,
					deviceID), KEY_JSON_CACHE_PEOPLE,
					DurationInMillis.ALWAYS_EXPIRED, new PeopleRequestListener());
		}
	}

	/**
	 * First step of a forced refresh, started by refreshContent(true); either outcome other than a
	 * 403 moves on to events.
	 */
	private class DatesRequestListener implements RequestListener<FiltersList> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			if (spiceException.getCause() instanceof HttpClientErrorException) {
				HttpClientErrorException clientErrorEx = (HttpClientErrorException) spiceException.getCause();
				if (clientErrorEx.getStatusCode().equals(HttpStatus.FORBIDDEN)) {
					SharedPreferencesManager.resetAuthToken(getActivity());
					// Logged out : send to main activity
					Intent intent = new Intent(getActivity(), MainActivity.class);
					intent.putExtra("needs_refresh", true);
					intent.putExtra("needs_refresh_toast", false);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

					return;
				}
			}

			// Next, update events, followed by people and tags lists
			String locale = SharedPreferencesManager.getApplicationLanguage(getActivity());
			String authToken = SharedPreferencesManager.getAuthToken(getActivity());
			String deviceID = TorahApplication.getDeviceId(getActivity());
			mSpiceManager.execute(new GetFiltersEventsRequest(TorahApplication.convertFromJavaLocale(locale),
					authToken, deviceID), KEY_JSON_CACHE_EVENTS,
					DurationInMillis.ALWAYS_EXPIRED, new EventsRequestListener());
		}

		@Override
		public void onRequestSuccess(FiltersList filtersList) {
			String locale = SharedPreferencesManager.getApplicationLanguage(getActivity());
			String authToken = SharedPreferencesManager.getAuthToken(getActivity());
			String deviceID = TorahApplication.getDeviceId(getActivity());
			mSpiceManager.execute(new GetFiltersEventsRequest(TorahApplication.convertFromJavaLocale(locale),
					authToken, deviceID), KEY_JSON_CACHE_EVENTS,
					DurationInMillis.ALWAYS_EXPIRED, new EventsRequestListener());
		}
	}

	/**
	 * Handles the request for the list actually on screen, issued by loadData or reattached in
	 * onStart.
	 */
	private class FiltersRequestListener implements RequestListener<FiltersList> {
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			if (spiceException.getCause() instanceof HttpClientErrorException) {
				HttpClientErrorException clientErrorEx = (HttpClientErrorException) spiceException.getCause();
				if (clientErrorEx.getStatusCode().equals(HttpStatus.FORBIDDEN)) {
					SharedPreferencesManager.resetAuthToken(getActivity());
					// Logged out : send to main activity
					Intent intent = new Intent(getActivity(), MainActivity.class);
					intent.putExtra("needs_refresh", true);
					intent.putExtra("needs_refresh_toast", false);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

					return;
				}
			}

			// On failure the adapter keeps its current items; only the flags and the host are
			// updated.
			isLoadError = true;
			isLoadFinished = true;
			mOnFiltersListFragmentListener.onDownloadError();
		}

		@Override
		public void onRequestSuccess(FiltersList filtersList) {
			isLoadError = false;
			isLoadFinished = true;
			mOnFiltersListFragmentListener.onDownloadFinished();

			List<Filter> filters;
			// A null result becomes an empty list so the adapter and indexer always get a list,
			// and the empty view shows.
			if (filtersList == null) {
				filters = new ArrayList<Filter>();
			} else {
				filters = filtersList.getFilters();
			}

			// Sections are rebuilt for the new list and fast scroll is enabled here for every
			// type, not only dates.
			mListAdapter.setAdapterList(filters);
			mListAdapter.setAlhpaIndexer();
			mListView.setFastScrollEnabled(true);

			// Tablets auto-select the first row and tell the host about it after each load; when
			// there is no first item the host is told to clear its selection instead.
			if (TorahApplication.isDeviceTablet(getActivity())) {
				mListAdapter.setSelectedListItemPosition(0);
				Filter item = (Filter) mListAdapter.getItem(0);
				if (item == null) {
					mOnFiltersListFragmentListener.onFilterDeselect();
				} else {
					mOnFiltersListFragmentListener.onFilterClick(item.getId(), item.getDateCivil(), mCurrentFilterType);
				}
			}
		}
	}

	/**
	 * Maps a filter type to its cache key: 2 gives the dates key, and a value outside 0 to 3 gives
	 * null.
	 */
	private String getJsonCacheKey(int menuItemIndex) {
		String key = null;

		switch (menuItemIndex) {
		case 0:
			key = KEY_JSON_CACHE_TAGS;
			break;
		case 1:
			key = KEY_JSON_CACHE_EVENTS;
			break;
		case 2:
			key = KEY_JSON_CACHE_DATES;
			break;
		case 3:
			key = KEY_JSON_CACHE_PEOPLE;
			break;
		}

		return key;
	}

	/**
	 * Requests the current type with ALWAYS_RETURNED under that type's key, reading the token,
	 * device id and language afresh on every call, and hands the result to a
	 * FiltersRequestListener. isLoadFinished is cleared first so that a stop before the answer
	 * arrives makes onStart rejoin the request.
	 */
	private void loadData() {
		isLoadFinished = false;
		String authToken = SharedPreferencesManager.getAuthToken(getActivity());
		String deviceID = TorahApplication.getDeviceId(getActivity());
		String locale = SharedPreferencesManager.getApplicationLanguage(getActivity());
		switch (mCurrentFilterType) {
		case 0:
			// The ALWAYS_RETURNED expiry accepts a cached copy of any age, so a switch of type can be served
			// from the cache filled by refreshContent(true).
			mSpiceManager.execute(new GetFiltersTagsRequest(TorahApplication.convertFromJavaLocale(locale), authToken,
					deviceID), KEY_JSON_CACHE_TAGS, DurationInMillis.ALWAYS_RETURNED,
					new FiltersRequestListener());
			break;
		case 1:
			mSpiceManager.execute(new GetFiltersEventsRequest(TorahApplication.convertFromJavaLocale(locale),
					authToken, deviceID), KEY_JSON_CACHE_EVENTS,
					DurationInMillis.ALWAYS_RETURNED, new FiltersRequestListener());
			break;
		case 2:
			mSpiceManager.execute(new GetFiltersDatesRequest(TorahApplication.convertFromJavaLocale(locale), authToken,
					deviceID), KEY_JSON_CACHE_DATES, DurationInMillis.ALWAYS_RETURNED,
					new FiltersRequestListener());
			break;
		case 3:
			mSpiceManager.execute(new GetFiltersPeopleRequest(TorahApplication.convertFromJavaLocale(locale),
					authToken, deviceID), KEY_JSON_CACHE_PEOPLE,
					DurationInMillis.ALWAYS_RETURNED, new FiltersRequestListener());
			break;
		}
	}

	/**
	 * onFilterClick carries the filter id, the civil date and the type 0 to 3. onFilterDeselect
	 * follows a load with no first item on tablets. onDownloadFinished and onDownloadError report
	 * load outcomes and are replayed when the view is rebuilt.
	 */
	public interface OnFiltersListFragmentListener {
		public void onFilterClick(long id, String date, int type);

		public void onFilterDeselect();

		public void onDownloadFinished();

		public void onDownloadError();
	}
}
