/*
 * Shows a grid of items fetched through RoboSpice, for one of five list kinds (favorites, filter,
 * playlist, related, search) chosen by the static factory that built the fragment. onCreate copies
 * the arguments into fields. On first view creation, onCreateView shows the progress bar and calls
 * loadData, which picks a request from the type and filter and binds it to the cache key from
 * getJsonCacheKey. ItemsRequestListener records the outcome in isLoadFinished and isLoadError,
 * then either fills the adapter or shows the retry layout. The spice manager runs from onStart to
 * onStop; a restart either reloads after a language change or re-attaches a listener to a pending
 * request under the same key.
 */
package com.valtelor.ltapp.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.valtelor.ltapp.R;
import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.model.Item;
import com.valtelor.ltapp.model.ItemsList;
import com.valtelor.ltapp.request.GetFavoritesRequest;
import com.valtelor.ltapp.request.GetFilterDateVideosRequest;
import com.valtelor.ltapp.request.GetFilterEventVideosRequest;
import com.valtelor.ltapp.request.GetFilterPersonVideosRequest;
import com.valtelor.ltapp.request.GetFilterTagVideosRequest;
import com.valtelor.ltapp.request.GetPlaylistRequest;
import com.valtelor.ltapp.request.GetSearchRequest;
import com.valtelor.ltapp.service.TorahSpiceService;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.valtelor.ltapp.view.activity.MainActivity;
import com.valtelor.ltapp.view.activity.VideoDetailActivity;
import com.valtelor.ltapp.view.activity.VideosListActivity;
import com.valtelor.ltapp.view.adapter.ItemsListAdapter;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * A fragment representing a list of Items.
 */
public class VideosListFragment extends SherlockFragment {

    /**
     * List kinds stored under KEY_FRAGMENT_TYPE; loadData, getJsonCacheKey and onCreateView all
     * branch on them.
     */
    public static final int FRAGMENT_TYPE_FAVORITES = 1;
    public static final int FRAGMENT_TYPE_FILTER = 2;
    public static final int FRAGMENT_TYPE_PLAYLIST = 3;
    public static final int FRAGMENT_TYPE_RELATED = 4;
    public static final int FRAGMENT_TYPE_SEARCH = 5;

    /**
     * Argument keys written by the static factories and read back in onCreate; onItemClickListener
     * also uses several of them as intent extra names.
     */
    private static final String KEY_FRAGMENT_TYPE = "fragment_type";
    private static final String KEY_PLAYLIST_ID = "playlist_id";
    private static final String KEY_FILTER = "filter";
    private static final String KEY_SEARCH_QUERY = "search_query";
    private static final String KEY_FILTER_DATE = "filter_date";
    private static final String KEY_FILTER_ID = "filter_id";
    private static final String KEY_VIDEO_ID = "video_id";

    private TextView mEmptyView = null;

    private GridView mGridView = null;

    private ProgressBar mProgressBar = null;

    private RelativeLayout mConnectionErrorLayout = null;

    /**
     * Language captured when the view is first created; onStart compares it with the current
     * preference to decide whether to reload.
     */
    private String mLanguage = null;

    // Determines if this fragment has just been created; cleared on the first start
    private boolean isFirstRun = true;
    // Flag set on load result of the request, determines if that request resulted in an error
    private boolean isLoadError = false;
    // Flag set on load result of the request, determines if that request is finished
    private boolean isLoadFinished = false;

    /**
     * Filter kind 0 to 3 (tag, event, date, person), used only by the FILTER and RELATED types;
     * onCreate overwrites the -1 with 0 when the argument is absent, because Bundle.getInt returns
     * 0 for missing keys.
     */
    private int mFilter = -1;

    private int mFragmentType = -1;

    /**
     * Date used only when mFilter is 2; the other filter kinds use mFilterId instead.
     */
    private String mFilterDate = null;

    /**
     * Search text for the SEARCH type; it also forms part of that type's cache key.
     */
    private String mSearchQuery = null;

    /**
     * Id of the tag, event or person for filter kinds 0, 1 and 3.
     */
    private long mFilterId = -1;

    private long mPlaylistId = -1;

    /**
     * Id of the video whose related list is shown; onRequestSuccess drops this id from the
     * results.
     */
    private long mVideoId = -1;

    // Fragment list
    private ItemsListAdapter mGridViewAdapter = null;

    // Web service manager
    private SpiceManager mSpiceManager = null;

    // ///////////////////////////////////////////////////////////////////////////
    // ////////////////////////////// Basic Class Callbacks //////////////////////
    // ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments that the chosen factory did not set come back as Bundle defaults (0 for ints
        // and longs, null for strings); for example, a favorites instance ends up with mFilter 0
        // and mPlaylistId 0.
        mFilter = getArguments().getInt(KEY_FILTER);
        mFragmentType = getArguments().getInt(KEY_FRAGMENT_TYPE);
        mFilterDate = getArguments().getString(KEY_FILTER_DATE);
        mFilterId = getArguments().getLong(KEY_FILTER_ID);
        mPlaylistId = getArguments().getLong(KEY_PLAYLIST_ID);
        mSearchQuery = getArguments().getString(KEY_SEARCH_QUERY);
        mVideoId = getArguments().getLong(KEY_VIDEO_ID);

        // The manager is only created here; onStart starts it and onStop stops it, so requests are
        // tied to the visible lifecycle.
        mSpiceManager = new SpiceManager(TorahSpiceService.class);

        // The adapter outlives views, so a recreated view reattaches the same items without a new
        // request.
        mGridViewAdapter = new ItemsListAdapter(getActivity());
    }

    /**
     * Builds the view and sets which of progress bar, grid and error layout is visible. On the
     * first creation it starts the load. On later creations, such as returning from the back
     * stack, it restores the state saved in the load flags.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = null;
        // Inflate the views if this is the filters list (we are initializing the left panel in a tablet)
        if (mFragmentType == FRAGMENT_TYPE_FILTER
                && TorahApplication.isDeviceTablet(getActivity())) {
            rootView = inflater
                    .inflate(R.layout.fragment_videos_list_type_filter, container, false);
        }
        // Inflate the regular views
        else {
            rootView = inflater.inflate(R.layout.fragment_videos_list, container, false);
        }
        // The assert is only active when assertions are enabled at run time; otherwise a null
        // layout would fail at the findViewById call below.
        assert rootView != null;

        mEmptyView = (TextView) rootView.findViewById(R.id.fragment_videos_list_text_empty);

        mGridView = (GridView) rootView.findViewById(R.id.fragment_videos_list_gridview);
        mGridView.setOnItemClickListener(onItemClickListener);
        mGridView.setAdapter(mGridViewAdapter);

        mProgressBar = (ProgressBar) rootView
                .findViewById(R.id.fragment_videos_list_progressbar);

        mConnectionErrorLayout = (RelativeLayout) rootView
                .findViewById(R.id.fragment_videos_list_layout_error);

        Button button = (Button) rootView.findViewById(R.id.fragment_videos_list_button_error);
        button.setOnClickListener(onConnectionErrorButtonClickListener);

        // The first load runs here and not in onStart; the first onStart only clears isFirstRun,
        // so the request is issued once.
        if (isFirstRun) {
            mLanguage = SharedPreferencesManager.getApplicationLanguage(getActivity());

            mConnectionErrorLayout.setVisibility(View.INVISIBLE);
            mGridView.setVisibility(View.INVISIBLE);
            mEmptyView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);

            loadData();
        } else {
            // Three cases are restored: finished with an error shows the retry layout; finished
            // successfully shows the grid; a load still running keeps the progress bar visible
            // until the listener reports.
            if (isLoadFinished) {
                if (isLoadError) {
                    mConnectionErrorLayout.setVisibility(View.VISIBLE);
                    mGridView.setVisibility(View.INVISIBLE);
                    mProgressBar.setVisibility(View.INVISIBLE);
                } else {
                    mConnectionErrorLayout.setVisibility(View.INVISIBLE);
                    // The empty view is registered again on the new grid so that an empty adapter
                    // shows the placeholder text instead of a blank area.
                    mGridView.setEmptyView(mEmptyView);
                    mGridView.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            } else {
                mConnectionErrorLayout.setVisibility(View.INVISIBLE);
                mEmptyView.setVisibility(View.INVISIBLE);
                mGridView.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the existing items on return; it does not fetch anything.
        mGridViewAdapter.notifyDataSetChanged();
    }

    /**
     * Starts the manager on every start. After the first start, it reloads if the language
     * preference changed outside MainActivity. Otherwise it reconnects to a request that may still
     * be running under the current cache key.
     */
    @Override
    public void onStart() {
        super.onStart();

        mSpiceManager.start(getActivity());

        if (!isFirstRun) {
            String language = SharedPreferencesManager.getApplicationLanguage(getActivity());

            // Outside the MainActivity, reload if the language has changed
            if (!(getActivity() instanceof MainActivity) && !mLanguage.equals(language)) {

                mConnectionErrorLayout.setVisibility(View.INVISIBLE);
                mGridView.setVisibility(View.INVISIBLE);
                mEmptyView.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);

                loadData();

                // The new language is stored only after loadData is issued, so the next comparison
                // uses it.
                mLanguage = language;
            } else {
                // Stopping the manager in onStop detaches listeners, so a request begun before the
                // stop needs a fresh listener to deliver its result; the key must match the one
                // loadData used.
                mSpiceManager.addListenerIfPending(ItemsList.class, getJsonCacheKey(),
                        new ItemsRequestListener());
            }
        } else {
            isFirstRun = false;
        }
    }

    /**
     * shouldStop runs before super.onStop, which unbinds the manager from the activity while the
     * fragment is still in a consistent state.
     */
    @Override
    public void onStop() {
        mSpiceManager.shouldStop();

        super.onStop();
    }

    // ///////////////////////////////////////////////////////////////////////////
    // ////////////////////////////// Static Constructors ////////////////////////
    // ///////////////////////////////////////////////////////////////////////////

    public static VideosListFragment newFavoritesInstance() {
        // Creates a favorites list; only the type is stored, so filter, ids and query take Bundle
        // defaults in onCreate.
        VideosListFragment fragment = new VideosListFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_FRAGMENT_TYPE, FRAGMENT_TYPE_FAVORITES);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * filterType selects the request in loadData (0 tag, 1 event, 2 date, 3 person); filterDate
     * matters only for type 2 and filterId only for the others.
     */
    public static VideosListFragment newFilterInstance(int filterType, String filterDate, long filterId) {
        VideosListFragment fragment = new VideosListFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_FRAGMENT_TYPE, FRAGMENT_TYPE_FILTER);
        args.putInt(KEY_FILTER, filterType);
        args.putString(KEY_FILTER_DATE, filterDate);
        args.putLong(KEY_FILTER_ID, filterId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Creates a list for one playlist; getJsonCacheKey gives it a key such as "playlist_7" for id
     * 7.
     */
    public static VideosListFragment newPlaylistInstance(long playlistId) {
        VideosListFragment fragment = new VideosListFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_FRAGMENT_TYPE, FRAGMENT_TYPE_PLAYLIST);
        args.putLong(KEY_PLAYLIST_ID, playlistId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Same filter arguments as newFilterInstance, plus videoId, which onRequestSuccess removes
     * from the result so the current video is not listed as related to itself.
     */
    public static VideosListFragment newRelatedInstance(long videoId, int filterType,
            String filterDate, long filterId) {
        VideosListFragment fragment = new VideosListFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_FRAGMENT_TYPE, FRAGMENT_TYPE_RELATED);
        args.putInt(KEY_FILTER, filterType);
        args.putString(KEY_FILTER_DATE, filterDate);
        args.putLong(KEY_FILTER_ID, filterId);
        args.putLong(KEY_VIDEO_ID, videoId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Creates a search list; each distinct query gets its own cache entry through getJsonCacheKey.
     */
    public static VideosListFragment newSearchInstance(String query) {
        VideosListFragment fragment = new VideosListFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_FRAGMENT_TYPE, FRAGMENT_TYPE_SEARCH);
        args.putString(KEY_SEARCH_QUERY, query);
        fragment.setArguments(args);

        return fragment;

    }

    // ///////////////////////////////////////////////////////////////////////////
    // ////////////////////////////// Fragment Callbacks /////////////////////////
    // ///////////////////////////////////////////////////////////////////////////

    public void loadData(int filterType, String filterDate, long filterId) {
        // Switches an existing fragment to a different filter, for example when a filter panel
        // changes the selection. The fields change first so the request and getJsonCacheKey use
        // the new values. The view must already exist, because the visibility calls below use its
        // widgets. The fragment type is left unchanged.
        mFilter = filterType;
        mFilterDate = filterDate;
        mFilterId = filterId;

        mConnectionErrorLayout.setVisibility(View.INVISIBLE);
        mEmptyView.setVisibility(View.INVISIBLE);
        mGridView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);

        loadData();
    }

    // ///////////////////////////////////////////////////////////////////////////
    // ////////////////////////////// Requests ///////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////

    private void loadData() {
        // Marks the load as running so a view recreated before the result arrives shows the
        // progress bar instead of stale content.
        isLoadFinished = false;

        String language;
        String token;
        String deviceId;

        // Language, token and device id are read again on each call, so a retry or reload picks up
        // a new login or language setting.
        language = TorahApplication.convertFromJavaLocale(SharedPreferencesManager.getApplicationLanguage(getActivity()));
        token = SharedPreferencesManager.getAuthToken(getActivity());
        deviceId = TorahApplication.getDeviceId(getActivity());

        // Filter types: 0 = tag, 1 = event, 2 = date, 3 = person
        switch (mFragmentType) {
            case FRAGMENT_TYPE_FAVORITES:
                // A logged-in user fetches favorites from the network; ALWAYS_EXPIRED means cached
                // data never satisfies the request, and the response is stored under the
                // "favorites" key.
                if (TorahApplication.isUserLoggedIn(getActivity())) {
                    mSpiceManager.execute(new GetFavoritesRequest(language, token, deviceId),
                            getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED,
                            new ItemsRequestListener());
                } else {
                    // Without a login, no network call is made; ALWAYS_RETURNED accepts a cached
                    // entry of any age, and onRequestSuccess turns a null result into an empty
                    // grid.
                    mSpiceManager.getFromCache(ItemsList.class, getJsonCacheKey(),
                            DurationInMillis.ALWAYS_RETURNED, new ItemsRequestListener());
                }
                break;
            case FRAGMENT_TYPE_FILTER:
                // Filter kinds outside 0 to 3 issue no request, so the progress bar stays visible
                // and isLoadFinished stays false.
                switch (mFilter) {
                    case 0:
                        mSpiceManager.execute(new GetFilterTagVideosRequest(mFilterId, true,
                                language, token, deviceId), getJsonCacheKey(),
                                DurationInMillis.ALWAYS_EXPIRED, new ItemsRequestListener());
                        break;
                    case 1:
                        mSpiceManager.execute(new GetFilterEventVideosRequest(mFilterId, true,
                                language, token, deviceId), getJsonCacheKey(),
                                DurationInMillis.ALWAYS_EXPIRED, new ItemsRequestListener());
                        break;
                    case 2:
                        mSpiceManager.execute(new GetFilterDateVideosRequest(mFilterDate, true,
                                language, token, deviceId), getJsonCacheKey(),
                                DurationInMillis.ALWAYS_EXPIRED, new ItemsRequestListener());
                        break;
                    case 3:
                        mSpiceManager.execute(new GetFilterPersonVideosRequest(mFilterId, true,
                                language, token, deviceId), getJsonCacheKey(),
                                DurationInMillis.ALWAYS_EXPIRED, new ItemsRequestListener());
                        break;
                }
                break;
            case FRAGMENT_TYPE_PLAYLIST:
                mSpiceManager.execute(new GetPlaylistRequest(mPlaylistId, language, token,
                        deviceId), getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED,
                        new ItemsRequestListener());
                break;
            case FRAGMENT_TYPE_RELATED:
                // These mirror the FILTER branch but pass false instead of true, and
                // getJsonCacheKey gives them separate "_related_content" keys.
                switch (mFilter) {
                    case 0:
                        mSpiceManager.execute(new GetFilterTagVideosRequest(mFilterId, false,
                                language, token, deviceId), getJsonCacheKey(),
                                DurationInMillis.ALWAYS_EXPIRED, new ItemsRequestListener());
                        break;
                    case 1:
                        mSpiceManager.execute(new GetFilterEventVideosRequest(mFilterId, false,
                                language, token, deviceId), getJsonCacheKey(),
                                DurationInMillis.ALWAYS_EXPIRED, new ItemsRequestListener());
                        break;
                    case 2:
                        mSpiceManager.execute(new GetFilterDateVideosRequest(mFilterDate, false,
                                language, token, deviceId), getJsonCacheKey(),
                                DurationInMillis.ALWAYS_EXPIRED, new ItemsRequestListener());
                        break;
                    case 3:
                        mSpiceManager.execute(new GetFilterPersonVideosRequest(mFilterId, false,
                                language, token, deviceId), getJsonCacheKey(),
                                DurationInMillis.ALWAYS_EXPIRED, new ItemsRequestListener());
                        break;
                }
                break;
            case FRAGMENT_TYPE_SEARCH:
                mSpiceManager.execute(new GetSearchRequest(mSearchQuery, language, token, deviceId),
                        getJsonCacheKey(), DurationInMillis.ALWAYS_EXPIRED,
                        new ItemsRequestListener());
                break;
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // ////////////////////////////// Utility Methods ////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////

    /**
     * Creates a Json cache key based on the fragment type. The key is used to
     * distinguish requests in the service manager's cache.
     * 
     * @return the cache key, or an empty string for an unknown type
     */
    private String getJsonCacheKey() {
        // The key links loadData, getFromCache and addListenerIfPending to the same cache entry,
        // so all three must compute it from the same fields. Examples: filter type 0 with id 42
        // gives "tag_42_content", while a related list for the same tag gives
        // "tag_42_related_content", so filter and related lists never share an entry. Each search
        // query has its own entry, e.g. "search_abc".
        String key = "";
        if (mFragmentType == FRAGMENT_TYPE_FAVORITES) {
            key = "favorites";
        } else if (mFragmentType == FRAGMENT_TYPE_FILTER) {
            switch (mFilter) {
                case 0:
                    key = "tag_" + mFilterId + "_content";
                    break;
                case 1:
                    key = "event_" + mFilterId + "_content";
                    break;
                case 2:
                    key = "date_" + mFilterDate + "_content";
                    break;
                case 3:
                    key = "person_" + mFilterId + "_content";
                    break;
            }
        } else if (mFragmentType == FRAGMENT_TYPE_PLAYLIST) {
            key = "playlist_" + mPlaylistId;
        } else if (mFragmentType == FRAGMENT_TYPE_RELATED) {
            switch (mFilter) {
                case 0:
                    key = "tag_" + mFilterId + "_related_content";
                    break;
                case 1:
                    key = "event_" + mFilterId + "_related_content";
                    break;
                case 2:
                    key = "date_" + mFilterDate + "_related_content";
                    break;
                case 3:
                    key = "person_" + mFilterId + "_related_content";
                    break;
            }
        } else if (mFragmentType == FRAGMENT_TYPE_SEARCH) {
            // A null query still yields a key, because string concatenation turns null into the
            // text "null".
            key = "search_" + mSearchQuery;
        }
        return key;
    }

    /**
     * On item click, launch detail activity
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        // The item is looked up by position in the adapter, and the id passed to the new activity
        // is the row id the adapter reports for that position. Items whose type is neither "video"
        // nor "playlist" are ignored.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Item selectedItem = (Item) mGridViewAdapter.getItem(position);

            if (selectedItem.getType().equals("video")) {
                Intent intent = new Intent(getActivity(), VideoDetailActivity.class);

                // The list's own context (filter, type, playlist) is passed along with the tapped
                // video id, so the detail screen can rebuild the list the video came from.
                intent.putExtra(KEY_FILTER_DATE, mFilterDate);
                intent.putExtra(KEY_FILTER_ID, mFilterId);
                // The filter type is sent under the literal key "filter_type", not KEY_FILTER, so
                // the receiving activity must read that name.
                intent.putExtra("filter_type", mFilter);
                intent.putExtra(KEY_FRAGMENT_TYPE, mFragmentType);
                intent.putExtra(KEY_PLAYLIST_ID, mPlaylistId);
                intent.putExtra(KEY_VIDEO_ID, id);

                startActivity(intent);
            } else if (selectedItem.getType().equals("playlist")) {
                Intent intent = new Intent(getActivity(), VideosListActivity.class);

                // A tapped playlist opens as a new list activity set to the PLAYLIST type; only
                // the type and playlist id are passed.
                intent.putExtra(KEY_FRAGMENT_TYPE, FRAGMENT_TYPE_PLAYLIST);
                intent.putExtra(KEY_PLAYLIST_ID, id);

                startActivity(intent);
            }

        }
    };

    private View.OnClickListener onConnectionErrorButtonClickListener = new View.OnClickListener() {
        // Retries the last load with the current fields; loadData resets isLoadFinished, and the
        // listener decides what is shown next.
        @Override
        public void onClick(View v) {
            mConnectionErrorLayout.setVisibility(View.INVISIBLE);
            mGridView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);

            loadData();
        }
    };

    // ///////////////////////////////////////////////////////////////////////////
    // ////////////////////////////// Nested Classes /////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////

    private class ItemsRequestListener implements RequestListener<ItemsList> {
        /**
         * Handles the outcome of every request from loadData and of the cache lookup for
         * favorites. Setting the flags first lets onCreateView restore the right state if the view
         * is rebuilt later.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            isLoadError = true;
            isLoadFinished = true;

            mProgressBar.setVisibility(View.INVISIBLE);
            mGridView.setVisibility(View.INVISIBLE);
            mConnectionErrorLayout.setVisibility(View.VISIBLE);

            // Only HTTP client errors are examined further; any other failure just leaves the
            // retry layout visible.
            if (spiceException.getCause() instanceof HttpClientErrorException) {
                HttpClientErrorException httpClientErrorException = ((HttpClientErrorException) spiceException
                        .getCause());

                // If the error code is 403 (Forbidden)
                if (httpClientErrorException.getStatusCode().equals(HttpStatus.FORBIDDEN)) {

                    // Invalidate the authentication token
                    SharedPreferencesManager.resetAuthToken(getActivity());

                    // Return to the MainActivity, asking it to refresh without a toast
                    Intent mainActivityIntent = new Intent(getActivity(), MainActivity.class);
                    // The flags tell MainActivity to refresh without a toast;
                    // FLAG_ACTIVITY_CLEAR_TOP finishes activities above an existing MainActivity
                    // in the task, so the user lands back on it.
                    mainActivityIntent.putExtra("needs_refresh", true);
                    mainActivityIntent.putExtra("needs_refresh_toast", false);
                    mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainActivityIntent);

                }
            }
        }

        @Override
        public void onRequestSuccess(ItemsList itemsList) {

            // Both flags are set before the widgets change, so a view rebuilt after this point
            // shows the grid.
            isLoadError = false;
            isLoadFinished = true;

            mProgressBar.setVisibility(View.INVISIBLE);
            mGridView.setVisibility(View.VISIBLE);
            // With the empty view registered, the grid shows the placeholder text itself when the
            // adapter has no items.
            mGridView.setEmptyView(mEmptyView);
            mEmptyView.setVisibility(View.INVISIBLE);

            // No list received, show an empty grid
            if (itemsList == null) {
                mGridViewAdapter.setAdapterList(new ArrayList<Item>());
            } else {
                List<Item> list = itemsList.getItems();

                // Find the video id in the video list received, and remove it
                if (mFragmentType == FRAGMENT_TYPE_RELATED) {
                    Item itemToBeRemoved = null;

                    for (Item item : list) {
                        long itemId = item.getId();
                        if (itemId == mVideoId) {
                            itemToBeRemoved = item;
                        }
                    }

                    list.remove(itemToBeRemoved);
                }

                // Replacing the adapter list makes the grid show the new results, or the empty
                // view if the list is empty.
                mGridViewAdapter.setAdapterList(list);
            }
        }

    }

}
