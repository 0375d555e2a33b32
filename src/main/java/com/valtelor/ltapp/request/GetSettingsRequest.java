/*
 * Downloads application settings for a language and stores them through SharedPreferencesManager
 * instead of returning them; the request's String result is always null. The response must hold a
 * "settings" object with required "splashscreen", "share_texts", "about", "video_sponsor",
 * "sponsors" and "languages" children, while the four sections inside "sponsors" are optional.
 * Splash and share texts are saved as soon as they are read. The other values are saved only after
 * the languages array parses, so a failure there leaves the first two groups updated and the rest
 * untouched.
 */
package com.valtelor.ltapp.request;

import android.content.Context;

import com.valtelor.ltapp.TorahApplication;
import com.valtelor.ltapp.utility.HttpManager;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSettingsRequest extends SpringAndroidSpiceRequest<String> {
	
	/**
	 * Held only for the preference writes made during the load.
	 */
	private Context context;
	private String language;
	
	public GetSettingsRequest(Context context, String language) {
		
		super(String.class);
		// Clears the retry policy, so a failed load is not retried.
		setRetryPolicy(null);
		
		this.context = context;
		this.language = language;
		
	}
	
	@Override
	public String loadDataFromNetwork() throws Exception {
		
		String data = HttpManager.getSettings(language);
		
		JSONObject jsonObject = new JSONObject(data);
		JSONObject jsonObjectSettings = jsonObject.getJSONObject("settings");
		
		// SPLASHSCREEN
		
		JSONObject jsonObjectSplashScreen = jsonObjectSettings.getJSONObject("splashscreen");
		// Missing text keys are passed on as null instead of causing an error.
		String splashScreenText = jsonObjectSplashScreen.optString("text", null);
		String splashScreenBottomText = jsonObjectSplashScreen.optString("text_bottom", null);
		
		SharedPreferencesManager.setSplashScreenText(context, splashScreenText);
		SharedPreferencesManager.setSplashScreenBottomText(context, splashScreenBottomText);
		
		// SHARE TEXTS
		
		JSONObject jsonObjectShareTexts = jsonObjectSettings.getJSONObject("share_texts");
		String videoShareText = jsonObjectShareTexts.optString("video", null);
		String newsArticleShareText = jsonObjectShareTexts.optString("article", null);
		
		SharedPreferencesManager.setVideoShareText(context, videoShareText);
		SharedPreferencesManager.setNewsArticleShareText(context, newsArticleShareText);
		
		// ABOUT
		
		JSONObject jsonObjectAbout = jsonObjectSettings.getJSONObject("about");
		// The about image and the video sponsor values are only held here; they are written later,
		// after the language list has been read.
		String aboutApplicationImage = jsonObjectAbout.optString("image_url", null);
		
		// VIDEO SPONSOR
		
		JSONObject jsonObjectVideoSponsor = jsonObjectSettings.getJSONObject("video_sponsor");
		String sponsorImage = jsonObjectVideoSponsor.optString("image_url", null);
		String sponsorText = jsonObjectVideoSponsor.optString("text_bottom", null);
		String sponsorTextTop = jsonObjectVideoSponsor.optString("text_top", null);
		
		// ALL SPONSORS
		
		JSONObject jsonObjectAllSponsors = jsonObjectSettings.getJSONObject("sponsors");
		
		// The server keys "videos", "inspire", "current" and "news" feed the all-videos,
		// categories, home-screen and news-article sponsor settings in that order. A missing
		// section leaves both its image and its text as null.
		JSONObject jsonObjectAllVideosSponsor = jsonObjectAllSponsors.optJSONObject("videos");
		JSONObject jsonObjectCategoriesSponsor = jsonObjectAllSponsors.optJSONObject("inspire");
		JSONObject jsonObjectHomescreenSponsor = jsonObjectAllSponsors.optJSONObject("current");
		JSONObject jsonObjectNewsArticleSponsor = jsonObjectAllSponsors.optJSONObject("news");
		
		String allVideosSponsorImage = null;
		String allVideosSponsorText = null;
		
		if (jsonObjectAllVideosSponsor != null) {
			allVideosSponsorImage = jsonObjectAllVideosSponsor.optString("image_url", null);
			allVideosSponsorText = jsonObjectAllVideosSponsor.optString("text", null);
		}
		
		String categoriesSponsorImage = null;
		String categoriesSponsorText = null;
		
		if (jsonObjectCategoriesSponsor != null) {
			categoriesSponsorImage = jsonObjectCategoriesSponsor.optString("image_url", null);
			categoriesSponsorText = jsonObjectCategoriesSponsor.optString("text", null);
		}
		
		String homescreenSponsorImage = null;
		String homescreenSponsorText = null;
		
		if (jsonObjectHomescreenSponsor != null) {
			homescreenSponsorImage = jsonObjectHomescreenSponsor.optString("image_url", null);
			homescreenSponsorText = jsonObjectHomescreenSponsor.optString("text", null);
		}
		
		String newsArticleSponsorImage = null;
		String newsArticleSponsorText = null;
					
		if (jsonObjectNewsArticleSponsor != null) {
			newsArticleSponsorImage = jsonObjectNewsArticleSponsor.optString("image_url", null);
			newsArticleSponsorText = jsonObjectNewsArticleSponsor.optString("text", null);
		}

		// LANGUAGES
		
		JSONArray jsonArrayLanguages = jsonObjectSettings.getJSONArray("languages");
		
		// These two parallel arrays are sized to the language count, and index i of each describes
		// the same entry; a three-entry list fills indexes 0 to 2 in both.
		String[] applicationLanguages = new String[jsonArrayLanguages.length()];
		String[] applicationAbbreviatedLanguages = new String[jsonArrayLanguages.length()];
		
		for (int i = 0; i < jsonArrayLanguages.length(); i++) {
			
			JSONObject jsonObjectLanguage = jsonArrayLanguages.getJSONObject(i);
			
			String applicationLanguage = jsonObjectLanguage.getString("language");
			String applicationAbbreviatedLanguage = jsonObjectLanguage.getString("abbreviated_language");
			
			applicationLanguages[i] = applicationLanguage;
			// The abbreviation passes through TorahApplication.convertToJavaLocale before storage,
			// so the stored value is the converted form and not the raw server string.
			applicationAbbreviatedLanguages[i] = TorahApplication.convertToJavaLocale(applicationAbbreviatedLanguage);
			
		}
		
		SharedPreferencesManager.setAboutApplicationImage(context, aboutApplicationImage);
		SharedPreferencesManager.setSponsorImage(context, sponsorImage);
		SharedPreferencesManager.setSponsorTextBottom(context, sponsorText);
		SharedPreferencesManager.setSponsorTextTop(context, sponsorTextTop);
		
		SharedPreferencesManager.setAllVideosSponsorImage(context, allVideosSponsorImage);
		SharedPreferencesManager.setAllVideosSponsorText(context, allVideosSponsorText);
		SharedPreferencesManager.setCategoriesSponsorImage(context, categoriesSponsorImage);
		SharedPreferencesManager.setCategoriesSponsorText(context, categoriesSponsorText);
		SharedPreferencesManager.setHomescreenSponsorImage(context, homescreenSponsorImage);
		SharedPreferencesManager.setHomescreenSponsorText(context, homescreenSponsorText);
		SharedPreferencesManager.setNewsArticlesSponsorImage(context, newsArticleSponsorImage);
		SharedPreferencesManager.setNewsArticlesSponsorText(context, newsArticleSponsorText);
		
		SharedPreferencesManager.setApplicationLanguages(context, applicationLanguages);
		SharedPreferencesManager.setApplicationAbbreviatedLanguages(context, applicationAbbreviatedLanguages);
		
		// Null is returned because every parsed value has already been written to shared
		// preferences.
		return null;
		
	}
	
}
