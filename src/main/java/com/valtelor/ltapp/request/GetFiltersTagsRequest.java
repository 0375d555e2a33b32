/*
 * Fetches the filter tags for a language and turns the JSON array in the response into a
 * FiltersList, with one Filter per element in response order.
 */
package com.valtelor.ltapp.request;

import com.valtelor.ltapp.model.Filter;
import com.valtelor.ltapp.model.FiltersList;
import com.valtelor.ltapp.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetFiltersTagsRequest extends SpringAndroidSpiceRequest<FiltersList> {
	
	private String authToken;
	private String deviceId;
	private String language;
	
	public GetFiltersTagsRequest(String language, String authToken, String deviceId) {
		super(FiltersList.class);
		// With the retry policy cleared, a failed load is reported to the caller instead of being
		// retried by RoboSpice.
		setRetryPolicy(null);
		this.authToken = authToken;
		this.deviceId = deviceId;
		this.language = language;
	}

	@Override
	public FiltersList loadDataFromNetwork() throws Exception {		
		String response = HttpManager.getFiltersTags(language, authToken, deviceId);
		JSONArray tagsArray = new JSONArray(response);
		FiltersList filtersList = new FiltersList();
		List<Filter> tags = new ArrayList<Filter>();
		for(int i = 0; i < tagsArray.length(); i ++){
			JSONObject tagObject = tagsArray.getJSONObject(i);
			// The count, id and name keys are all required, so one element missing any of them
			// throws and fails the whole request rather than skipping that tag.
			int count = tagObject.getInt("count");
			long id = tagObject.getLong("id");
			String name = tagObject.getString("name");
			Filter filter = new Filter();
			filter.setVideosCount(count);
			filter.setId(id);
			filter.setName(name);
			// Type is fixed at 0 for every filter built here.
			filter.setType(0);
			tags.add(filter);			
		}
		filtersList.setFilters(tags);
		return filtersList;
	}

}
