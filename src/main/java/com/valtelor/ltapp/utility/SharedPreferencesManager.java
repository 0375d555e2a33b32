/*
 * Keeps app state as key–value pairs in the application's default SharedPreferences, through
 * static synchronized accessor pairs that each open that file from the passed Context. A setter
 * opens an editor, writes one key and commits; a getter reads one key and returns a fixed fallback
 * when the key is absent: null for strings, a per-setting boolean, or "20" for the font size. Two
 * list settings are flattened into one string joined by "{_}" and split back apart when read.
 * Every method is static synchronized, so all calls lock on the class object and run one at a time
 * within the process. No call order is required: a getter called before its setter simply returns
 * the fallback.
 */
package com.valtelor.ltapp.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.regex.Pattern;

/**
 * Has no instance fields and every method is static, so all state lives in the preference file and
 * each call reopens it from the Context it is given.
 */
public class SharedPreferencesManager {

    //Categories
    public static final String KEY_CATEGORY_USER = "category_user";
    /**
     * These public constants are exposed for other classes to reference; no method in this class
     * reads or writes preferences under the two category keys.
     */
    public static final String KEY_CATEGORY_APPLICATION = "category_application";

    //Languages
    public static final String KEY_APPLICATION_LANGUAGES = "application_languages";
    /**
     * Both list keys hold one string built by joining the elements with "{_}", not a string set;
     * only the matching get methods here know how to split it back.
     */
    public static final String KEY_APPLICATION_LANGUAGES_ABBREVIATED = "application_languages_abbreviated";
    /**
     * Holds a single language string, stored apart from the two lists above; nothing here checks
     * that it appears in either list.
     */
    public static final String KEY_APPLICATION_LANGUAGE = "application_language";

    //Intents
    public static final String KEY_SIGN_IN_OUT = "sign_in_out";
    /**
     * Public like the other intent constants; no method in this class stores a preference under
     * these three keys.
     */
    public static final String KEY_RESET_PASSWORD = "reset_password";
    public static final String KEY_ABOUT_APP = "about_app";

    //Preferences KEYS user related
    private static final String KEY_TOKEN = "token";
    /**
     * Changing any key string makes its getter miss values already saved under the old string, so
     * it returns its fallback until the setter runs again.
     */
    private static final String KEY_USER_TITLE = "user_title";
    private static final String KEY_LAST_NAME = "last_name";
    private static final String KEY_FIRST_NAME = "first_name";
    private static final String KEY_SPLASHSCREEN_TEXT = "splashscreen_text";
    private static final String KEY_SPLASHSCREEN_TEXT_BOTTOM = "splashscreen_text_bottom";
    /**
     * Unlike its private neighbours, this key is public, so other classes can read or write the
     * email entry without going through setEmail and getEmail.
     */
    public static final String KEY_EMAIL = "email";
    private static final String KEY_ABOUT_APP_IMAGE = "about_app_image";
    /**
     * Its value "purchase" matches none of the purchase_* keys below, so it names a separate
     * entry; no method here uses it.
     */
    public static final String KEY_PURHCASE = "purchase";

    //Preferences KEYS application related
    private static final String KEY_RATE_DIALOG = "rate_dialog";
    private static final String KEY_SPONSOR_IMAGE = "sponsor_image";
    private static final String KEY_SPONSOR_TEXT_BOTTOM = "sponsor_text_bottom";
    private static final String KEY_SPONSOR_TEXT_TOP = "sponsor_text_top";
    /**
     * This setting is stored as a String, not an int, and getSubtitlesFontSize parses it; writing
     * an int under this key would break that getter.
     */
    private static final String KEY_SUBTITLES_FONT_SIZE = "subtitles_font_size";
    /**
     * This key and the date-type key hold booleans; each is only read in this class, with true as
     * the fallback.
     */
    private static final String KEY_VIDEO_PLAYER_QUALITY = "video_player_quality";
    private static final String KEY_DATE_TYPE = "date_type";
    private static final String KEY_SPONSOR_ALL_VIDEOS_IMAGE = "sponsor_all_videos_image";
    private static final String KEY_SPONSOR_ALL_VIDEOS_TEXT = "sponsor_all_videos_text";
    private static final String KEY_SPONSOR_CATEGORIES_IMAGE = "sponsor_categories_image";
    private static final String KEY_SPONSOR_CATEGORIES_TEXT = "sponsor_categories_text";
    private static final String KEY_SPONSOR_HOMESCREEN_IMAGE = "sponsor_homescreen_image";
    private static final String KEY_SPONSOR_HOMESCREEN_TEXT = "sponsor_homescreen_text";
    private static final String KEY_SPONSOR_NEWS_ARTICLES_IMAGE = "sponsor_news_articles_image";
    private static final String KEY_SPONSOR_NEWS_ARTICLES_TEXT = "sponsor_news_articles_text";
    private static final String KEY_NEWS_ARTICLE_SHARE_TEXT = "article_share_text";
    private static final String KEY_VIDEO_SHARE_TEXT = "video_share_text";
    private static final String KEY_DEVELOPER_PAYLOAD = "developer_payload";
    private static final String KEY_PURHCASE_ORDER_ID = "purchase_order_id";
    private static final String KEY_PURHCASE_TOKEN = "purchase_token";
    private static final String KEY_PURHCASE_ITEM_SKU = "purchase_item_sku";
    private static final String KEY_PURHCASE_EXPIRATION_DATE = "purchase_expiration_date";
    private static final String KEY_PURHCASE_NAME = "purchase_name";
    private static final String KEY_PURHCASE_TYPE = "purchase_type";
    /**
     * The registration id and its status are separate keys with separate commits, so nothing here
     * forces a stored id to have a true status or the reverse.
     */
    private static final String KEY_GCM_REGISTRATION_ID = "gcm_registration_id";
    private static final String KEY_GCM_REGISTRATION_STATUS = "gcm_registration_status";

    //Preferences Manager
    //Set the authentication token after sign in
    public static synchronized void setAuthToken(final Context context, final String token){
        // getDefaultSharedPreferences returns the app's default preference file, and every method
        // here opens that same file, so all keys share one namespace.
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Edits are staged on the editor and reach neither memory nor disk until commit runs.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Passing a null token makes putString act like remove, so setAuthToken(context, null) has
        // the same effect as resetAuthToken.
        editor.putString(KEY_TOKEN, token);
        // commit writes the change to disk before it returns, so the calling thread waits for the
        // write; its boolean result is dropped.
        editor.commit();
    }

    //Reset the authentication token (sign out)
    public static synchronized void resetAuthToken(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Only the token key is removed; the stored names, email, title and purchase data remain
        // in the file after this commit.
        editor.remove(KEY_TOKEN);
        editor.commit();
    }

    //Get the authentication token
    public static synchronized String getAuthToken(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null both when no token was ever stored and after resetAuthToken, so callers
        // cannot tell those two cases apart.
        return sharedpreferences.getString(KEY_TOKEN, null);
    }

    //Set the user title
    public static synchronized void setUserTitle(final Context context, final String userTitle){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(KEY_USER_TITLE, userTitle);
        editor.commit();
    }

    //Get the user title
    public static synchronized String getUserTitle(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The null fallback means callers must check the result before they display or compare it.
        return sharedpreferences.getString(KEY_USER_TITLE, null);
    }

    //Set the user  last name
    public static synchronized void setLastName(final Context context, final String lastName){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // First and last name are written by separate methods with separate commits, so a reader
        // between the two calls can see one name updated and the other still old.
        editor.putString(KEY_LAST_NAME, lastName);
        editor.commit();
    }

    //Get the user last name
    public static synchronized String getLastName(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedpreferences.getString(KEY_LAST_NAME, null);
    }

    //Set the user first name
    public static synchronized void setFirstName(final Context context, final String firstName){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(KEY_FIRST_NAME, firstName);
        editor.commit();
    }

    //Get the user first name
    public static synchronized String getFirstName(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedpreferences.getString(KEY_FIRST_NAME, null);
    }

    //Set the user email
    public static synchronized void setEmail(final Context context, final String email){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(KEY_EMAIL, email);
        editor.commit();
    }

    //Get the user email
    public static synchronized String getEmail(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the same public KEY_EMAIL entry that other classes may reference directly, so a
        // value written elsewhere under that key is returned here.
        return sharedpreferences.getString(KEY_EMAIL, null);
    }

    //Set the image about the application
    public static synchronized void setAboutApplicationImage(final Context context, final String imageUrl){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Stores the URL text as given; the image itself is neither fetched nor cached by this
        // class.
        editor.putString(KEY_ABOUT_APP_IMAGE, imageUrl);
        editor.commit();
    }

    //Get the image about the application
    public static synchronized String getAboutApplicationImage(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedpreferences.getString(KEY_ABOUT_APP_IMAGE, null);
    }

    //Set the image obtain as sponsor for the account
    public static synchronized void setSponsorImage(final Context context, final String imageUrl){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // This account-level sponsor image is separate from the four per-screen sponsor images
        // stored further down.
        editor.putString(KEY_SPONSOR_IMAGE, imageUrl);
        editor.commit();
    }

    //Get the image url of the sponsor for the account
    public static synchronized String getSponsorImage(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedpreferences.getString(KEY_SPONSOR_IMAGE, null);
    }

    //Set the sponsor text bottom
    public static synchronized void setSponsorTextBottom(final Context context, final String text){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Top and bottom sponsor texts are independent keys, so setting one never clears or
        // changes the other.
        editor.putString(KEY_SPONSOR_TEXT_BOTTOM, text);
        editor.commit();
    }

    //Get the bottom text of the sponsor for the account
    public static synchronized String getSponsorTextBottom(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedpreferences.getString(KEY_SPONSOR_TEXT_BOTTOM, null);
    }

    //Set the sponsor text top
    public static synchronized void setSponsorTextTop(final Context context, final String text){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(KEY_SPONSOR_TEXT_TOP, text);
        editor.commit();
    }

    //Get the text of the sponsor for the account
    public static synchronized String getSponsorTextTop(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedpreferences.getString(KEY_SPONSOR_TEXT_TOP, null);
    }

    //Set the sponsor for the all videos screen (image)
    public static synchronized void setAllVideosSponsorImage(final Context context, final String imageUrl){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Each screen sponsor (all videos, categories, homescreen, news articles) has its own
        // image key and text key, and each is committed on its own.
        editor.putString(KEY_SPONSOR_ALL_VIDEOS_IMAGE, imageUrl);
        editor.commit();
    }

    //Get the sponsor for the all videos screen (image)
    public static synchronized String getAllVideosSponsorImage(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when no image was stored for this screen; it does not fall back to the
        // account-level sponsor image.
        return sharedpreferences.getString(KEY_SPONSOR_ALL_VIDEOS_IMAGE, null);
    }

    //Set the sponsor for the all videos screen (text)
    public static synchronized void setAllVideosSponsorText(final Context context, final String text){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(KEY_SPONSOR_ALL_VIDEOS_TEXT, text);
        editor.commit();
    }

    //Get the sponsor for the all videos screen (text)
    public static synchronized String getAllVideosSponsorText(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedpreferences.getString(KEY_SPONSOR_ALL_VIDEOS_TEXT, null);
    }

    //Set the sponsor for the categories screen (image)
    public static synchronized void setCategoriesSponsorImage(final Context context, final String imageUrl){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(KEY_SPONSOR_CATEGORIES_IMAGE, imageUrl);
        editor.commit();
    }

    //Get the sponsor for the categories screen (image)
    public static synchronized String getCategoriesSponsorImage(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // getString throws ClassCastException if a non-String value was stored under this key;
        // reading never changes the file.
        return sharedpreferences.getString(KEY_SPONSOR_CATEGORIES_IMAGE, null);
    }

    //Set the sponsor for the categories screen (text)
    public static synchronized void setCategoriesSponsorText(final Context context, final String text){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(KEY_SPONSOR_CATEGORIES_TEXT, text);
        editor.commit();
    }

    //Get the sponsor for the categories screen (text)
    public static synchronized String getCategoriesSponsorText(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedpreferences.getString(KEY_SPONSOR_CATEGORIES_TEXT, null);
    }

    //Set the sponsor for the homescreen (image)
    public static synchronized void setHomescreenSponsorImage(final Context context, final String imageUrl){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Homescreen image and text are committed separately, so after a failure between the two
        // calls the pair can disagree.
        editor.putString(KEY_SPONSOR_HOMESCREEN_IMAGE, imageUrl);
        editor.commit();
    }

    //Get the sponsor for the homescreen (image)
    public static synchronized String getHomescreenSponsorImage(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedpreferences.getString(KEY_SPONSOR_HOMESCREEN_IMAGE, null);
    }

    //Set the sponsor for the homescreen (text)
    public static synchronized void setHomescreenSponsorText(final Context context, final String text){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(KEY_SPONSOR_HOMESCREEN_TEXT, text);
        editor.commit();
    }

    //Get the sponsor for the homescreen (text)
    public static synchronized String getHomescreenSponsorText(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedpreferences.getString(KEY_SPONSOR_HOMESCREEN_TEXT, null);
    }

    //Set the sponsor for the news articles (image)
    public static synchronized void setNewsArticlesSponsorImage(final Context context, final String imageUrl){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(KEY_SPONSOR_NEWS_ARTICLES_IMAGE, imageUrl);
        editor.commit();
    }

    //Get the sponsor for the news articles (image)
    public static synchronized String getNewsArticlesSponsorImage(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // As with the other screen sponsors, each getter looks at exactly one key, so image and
        // text may be present or absent independently.
        return sharedpreferences.getString(KEY_SPONSOR_NEWS_ARTICLES_IMAGE, null);
    }

    //Set the sponsor for the news articles (text)
    public static synchronized void setNewsArticlesSponsorText(final Context context, final String text){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(KEY_SPONSOR_NEWS_ARTICLES_TEXT, text);
        editor.commit();
    }

    //Get the sponsor for the news articles (text)
    public static synchronized String getNewsArticlesSponsorText(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedpreferences.getString(KEY_SPONSOR_NEWS_ARTICLES_TEXT, null);
    }

    //Get the user setting for subtitles font size
    public static synchronized int getSubtitlesFontSize(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to "20" when the key is absent; for example, a stored "24" parses to 24 and
        // an absent key yields 20.
        String number = sharedpreferences.getString(KEY_SUBTITLES_FONT_SIZE, "20");
        // parseInt throws NumberFormatException for text such as "", "abc" or "20.5", and nothing
        // here catches it.
        return Integer.parseInt(number);
    }

    //Get the user setting for date type
    public static synchronized boolean getDateType(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // No method in this class writes this key, so unless it is set elsewhere the result is
        // always the fallback true.
        return sharedpreferences.getBoolean(KEY_DATE_TYPE, true);
    }

    //Get the user setting for playback quality
    public static synchronized boolean getPlaybackQuality(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Same pattern as the date type: read-only here, with true returned when the key is
        // absent.
        return sharedpreferences.getBoolean(KEY_VIDEO_PLAYER_QUALITY, true);
    }

    //Get the user setting for displaying 'rate' dialog
    public static synchronized boolean displayRateDialog(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns true when the key is absent, so the rate dialog setting counts as on until false
        // is stored under the key.
        return sharedpreferences.getBoolean(KEY_RATE_DIALOG, true);
    }

    //Store the current application language
    public static synchronized void setApplicationLanguage(final Context context, final String language){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // The language is stored exactly as given, separately from the lists, with no check that
        // it is one of the available languages.
        editor.putString(KEY_APPLICATION_LANGUAGE, language);
        editor.commit();
    }

    //Returns the current application language
    public static synchronized String getApplicationLanguage(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedpreferences.getString(KEY_APPLICATION_LANGUAGE, null);
    }

    //Store the languages available for the application
    public static synchronized void setApplicationLanguages(final Context context, final String[] languages){
        // The array must be non-null, since the for-each loop needs it.
        String finalLanguages = "";
        for(String language: languages){
            // Every element, including the last, is followed by "{_}": {"English", "Deutsch"}
            // becomes "English{_}Deutsch{_}". An element that itself contains "{_}" would be read
            // back as two entries.
            finalLanguages += language + "{_}";
        }
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // An empty array stores "", which getApplicationLanguages later returns as a one-element
        // array holding "", not as an empty array.
        editor.putString(KEY_APPLICATION_LANGUAGES, finalLanguages);
        editor.commit();
    }

    //Returns the languages available for the application
    public static synchronized String[] getApplicationLanguages(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A null result means the list was never stored; that case is kept separate from the split
        // below.
        String languages = sharedpreferences.getString(KEY_APPLICATION_LANGUAGES, null);
        // Pattern.quote makes the braces match literally, and split drops trailing empty strings,
        // so "English{_}Deutsch{_}" becomes {"English", "Deutsch"} with no empty last entry. Empty
        // strings in the middle stay: "a{_}{_}b{_}" gives {"a", "", "b"}.
        return languages!=null?languages.split(Pattern.quote("{_}")):null;
    }

    //Store the languages available for the application
    public static synchronized void setApplicationAbbreviatedLanguages(final Context context, final String[] languages){
        String fLanguages= "";
        for(String language: languages){
            // Uses the same encoding as the full-name list, but the two arrays are stored
            // independently, so nothing here keeps them the same length or order.
            fLanguages += language + "{_}";
        }
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(KEY_APPLICATION_LANGUAGES_ABBREVIATED, fLanguages);
        editor.commit();
    }

    //Returns the languages available for the application
    public static synchronized String[] getApplicationAbbreviatedLanguages(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String languages = sharedpreferences.getString(KEY_APPLICATION_LANGUAGES_ABBREVIATED, null);
        // Decodes exactly like getApplicationLanguages; any pairing by index with the full-name
        // list is up to the caller.
        return languages!=null?languages.split(Pattern.quote("{_}")):null;
    }

    //Set the splash screen text
    public static synchronized void setSplashScreenText(final Context context, final String text){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Main and bottom splash texts are separate keys and are committed separately.
        editor.putString(KEY_SPLASHSCREEN_TEXT, text);
        editor.commit();
    }

    //Get the splash screen text
    public static synchronized String getSplashScreenText(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedpreferences.getString(KEY_SPLASHSCREEN_TEXT, null);
    }

    //Set the splash screen bottom text
    public static synchronized void setSplashScreenBottomText(final Context context, final String text){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(KEY_SPLASHSCREEN_TEXT_BOTTOM, text);
        editor.commit();
    }

    //Get the splash screen bottom text
    public static synchronized String getSplashScreenBottomText(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedpreferences.getString(KEY_SPLASHSCREEN_TEXT_BOTTOM, null);
    }

    //Set the share text for the videos
    public static synchronized void setVideoShareText(final Context context, final String text){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // The video and news-article share texts use separate keys, so setting one leaves the
        // other unchanged.
        editor.putString(KEY_VIDEO_SHARE_TEXT, text);
        editor.commit();
    }

    //Get the share text for the videos
    public static synchronized String getVideoShareText(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedpreferences.getString(KEY_VIDEO_SHARE_TEXT, null);
    }

    //Set the share text for the news articles
    public static synchronized void setNewsArticleShareText(final Context context, final String text){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(KEY_NEWS_ARTICLE_SHARE_TEXT, text);
        editor.commit();
    }

    //Get the share text for the news articles
    public static synchronized String getNewsArticleShareText(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedpreferences.getString(KEY_NEWS_ARTICLE_SHARE_TEXT, null);
    }

    //Set the developer payload for the in app payments
    public static synchronized void setDeveloperPayload(final Context context, final String developerPayload){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Stored as a plain string; getDeveloperPayload returns null until this setter has run.
        editor.putString(KEY_DEVELOPER_PAYLOAD, developerPayload);
        editor.commit();
    }

    //Get the developer payload for the in app payments
    public static synchronized String getDeveloperPayload(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedpreferences.getString(KEY_DEVELOPER_PAYLOAD, null);
    }

    //Set the purchase order id
    public static synchronized void setPurchaseOrderId(final Context context, final String orderId){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Each purchase field is a separate key with its own commit, so a reader between setter
        // calls can see new values for some fields and old ones for the rest.
        editor.putString(KEY_PURHCASE_ORDER_ID, orderId);
        editor.commit();
    }

    //Get the purchase order id
    public static synchronized String getPurchaseOrderId(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedpreferences.getString(KEY_PURHCASE_ORDER_ID, null);
    }

    //Set the purchase token
    public static synchronized void setPurchaseToken(final Context context, final String purchaseToken){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(KEY_PURHCASE_TOKEN, purchaseToken);
        editor.commit();
    }

    //Get the purchase token
    public static synchronized String getPurchaseToken(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedpreferences.getString(KEY_PURHCASE_TOKEN, null);
    }

    //Set the purchase item sku
    public static synchronized void setPurchaseItemSKU(final Context context, final String purchaseItemSKU){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(KEY_PURHCASE_ITEM_SKU, purchaseItemSKU);
        editor.commit();
    }

    //Get the purchase item sku
    public static synchronized String getPurchaseItemSKU(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedpreferences.getString(KEY_PURHCASE_ITEM_SKU, null);
    }

    //Set the purchase expiration date
    public static synchronized void setPurchaseExpirationDate(final Context context, final String expirationDate){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // The date is kept as the caller's text; it is never parsed or compared with the current
        // time here, so its format is set by whoever writes it.
        editor.putString(KEY_PURHCASE_EXPIRATION_DATE, expirationDate);
        editor.commit();
    }

    //Get the purchase expiration date
    public static synchronized String getPurchaseExpirationDate(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedpreferences.getString(KEY_PURHCASE_EXPIRATION_DATE, null);
    }

    //Set the purchase name
    public static synchronized void setPurchaseName(final Context context, final String purchaseName){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Like the other purchase fields, the name is written by a single putString and overwrites
        // any earlier value in full.
        editor.putString(KEY_PURHCASE_NAME, purchaseName);
        editor.commit();
    }

    //Get the purchase name
    public static synchronized String getPurchaseName(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedpreferences.getString(KEY_PURHCASE_NAME, null);
    }

    //Set the purchase type
    public static synchronized void setPurchaseType(final Context context, final String purchaseType){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // A null purchase type removes the key, after which getPurchaseType returns null again.
        editor.putString(KEY_PURHCASE_TYPE, purchaseType);
        editor.commit();
    }

    //Get the purchase type
    public static synchronized String getPurchaseType(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedpreferences.getString(KEY_PURHCASE_TYPE, null);
    }

    //Set the gcm registration id
    public static synchronized void setGCMRegistrationId(final Context context, final String registrationId){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Overwrites any earlier registration id; the stored status is left as it was.
        editor.putString(KEY_GCM_REGISTRATION_ID, registrationId);
        editor.commit();
    }

    //Get the gcm registration id
    public static synchronized String getGCMRegistrationId(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedpreferences.getString(KEY_GCM_REGISTRATION_ID, null);
    }

    //Set true if the gcm registration was successfull
    public static synchronized void setGCMRegistrationStatus(final Context context, final boolean registrationStatus){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // The status is stored with putBoolean, so it must be read with getBoolean; reading it
        // with getString would throw ClassCastException.
        editor.putBoolean(KEY_GCM_REGISTRATION_STATUS, registrationStatus);
        editor.commit();
    }

    //Get true if the gcm registration was successfull
    public static synchronized boolean getGCMRegistrationStatus(final Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns false when no status was ever stored, so the registration counts as unsuccessful
        // until true is written.
        return sharedpreferences.getBoolean(KEY_GCM_REGISTRATION_STATUS, false);
    }

}
