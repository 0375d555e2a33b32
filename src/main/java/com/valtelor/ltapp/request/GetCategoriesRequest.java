package com.valtelor.ltapp.request;

import com.valtelor.ltapp.model.CategoriesList;
import com.valtelor.ltapp.model.Category;
import com.valtelor.ltapp.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.List;

/**
 * Loads the categories of the "Inspire me" tab for a language, given as a top-level JSON array of
 * objects. The list is never null; an empty array gives an empty list.
 */
public class GetCategoriesRequest extends SpringAndroidSpiceRequest<CategoriesList> {

	private String authToken;
	private String deviceId;
	private String language;

	public GetCategoriesRequest(String language, String authToken, String deviceId) {
		super(CategoriesList.class);
		// A null retry policy means a failed load is reported at once, not retried.
		setRetryPolicy(null);
		this.authToken = authToken;
		this.deviceId = deviceId;
		this.language = language;
	}

	@Override
	public CategoriesList loadDataFromNetwork() throws Exception {
		String response = HttpManager.getCategories(language, authToken, deviceId);
		List<Category> categories = GetCategoriesAllRequest.parseCategories(response);
		CategoriesList categoriesList = new CategoriesList();
		categoriesList.setCategories(categories);
		return categoriesList;
	}

}
