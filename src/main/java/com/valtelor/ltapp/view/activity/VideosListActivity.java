package com.valtelor.ltapp.view.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.SearchView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valtelor.ltapp.R;
import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.view.fragment.VideosListFragment;

/**
 * An activity that handles returning a list of videos to the user.
 */
public class VideosListActivity extends SherlockFragmentActivity {

    /**
     * -1 means unset. onCreate replaces it with the intent extra, defaulting to 5. Types: 1
     * favorites, 2 filter, 3 playlist, 4 related, 5 search.
     */
    private int mFragmentType = -1;
    private String mSearchQuery = null;

    /**
     * Intent extra keys read in onCreate. Callers pick the list through EXTRA_FRAGMENT_TYPE; the
     * other extras matter only to the types that read them.
     */
    public static final String EXTRA_FRAGMENT_TYPE = "fragment_type";

    public static final String EXTRA_FILTER_TYPE = "filter_type";
    public static final String EXTRA_FILTER_DATE = "filter_date";
    public static final String EXTRA_FILTER_ID = "filter_id";
    public static final String EXTRA_PLAYLIST_ID = "playlist_id";
    public static final String EXTRA_VIDEO_ID = "video_id";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videos_list);

        // Enable the upButton in the actionBar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Set the deviceLayout for the device.
        TorahApplication.setDeviceLayout(this);

        Intent intent = getIntent();

        // First get the fragment type to display.
        // Default to a search fragment in case mFragmentType is not set properly in an activity.
        mFragmentType = intent.getIntExtra(EXTRA_FRAGMENT_TYPE, VideosListFragment.FRAGMENT_TYPE_SEARCH);

        // Only the search type reads a query. If the intent action is neither SEARCH nor VIEW,
        // mSearchQuery stays null, and both the title and the search fragment get null.
        if (mFragmentType == VideosListFragment.FRAGMENT_TYPE_SEARCH) {

            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                // Get the query we will use to display and to 
                // initialize the Loader with query data.
                mSearchQuery = intent.getStringExtra(SearchManager.QUERY);

            }

            // Handle search suggestion selected.
            else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                assert intent.getData() != null;
                // Get query to display and to initialize the Loader with query data.
                String query = intent.getData().toString();

                // Wrap the query term in quotation marks.
                mSearchQuery = "\"" + query + "\"";
            }
        }
        // Set actionBar title.
        setActivityTitle();

        // After a configuration change the retained fragment is already in the container. Building
        // a new one here would replace it and lose its state, so a fragment is created only when
        // the container is empty.
        if (getSupportFragmentManager().findFragmentById(R.id.activity_videos_list_framelayout) == null) {
            // Create the fragment to filter to results.
            VideosListFragment itemsListFragment = new VideosListFragment();
            // Setup the fragment to correctly display the results,
            // depending on the fragment type.
            switch (mFragmentType) {
                // Get the FavoriteInstance.
                case VideosListFragment.FRAGMENT_TYPE_FAVORITES:
                    itemsListFragment = VideosListFragment.newFavoritesInstance();
                    break;
                // Get the FilterInstance.
                case VideosListFragment.FRAGMENT_TYPE_FILTER:
                    // Get the filter extras.
                    String filterDate = intent.getStringExtra(EXTRA_FILTER_DATE);
                    // Missing extras arrive as -1 (or null for the date) and are passed to the
                    // fragment unchanged.
                    long filterId = intent.getLongExtra(EXTRA_FILTER_ID, -1);
                    int filterType = intent.getIntExtra(EXTRA_FILTER_TYPE, -1);

                    itemsListFragment = VideosListFragment.newFilterInstance(filterType, filterDate,
                            filterId);
                    break;
                // Get the PlaylistInstance.
                case VideosListFragment.FRAGMENT_TYPE_PLAYLIST:
                    long playlistId = intent.getLongExtra(EXTRA_PLAYLIST_ID, -1);
                    itemsListFragment = VideosListFragment.newPlaylistInstance(playlistId);
                    break;
                // Get the RelatedInstance.
                case VideosListFragment.FRAGMENT_TYPE_RELATED:
                    // Get the filter extras.
                    String relatedFilterDate = intent.getStringExtra(EXTRA_FILTER_DATE);
                    long relatedFilterId = intent.getLongExtra(EXTRA_FILTER_ID, -1);
                    int relatedFilterType = intent.getIntExtra(EXTRA_FILTER_TYPE, -1);
                    // The related list needs the current video's id as well as the same filter
                    // extras as type 2.
                    long videoId = intent.getLongExtra(EXTRA_VIDEO_ID, -1);

                    itemsListFragment = VideosListFragment.newRelatedInstance(videoId, relatedFilterType,
                            relatedFilterDate, relatedFilterId);

                    break;
                // Get the SearchInstance.
                case VideosListFragment.FRAGMENT_TYPE_SEARCH:
                    // The query is either the raw search text or, for a chosen suggestion, the
                    // quoted data string. For example, abc becomes "abc".
                    itemsListFragment = VideosListFragment.newSearchInstance(mSearchQuery);
                    break;
            }
            // Keep the menu available for every fragment.
            itemsListFragment.setHasOptionsMenu(true);
            // Keep the fragment between configuration changes.
            itemsListFragment.setRetainInstance(true);

            // Add the fragment to the activity through the fragment manager.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_videos_list_framelayout, itemsListFragment)
                    .commit();

        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Send analytic data only for a search list.
        if (mFragmentType == VideosListFragment.FRAGMENT_TYPE_SEARCH) {
            // Get the default tracker to send data to GA.
            Tracker tracker = ((TorahApplication) getApplication()).getTracker();
            // Send the search query to the default tracker.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Search")
                    .setAction("User Searched with Query")
                    .setLabel(mSearchQuery)
                    .setValue(1)
                    .build());
        }

    }

    /**
     * Only types 1 to 5 change the title. Any other value leaves the activity's existing title in
     * place.
     */
    private void setActivityTitle() {

        switch (mFragmentType) {
            case VideosListFragment.FRAGMENT_TYPE_FAVORITES:
                setTitle(getString(R.string.title_activity_favorites));
                break;
            case VideosListFragment.FRAGMENT_TYPE_FILTER:
                setTitle(getString(R.string.title_activity_filtered_results));
                break;
            case VideosListFragment.FRAGMENT_TYPE_PLAYLIST:
                setTitle(getString(R.string.title_activity_playlist));
                break;
            case VideosListFragment.FRAGMENT_TYPE_RELATED:
                setTitle(getString(R.string.title_activity_related_videos));
                break;
            case VideosListFragment.FRAGMENT_TYPE_SEARCH:
                // The search list is titled with the query itself, including the added quotes for
                // a suggestion.
                setTitle(mSearchQuery);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Get menu to inflate the proper layout.
        getSupportMenuInflater().inflate(R.menu.activity_videos_list, menu);

        // For all >Gingerbread usages of the app get the system search interface to display.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            // Retrieve the SearchView and plug it into SearchManager.
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

            // The platform SearchView action view exists only from API 11, which is why this cast
            // sits inside the version check.
            SearchView searchView = (SearchView) menu.findItem(R.id.activity_videos_list_action_search)
                    .getActionView();

            // Set the SearchView to use the searchable info of this activity.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            // Enable the searchView to use refinement queries.
            searchView.setQueryRefinementEnabled(true);

        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // true marks the item as handled. Ids not matched below defer to the superclass.
        boolean isSupered = true;
        Intent intent;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.activity_videos_list_action_feedback:
                intent = new Intent(this, FeedbackActivity.class);
                startActivity(intent);
                break;
            case R.id.activity_videos_list_action_donate:
                intent = new Intent(this, DonateActivity.class);
                startActivity(intent);
                break;
            case R.id.activity_videos_list_action_favorites:
                // This starts a new instance of this same activity rather than swapping fragments,
                // so Back returns to the current list.
                intent = new Intent(this, VideosListActivity.class);
                // Put the fragment type in the extras, so the appropriate fragment is called.
                intent.putExtra(EXTRA_FRAGMENT_TYPE, VideosListFragment.FRAGMENT_TYPE_FAVORITES);
                startActivity(intent);
                break;
            case R.id.activity_videos_list_action_settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.activity_videos_list_action_search:
                // Before Honeycomb the search interface is called up manually.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    onSearchRequested();
                }
                break;
            default:
                isSupered = super.onOptionsItemSelected(item);
        }

        return isSupered;
    }

}
