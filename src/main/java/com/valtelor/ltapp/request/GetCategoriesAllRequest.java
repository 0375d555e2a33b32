package com.valtelor.ltapp.request;

import com.valtelor.ltapp.model.CategoriesList;
import com.valtelor.ltapp.model.Category;
import com.valtelor.ltapp.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads every category for a language, for the rating dialog. It is sent without an auth token or
 * device id. The reply is a top-level JSON array of objects; the list is never null.
 */
public class GetCategoriesAllRequest extends SpringAndroidSpiceRequest<CategoriesList> {

	private String language;

	public GetCategoriesAllRequest(String language) {
		super(CategoriesList.class);
		// A null retry policy means a failed load is reported at once, not retried.
		setRetryPolicy(null);
		this.language = language;
	}

	@Override
	public CategoriesList loadDataFromNetwork() throws Exception {
		String response = HttpManager.getCategoriesAll(language);
		CategoriesList categoriesList = new CategoriesList();
		categoriesList.setCategories(parseCategories(response));
		return categoriesList;
	}

	/**
	 * Shared with GetCategoriesRequest. The body must be a JSON array or this throws. Each entry
	 * needs id and name; one missing key fails the whole request. The order of the array is kept.
	 */
	static List<Category> parseCategories(String response) throws Exception {
		JSONArray categoriesArray = new JSONArray(response);
		List<Category> categories = new ArrayList<Category>();
		for (int i = 0; i < categoriesArray.length(); i++) {
			JSONObject categoryObject = categoriesArray.getJSONObject(i);
			long id = categoryObject.getLong("id");
			String name = categoryObject.getString("name");
			Category category = new Category();
			category.setId(id);
			category.setName(name);
			categories.add(category);
		}
		return categories;
	}

}
