/*
 * Loads the available date filters for a language and returns them as a FiltersList. Each element
 * of the JSON array reply becomes a Filter with type code 2, in array order. The count, civil date
 * and Hebrew date keys are all required, so one incomplete element fails the whole request. An
 * empty array gives an empty list.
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

public class GetFiltersDatesRequest extends SpringAndroidSpiceRequest<FiltersList> {

	private String language;
	private String deviceId;
	private String authToken;
	
	public GetFiltersDatesRequest(String language, String authToken, String deviceId) {
		super(FiltersList.class);
		// With a null retry policy, a failed fetch is not attempted again.
		setRetryPolicy(null);
		this.authToken = authToken;	
		this.deviceId = deviceId;
		this.language = language;
	}

	@Override
	public FiltersList loadDataFromNetwork() throws Exception {
		
		String response = HttpManager.getFiltersDates(language, authToken, deviceId);
		
		JSONArray jsonArray = new JSONArray(response);
		FiltersList filtersList = new FiltersList();
		List<Filter> dates = new ArrayList<Filter>();		
		
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			
			// count must be an integer-valued number, or getInt throws.
			int videosCount = jsonObject.getInt("count");
			String dateCivil = jsonObject.getString("date_civil");		
			String dateHebrew = jsonObject.getString("date_hebrew");	
				
			Filter filter = new Filter();
			filter.setVideosCount(videosCount);
			filter.setDateCivil(dateCivil);
			// Date filters set only the two dates and the count; no id or name is assigned.
			filter.setDateHebrew(dateHebrew);
			// date filter
			filter.setType(2);
			
			dates.add(filter);
		}
		
		filtersList.setFilters(dates);
		
		return filtersList;
	}

}
