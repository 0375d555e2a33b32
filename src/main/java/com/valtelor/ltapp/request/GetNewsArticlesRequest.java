/*
 * Fetches the news article list for a language and maps the top-level JSON array in the response
 * to an ItemsList, with one article Item per element in response order.
 */
package com.valtelor.ltapp.request;

import com.valtelor.ltapp.model.Item;
import com.valtelor.ltapp.model.ItemsList;
import com.valtelor.ltapp.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetNewsArticlesRequest extends SpringAndroidSpiceRequest<ItemsList> {

	private String authToken;
	private String deviceId;
	private String language;
	
	public GetNewsArticlesRequest(String language, String authToken, String deviceId) {
		super(ItemsList.class);
		// Clearing the retry policy means a failed load is reported rather than retried.
		setRetryPolicy(null);
		this.authToken = authToken;
		this.deviceId = deviceId;
		this.language = language;
	}

	@Override
	public ItemsList loadDataFromNetwork() throws Exception {		
		String response = HttpManager.getNewsArticles(language, authToken, deviceId);
		// The response must be a bare array; an object at the top level throws JSONException.
		JSONArray newsArticlesArray = new JSONArray(response);
		ItemsList newsArticlesList = new ItemsList();
		List<Item> newsArticles = new ArrayList<Item>();
		for(int i = 0; i < newsArticlesArray.length(); i ++){
			JSONObject newsArticleObject = newsArticlesArray.getJSONObject(i);
			String dateCivil = newsArticleObject.optString("date_civil", null);
			String dateHebrew = newsArticleObject.optString("date_hebrew", null);
			// Each element is read the same way as in GetNewsArticleRequest: "content" becomes the
			// description, and a missing "id" or "title" on any element fails the whole list
			// instead of skipping that article.
			String description = newsArticleObject.optString("content", null);
			long id = newsArticleObject.getLong("id");
			String imageUrl = newsArticleObject.optString("image_url", null);
			String subtitle = newsArticleObject.optString("subtitle", null);				
			String title = newsArticleObject.getString("title");
			Item item = new Item();
			item.setDateCivil(dateCivil);
			item.setDateHebrew(dateHebrew);
			item.setDescription(description);
			item.setId(id);
			item.setImageUrl(imageUrl);
			item.setSubtitle(subtitle);
			item.setTitle(title);
			// Type is always "article" here, whatever the response holds.
			item.setType("article");			
			newsArticles.add(item);
		}
		newsArticlesList.setItems(newsArticles);
		return newsArticlesList;
	}

}
