package com.valtelor.ltapp.utility;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.valtelor.ltapp.TorahApplication;

import java.util.Locale;

import org.json.JSONArray;

/**
 * Answers the search box with the titles the server suggests for the text typed so far (authority
 * "com.valtelor.ltapp.suggestions"). Each suggestion's intent data is its title, which
 * VideosListActivity receives as ACTION_VIEW data and searches for in quotes. The provider is read
 * only; the system calls query on a binder thread, so the blocking request is allowed there.
 */
public class SearchSuggestionsProvider extends ContentProvider {

	private static final String TAG = SearchSuggestionsProvider.class.getSimpleName();

	private static final String[] COLUMNS = {
			BaseColumns._ID,
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA
	};

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * searchable.xml sets searchSuggestSelection to " ?", so the typed text is the first selection
	 * argument; without one it is the last path segment of the uri. An empty text, or any failure,
	 * gives an empty cursor.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);

		String query = null;
		if (selectionArgs != null && selectionArgs.length > 0) {
			query = selectionArgs[0];
		} else if (uri != null && !SearchManager.SUGGEST_URI_PATH_QUERY.equals(uri.getLastPathSegment())) {
			query = uri.getLastPathSegment();
		}
		if (query == null || query.trim().length() == 0) {
			return cursor;
		}

		Context context = getContext();
		String language = SharedPreferencesManager.getApplicationLanguage(context);
		if (language == null) {
			language = Locale.getDefault().getLanguage();
		}
		String authToken = SharedPreferencesManager.getAuthToken(context);
		String deviceId = TorahApplication.getDeviceId(context);

		try {
			String response = HttpManager.getSearchAutocomplete(query.trim(),
					TorahApplication.convertFromJavaLocale(language), authToken, deviceId);
			// The reply is a top-level array of titles.
			JSONArray titles = new JSONArray(response);
			for (int i = 0; i < titles.length(); i++) {
				String title = titles.getString(i);
				cursor.addRow(new Object[]{i, title, title});
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not load search suggestions.");
			e.printStackTrace();
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return SearchManager.SUGGEST_MIME_TYPE;
	}

	/**
	 * The suggestions come from the server, so nothing can be written: the three writers change
	 * nothing.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
