/*
 * Fetches one news article by id and language and maps the JSON object in the response onto a
 * single Item.
 */
package com.valtelor.ltapp.request;

import com.valtelor.ltapp.model.Item;
import com.valtelor.ltapp.utility.HttpManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.json.JSONObject;

public class GetNewsArticleRequest extends SpringAndroidSpiceRequest<Item> {

	private String authToken;
	private String deviceId;
	private String language;
	/**
	 * The article id only selects what HttpManager.getNewsArticle loads; the returned item's id is
	 * read back from the response.
	 */
	private long articleId;
	
	public GetNewsArticleRequest(long articleId, String language, String authToken, String deviceId) {
		super(Item.class);
		setRetryPolicy(null);
		this.articleId = articleId;
		this.authToken = authToken;
		this.deviceId = deviceId;
		this.language = language;
	}

	@Override
	public Item loadDataFromNetwork() throws Exception {		
		String response = HttpManager.getNewsArticle(articleId, language, authToken, deviceId);
		JSONObject newsArticleObject = new JSONObject(response);
		String dateCivil = newsArticleObject.optString("date_civil", null);
		String dateHebrew = newsArticleObject.optString("date_hebrew", null);
		// The "content" key is stored as the description; only "id" and "title" are required, and
		// a missing one throws and fails the request.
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
		// Type is set to "article" directly rather than read from the response.
		item.setType("article");			
		return item;
	}

}
