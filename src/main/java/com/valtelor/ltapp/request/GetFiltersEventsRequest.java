/*
 * Loads the event filters for a language and returns them as a FiltersList. Each element of the
 * JSON array reply must have count, id and name, and becomes a Filter with type code 1, in array
 * order. A missing key fails the whole request, while an empty array yields an empty list.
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

public class GetFiltersEventsRequest extends SpringAndroidSpiceRequest<FiltersList> {

	private String language;
	private String deviceId;
	private String authToken;
	
	public GetFiltersEventsRequest(String language, String authToken, String deviceId) {
		super(FiltersList.class);
		// A null retry policy means a failure goes to the listener without a retry.
		setRetryPolicy(null);
		this.authToken = authToken;	
		this.deviceId = deviceId;
		this.language = language;
	}

	@Override
	public FiltersList loadDataFromNetwork() throws Exception {
		
		String response = HttpManager.getFiltersEvents(language, authToken, deviceId);
		
		JSONArray jsonArray = new JSONArray(response);
		FiltersList filtersList = new FiltersList();
		List<Filter> events = new ArrayList<Filter>();		
		
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			
			// Events are identified by id and name rather than by dates. Type 1 sets them apart
			// from the date filters (2) and person filters (3).
			int videosCount = jsonObject.getInt("count");
			long eventId = jsonObject.getLong("id");		
			String name = jsonObject.getString("name");	
				
			Filter filter = new Filter();
			filter.setVideosCount(videosCount);
			filter.setId(eventId);
			filter.setName(name);
			// event filter
			filter.setType(1);
			
			events.add(filter);
		}
		
		filtersList.setFilters(events);
		
		return filtersList;
	}

}
