/*
 * Holds app-wide state and static helpers for the Android app. At start, and whenever the device
 * language changes, it picks the UI locale from a saved preference, a list of supported language
 * codes and the device default, then pushes that locale into the Resources configuration. The
 * language helpers share the saved preference through SharedPreferencesManager, and the date
 * formatters read it back to choose their output locale. Other helpers lazily build one shared
 * image loader, lock phones to portrait, measure screen width, fill share-text tokens and report
 * login state from the stored auth token.
 */
package com.valtelor.ltapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings.Secure;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.valtelor.ltapp.utility.SharedPreferencesManager;
import com.novoda.imageloader.core.ImageManager;
import com.novoda.imageloader.core.LoaderSettings;
import com.novoda.imageloader.core.loader.Loader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class TorahApplication extends Application{
	//Tracker Types
	public static final String KEY_TRACKER_CATEGORY_INSPIRE_ME      = "Inspire Me";
	public static final String KEY_TRACKER_CATEGORY_SEARCH          = "Search";
	public static final String KEY_TRACKER_CATEGORY_VIDEO_PLAYER    = "Video Player";
	
	public static final String KEY_TRACKER_ACTION_INSPIRE_ME         = "User Selected Inspire Me Category";
	public static final String KEY_TRACKER_ACTION_SEARCH_QUERY       = "User Searched with Query";
	public static final String KEY_TRACKER_ACTION_VIDEO_ID            = "User Viewed Video with ID";
	public static final String KEY_TRACKER_ACTION_VIDEO_CLIP_TYPE     = "User Viewed Video with Clip Type";
	
	//Tokens
	public static final String KEY_SHARE_TEXT_ARTICLE_TITLE  = "{{article_title}}";
	/**
	 * Placeholders inside share-text templates; parseVideoShareText and parseNewsArticleShareText
	 * swap them for the given title and the store URL.
	 */
	public static final String KEY_SHARE_TEXT_VIDEO_TITLE    = "{{video_title}}";
	public static final String KEY_SHARE_TEXT_MARKET_URL     = "{{market_url}}";
	
	public static final String GCM_SENDER_ID           = "YOUR_GCM_SENDER_ID";
	
	/**
	 * Built once by getImageLoader and kept for the life of the process; being static, every
	 * caller shares the same manager.
	 */
	private static ImageManager mImageManager = null;
	/**
	 * Language code seen at onCreate or the last language switch; onConfigurationChanged compares
	 * against it so only a real language change triggers updateLanguage.
	 */
	private String mLanguage = null;
	private static final String GOOGLE_PLAY_APPLICATION_URL = "http://play.google.com/store/apps/details?id=com.valtelor.ltapp";
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any configuration change arrives, because onConfigurationChanged
		// calls equals on this value.
		mLanguage = Locale.getDefault().getLanguage();
		// Applies the saved or derived locale to this application's Resources at startup.
		setApplicationConfiguration(this);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String language = Locale.getDefault().getLanguage();
        // Rotations and other configuration changes that keep the same language code fall through
        // here untouched.
        if (!mLanguage.equals(language)) {
            mLanguage = language;           
            updateLanguage(getApplicationContext());
        }
    }
	
	public synchronized Tracker getTracker(){
		// Builds a fresh Tracker from the R.xml.analytics configuration on every call; nothing is
		// cached between calls.
		return GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
	}
	
	public static synchronized Loader getImageLoader(Context context){
		// The first call fixes the settings and the Context the manager is built with; contexts
		// passed later are ignored. Static synchronization keeps two threads from building two
		// managers.
		if (mImageManager == null){
			LoaderSettings mLoaderSettings = new LoaderSettings.SettingsBuilder()
			.withDisconnectOnEveryCall(true).build(context);
			mImageManager = new ImageManager(context, mLoaderSettings);
		}
		return mImageManager.getLoader();
	}
	
	public static synchronized boolean isDeviceTablet(Context context){
		// Reads a boolean resource, so the answer follows whichever resource set the device
		// selects.
		return context.getResources().getBoolean(R.bool.tablet);
	}
	
	public static synchronized void setDeviceLayout(Activity activity){
		// Tablets may rotate freely; every other device is fixed to portrait.
		if (isDeviceTablet(activity))
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	public static synchronized int getDeviceWidth(Activity activity){
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;
		// In landscape the width is capped at height plus 60 pixels: a 1920x1080 screen reports
		// 1140, while a 1080x1920 portrait screen keeps 1080.
		if (width > height)
			width = height + 60;
		
		return width;
	}
	
	public static synchronized String getDeviceId(Context context){
		String deviceId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		return deviceId; 
	}
	
	/**
	 * With no saved language it chooses one and saves it, so every later launch takes the else
	 * branch and simply reapplies the saved code.
	 */
	public static void setApplicationConfiguration(Context context){
		String applicationLanguage = SharedPreferencesManager.getApplicationLanguage(context);
		if (applicationLanguage == null){
			boolean isValidLanguage = false;
			Configuration conf = new Configuration();
			String[] abbreviatedLanguages = SharedPreferencesManager.getApplicationAbbreviatedLanguages(context);
			String mobileLanguage = Locale.getDefault().getLanguage();
	
			// A missing supported-language list means any device language is accepted.
			if (abbreviatedLanguages == null){
				isValidLanguage = true; 
			}else{
				// Matching is exact and case-sensitive against Locale.getLanguage(), which reports
				// Hebrew with the legacy code iw; the loop keeps running after a match, and the
				// result only depends on whether any entry matched.
				for(String language : abbreviatedLanguages){
					if (language.equals(mobileLanguage))
						isValidLanguage = true; 
				}
			}
			
			if (isValidLanguage){
				conf.locale = Locale.getDefault();
			}else{
				// Unsupported device language: fall back to English and save en, so the stored
				// code matches the locale actually applied.
				conf.locale = Locale.ENGLISH;
				mobileLanguage = "en";
			}

			SharedPreferencesManager.setApplicationLanguage(context, mobileLanguage);
			// Passing null display metrics leaves the current metrics as they are; only the
			// configuration is replaced.
			context.getResources().updateConfiguration(conf, null);
		}else{
			Configuration conf = new Configuration();
			// The saved code is used verbatim as the Locale language.
			conf.locale = new Locale(applicationLanguage);
			context.getResources().updateConfiguration(conf, null);
		}
	}
	
	/**
	 * Applies a locale without saving it; a caller that wants the choice to survive a restart must
	 * also store the language, because setApplicationConfiguration reapplies the stored code at
	 * startup.
	 */
	public static void changeApplicationLanguage(Context context, String language){
		Configuration conf = new Configuration();
		conf.locale = new Locale(language);
		context.getResources().updateConfiguration(conf, null);
	}
	
	/**
	 * Adopts the new device language only when it is in the supported list, saving and applying
	 * it; otherwise the previous app locale stays. Unlike setApplicationConfiguration, a missing
	 * list accepts no language here.
	 */
	public static void updateLanguage(Context context){
		boolean isValidLanguage = false;
		String deviceLanguage = Locale.getDefault().getLanguage();
		String[] abbreviatedLanguages = SharedPreferencesManager.getApplicationAbbreviatedLanguages(context);

		if (abbreviatedLanguages != null){
			for(String language : abbreviatedLanguages){
				if (language.equals(deviceLanguage))
					isValidLanguage = true; 
			}
		}
		
		if (isValidLanguage){
			SharedPreferencesManager.setApplicationLanguage(context, deviceLanguage);
			Configuration conf = new Configuration();
			conf.locale = new Locale(deviceLanguage);
			context.getResources().updateConfiguration(conf, null);
		}
	}
	
	/**
	 * Maps Java's legacy Hebrew code iw to he and passes any other code through; a null argument
	 * throws on equals.
	 */
	public static String convertFromJavaLocale(String language){
		if (language.equals("iw")){
			return "he";
		}else{
			return language;
		}
	}
	
	/**
	 * Inverse of convertFromJavaLocale: he becomes iw, and any other code is returned unchanged.
	 */
	public static String convertToJavaLocale(String language){
		if (language.equals("he")){
			return "iw";
		}else{
			return language;
		}
	}
	
	/**
	 * Rewrites a yyyy-MM-dd string as MMMM dd, yyyy in the saved app language, so a month of 03 is
	 * spelled out as March in English while the day keeps two digits.
	 */
	public static String convertISODate(Context context, String date){
		String outputDate = date;
		// Null in, null out.
		if (date == null){
			outputDate = null;
		}else{
			try{
				String language = SharedPreferencesManager.getApplicationLanguage(context);
				SimpleDateFormat readDateFormat = new SimpleDateFormat("yyyy-MM-dd", new Locale(language));
				Date tempDate = readDateFormat.parse(date);
				
				// Reuses the same formatter, and so the same locale, for the output pattern.
				readDateFormat.applyPattern("MMMM dd, yyyy");
				outputDate = readDateFormat.format(tempDate);
			}catch(Exception e){
				Log.e("ConvertSecularDate", "Invalid date format.");
				e.printStackTrace();
			}
		}
		return outputDate;
	}
	
	public static String convertISODateTime(Context context, String date){
		String outputDate = date;
		if (date == null){
			outputDate = null;
		}else{
			try{
				String language = SharedPreferencesManager.getApplicationLanguage(context);
				
				// The pattern letter Z reads offsets such as +0000, not a literal Z, so a UTC
				// suffix is rewritten first; every Z in the string is replaced.
				if (date.contains("Z"))
					date = date.replace("Z", "+0000");
				
				//Set Input parameters (GMT Time Zone)
				SimpleDateFormat readDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", new Locale(language));
				TimeZone globalTime = TimeZone.getTimeZone("Etc/UTC");
				readDateFormat.setTimeZone(globalTime);
				Date tempDate = readDateFormat.parse(date);
				
				//Set Output parameters (Device Time Zone)
				TimeZone timezone = TimeZone.getDefault();
				// Output uses the device's default zone and a 12-hour clock with an AM/PM marker,
				// so 14:30 UTC shows as 04:30 PM on a device two hours ahead, with the month name
				// in the app language.
				SimpleDateFormat newDateFormat = new SimpleDateFormat("hh:mm aa, MMMM dd, yyyy", new Locale(language));
				newDateFormat.setTimeZone(timezone);
				outputDate = newDateFormat.format(tempDate);
			}catch(Exception e){
				Log.e("ConvertSecularDate", "Invalid date format.");
				e.printStackTrace();
				// The fallback returned here is the input after any Z replacement, not the
				// untouched original.
				outputDate = date;
			}
		}
		return outputDate;
	}
	
	public static String parseVideoShareText(Context context, String text, String videoTitle){
		String outputText = null;
		if (text == null){
			// No template: use the localized default message followed by a space and the store
			// URL.
			outputText = context.getResources().getText(R.string.text_share_video_message) + " " + GOOGLE_PLAY_APPLICATION_URL;
		}else{
			// Each token is replaced everywhere it occurs; a template without a token is left
			// unchanged.
			if (text.contains(KEY_SHARE_TEXT_VIDEO_TITLE))
				text = text.replace(KEY_SHARE_TEXT_VIDEO_TITLE, videoTitle);
	    	
			if (text.contains(KEY_SHARE_TEXT_MARKET_URL))
				text = text.replace(KEY_SHARE_TEXT_MARKET_URL, GOOGLE_PLAY_APPLICATION_URL);
			
			outputText = text;
		}
		return outputText;
	}
	
	public static String parseNewsArticleShareText(Context context, String text, String articleTitle){
		String outputText = null;
		if (text == null){
			// Same fallback as for videos, but using the article message resource.
			outputText = context.getResources().getText(R.string.text_share_article_message) + " " + GOOGLE_PLAY_APPLICATION_URL;
		}else{
			if (text.contains(KEY_SHARE_TEXT_ARTICLE_TITLE))
				text = text.replace(KEY_SHARE_TEXT_ARTICLE_TITLE, articleTitle);
	    	
			if (text.contains(KEY_SHARE_TEXT_MARKET_URL))
				text = text.replace(KEY_SHARE_TEXT_MARKET_URL, GOOGLE_PLAY_APPLICATION_URL);
			
			outputText = text;
		}
		return outputText;
	}
	
	public static boolean isUserLoggedIn(Context context){
		boolean isLoggedIn = true;
		String authToken = SharedPreferencesManager.getAuthToken(context);
		// Only a null token counts as logged out; any stored string counts as logged in.
		if (authToken == null)
			isLoggedIn = false;
		
		return isLoggedIn;
	}
	
	public static String getRandomString(){
		Random generator = new Random();
		StringBuilder randomStringBuilder = new StringBuilder();
		char tempChar;
		// The length falls between 0 and 99, so an empty string is possible.
		int  randomLength  =  generator.nextInt(100);
		for (int i = 0; i < randomLength; i++) {
			// Character codes run from 32 through 127.
			tempChar = (char) (generator.nextInt(96) + 32);
			randomStringBuilder.append(tempChar);
		}
		return randomStringBuilder.toString();
	}
}
