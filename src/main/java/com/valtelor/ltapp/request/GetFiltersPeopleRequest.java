/*
 * Loads the person filters for a language and returns them as a FiltersList. The JSON array reply
 * is walked in order, and each element's count, id and name become a Filter with type code 3.
 * Because all three keys are required, a single incomplete element fails the request. An empty
 * array gives an empty list.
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

public class GetFiltersPeopleRequest extends SpringAndroidSpiceRequest<FiltersList> {

	private String language;
	private String deviceId;
	private String authToken;
	
	public GetFiltersPeopleRequest(String language, String authToken, String deviceId) {
		super(FiltersList.class);
		// A null retry policy disables retries, so one failed call ends the request.
		setRetryPolicy(null);
		this.authToken = authToken;	
		this.deviceId = deviceId;
		this.language = language;
	}

	@Override
	public FiltersList loadDataFromNetwork() throws Exception {
		
		String response = HttpManager.getFiltersPeople(language, authToken, deviceId);
		
		JSONArray jsonArray = new JSONArray(response);
		FiltersList filtersList = new FiltersList();
		List<Filter> people = new ArrayList<Filter>();		
		
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			
			// Like event filters, person filters carry an id and a name but no dates. The id read
			// here is stored as the filter id.
			int videosCount = jsonObject.getInt("count");
			long personId = jsonObject.getLong("id");		
			String name = jsonObject.getString("name");	
				
			Filter filter = new Filter();
			filter.setVideosCount(videosCount);
			filter.setId(personId);
			filter.setName(name);
			// person filter
			filter.setType(3);
			
			people.add(filter);
		}
		
		filtersList.setFilters(people);
		
		return filtersList;
	}

}
