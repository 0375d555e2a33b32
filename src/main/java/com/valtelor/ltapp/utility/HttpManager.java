package com.valtelor.ltapp.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Static helpers that build the request URL for each API call, send it over HttpURLConnection, and
 * return the response body as a String. Any status outside 200..299 throws
 * HttpClientErrorException after both streams are read. Calls block, so they must not run on the
 * main thread.
 */
public class HttpManager {

    private static final String TAG = HttpManager.class.getCanonicalName();

    // Connection methods
    private static final String CONNECTION_METHOD_GET = "GET";
    private static final String CONNECTION_METHOD_POST = "POST";

    // Servers
    private static final String PUBLIC_SERVER_PATH = "https://api-server.example/";
    private static final String TEST_SERVER_PATH = "http://staging-server.example/";

    /**
     * Assigned in the static block below, which runs before the derived paths because static
     * initialisers run in textual order. Moving that block under API_PATH would make every path
     * start with "null". The system property "ltapp.server" (read there) redirects every path at
     * once. Reassigning it later at runtime changes nothing, since the paths are built only once.
     */
    private static String SERVER_PATH = null;
    static {
        SERVER_PATH = System.getProperty("ltapp.server", PUBLIC_SERVER_PATH);
    }

    private static final String API_PATH = SERVER_PATH + "api/v1/";
    /**
     * Only PATH_SETTINGS is built on this v2 prefix. Every other API path uses v1.
     */
    private static final String API_PATH_V2 = SERVER_PATH + "api/v2/";
    private static final String PATH_ACTIVATIONS                                = API_PATH + "activations";
    private static final String PATH_ACTIVATIONS_COUPON                         = API_PATH + "activations/coupon";
    private static final String PATH_AD_SUBTITLES                               = API_PATH + "ad/{{id}}/subtitles";
    private static final String PATH_CATEGORIES                                 = API_PATH + "categories";
    private static final String PATH_CATEGORIES_ALL                             = API_PATH + "categories/all";
    private static final String PATH_DONATE                                     = API_PATH + "donate";
    private static final String PATH_FEEDBACK                                   = API_PATH + "feedback";
    private static final String PATH_FILTER_DATE_VIDEOS                         = API_PATH + "date/{{id}}/content";
    private static final String PATH_FILTER_EVENT_VIDEOS                        = API_PATH + "event/{{id}}/content";
    private static final String PATH_FILTER_PERSON_VIDEOS                       = API_PATH + "people/{{id}}/content";
    private static final String PATH_FILTER_TAG_VIDEOS                          = API_PATH + "tag/{{id}}/content";
    private static final String PATH_FILTERS_DATES                              = API_PATH + "dates";
    private static final String PATH_FILTERS_EVENTS                             = API_PATH + "events";
    private static final String PATH_FILTERS_PEOPLE                             = API_PATH + "people";
    private static final String PATH_FILTERS_TAGS                               = API_PATH + "tags";
    private static final String PATH_GCM_REGISTRATION                           = API_PATH + "push_notification";
    private static final String PATH_HOMESCREEN                                 = API_PATH + "homescreen";
    private static final String PATH_NEWS_ARTICLE                               = API_PATH + "article/{{id}}";
    private static final String PATH_NEWS_ARTICLES                              = API_PATH + "articles";
    private static final String PATH_PASSES                                     = API_PATH + "passes";
    private static final String PATH_PLAYLIST                                   = API_PATH + "playlist/{{id}}/details";
    private static final String PATH_SEARCH                                     = API_PATH + "search";
    private static final String PATH_SEARCH_AUTOCOMPLETE                        = API_PATH + "autocomplete";
    private static final String PATH_SETTINGS                                   = API_PATH_V2 + "settings";
    private static final String PATH_TRACKING                                   = API_PATH + "track";
    private static final String PATH_USER_MY_ACCOUNT                            = API_PATH + "users/my_account";
    private static final String PATH_USER_SIGN_IN                               = API_PATH + "users/sign_in";
    private static final String PATH_USER_SIGN_UP                               = API_PATH + "users";
    private static final String PATH_VIDEO                                      = API_PATH + "video/{{id}}/details";
    private static final String PATH_VIDEO_DIALOG_TEXT                          = API_PATH + "popup_info";
    private static final String PATH_VIDEO_INSPIRE                              = API_PATH + "inspire/{{id}}";
    private static final String PATH_VIDEO_FAVORITE                             = API_PATH + "favourite";
    private static final String PATH_VIDEO_RATE                                 = API_PATH + "rate";
    private static final String PATH_VIDEO_SUBTITLES                            = API_PATH + "video/{{id}}/subtitles";
    /**
     * Public and built on the server root rather than an API prefix, so it has no "api/v1/"
     * segment.
     */
    public static final String PATH_RESET_PASSWORD                               = SERVER_PATH + "users/password/new";

    // Tags
    private static final String KEY_ID                                          = "{{id}}";

    /**
     * A null active network means no connection. A network that is still connecting also counts as
     * online, so a request made right after this returns true can still fail.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static String getAdSubtitles(long adId, String authToken, String deviceId) throws IOException, InterruptedException {
        // The id goes into the path with no query parameters, and no language header value is
        // passed.
        String path = PATH_AD_SUBTITLES.replace(KEY_ID, String.valueOf(adId));
        return sendGetRequest(path, authToken, deviceId);
    }

    public static String getCategories(String currentLanguage, String authToken, String deviceId) throws IOException, InterruptedException {
        return sendGetRequest(PATH_CATEGORIES, authToken, deviceId, currentLanguage);
    }

    /**
     * Sent with no auth token or device id, so these headers are set with null values.
     */
    public static String getCategoriesAll(String currentLanguage) throws IOException, InterruptedException {
        return sendGetRequest(PATH_CATEGORIES_ALL, null, null, currentLanguage);
    }

    @SuppressWarnings("SameParameterValue")
    public static String getFilterDateVideos(String date, boolean includePlaylistData, String currentLanguage, String authToken, String deviceId) throws IOException, InterruptedException {
        HashMap<String, String> params = new HashMap<>();
        params.put("include_playlists", String.valueOf(includePlaylistData));
        // The date string goes into the path as given, with no URL encoding, so it must contain
        // only characters valid in a path segment.
        return sendGetRequest(PATH_FILTER_DATE_VIDEOS.replace(KEY_ID, date), authToken, deviceId, currentLanguage, params);
    }

    @SuppressWarnings("SameParameterValue")
    public static String getFilterEventVideos(long eventId, boolean includePlaylistData, String currentLanguage, String authToken, String deviceId) throws IOException, InterruptedException {
        HashMap<String, String> params = new HashMap<>();
        params.put("include_playlists", String.valueOf(includePlaylistData));
        return sendGetRequest(PATH_FILTER_EVENT_VIDEOS.replace(KEY_ID, String.valueOf(eventId)), authToken, deviceId, currentLanguage, params);
    }

    @SuppressWarnings("SameParameterValue")
    public static String getFilterPersonVideos(long personId, boolean includePlaylistData, String currentLanguage, String authToken, String deviceId) throws IOException, InterruptedException {
        HashMap<String, String> params = new HashMap<>();
        params.put("include_playlists", String.valueOf(includePlaylistData));
        return sendGetRequest(PATH_FILTER_PERSON_VIDEOS.replace(KEY_ID, String.valueOf(personId)), authToken, deviceId, currentLanguage, params);
    }

    @SuppressWarnings("SameParameterValue")
    public static String getFilterTagVideos(long tagId, boolean includePlaylistData, String currentLanguage, String authToken, String deviceId) throws IOException, InterruptedException {
        HashMap<String, String> params = new HashMap<>();
        params.put("include_playlists", String.valueOf(includePlaylistData));
        return sendGetRequest(PATH_FILTER_TAG_VIDEOS.replace(KEY_ID, String.valueOf(tagId)), authToken, deviceId, currentLanguage, params);
    }

    public static String getFiltersDates(String currentLanguage, String authToken, String deviceId) throws IOException, InterruptedException {
        return sendGetRequest(PATH_FILTERS_DATES, authToken, deviceId, currentLanguage);
    }

    public static String getFiltersEvents(String currentLanguage, String authToken, String deviceId) throws IOException, InterruptedException {
        return sendGetRequest(PATH_FILTERS_EVENTS, authToken, deviceId, currentLanguage);
    }

    public static String getFiltersPeople(String currentLanguage, String authToken, String deviceId) throws IOException, InterruptedException {
        return sendGetRequest(PATH_FILTERS_PEOPLE, authToken, deviceId, currentLanguage);
    }

    public static String getFiltersTags(String currentLanguage, String authToken, String deviceId) throws IOException, InterruptedException {
        return sendGetRequest(PATH_FILTERS_TAGS, authToken, deviceId, currentLanguage);
    }

    public static String getHomeScreens(String currentLanguage, String authToken, String deviceId) throws IOException, InterruptedException {
        return sendGetRequest(PATH_HOMESCREEN, authToken, deviceId, currentLanguage);
    }

    public static String getNewsArticle(long articleId, String currentLanguage, String authToken, String deviceId) throws IOException, InterruptedException {
        return sendGetRequest(PATH_NEWS_ARTICLE.replace(KEY_ID, String.valueOf(articleId)), authToken, deviceId, currentLanguage);
    }

    public static String getNewsArticles(String currentLanguage, String authToken, String deviceId) throws IOException, InterruptedException {
        return sendGetRequest(PATH_NEWS_ARTICLES, authToken, deviceId, currentLanguage);
    }

    public static String getPasses(String authToken, String deviceId) throws IOException, InterruptedException {
        return sendGetRequest(PATH_PASSES, authToken, deviceId);
    }

    public static String getPlaylist(long playlistId, String currentLanguage, String authToken, String deviceId) throws IOException, InterruptedException {
        return sendGetRequest(PATH_PLAYLIST.replace(KEY_ID, String.valueOf(playlistId)), authToken, deviceId, currentLanguage);
    }

    public static String getSearch(String query, String currentLanguage, String authToken, String deviceId) throws IOException, InterruptedException {
        HashMap<String, String> params = new HashMap<>();
        // The query is URL-encoded as UTF-8 when the URL is built. A null query throws
        // NullPointerException there, because the value is compared with "".
        params.put("q", query);
        return sendGetRequest(PATH_SEARCH, authToken, deviceId, currentLanguage, params);
    }

    public static String getSearchAutocomplete(String query, String currentLanguage, String authToken, String deviceId) throws IOException, InterruptedException {
        HashMap<String, String> params = new HashMap<>();
        params.put("q", query);
        return sendGetRequest(PATH_SEARCH_AUTOCOMPLETE, authToken, deviceId, currentLanguage, params);
    }

    public static String getSettings(String currentLanguage) throws IOException, InterruptedException {
        return sendGetRequest(PATH_SETTINGS, null, null, currentLanguage);
    }

    public static String getUserAccount(String authToken, String deviceId) throws IOException, InterruptedException {
        return sendGetRequest(PATH_USER_MY_ACCOUNT, authToken, deviceId);
    }

    public static String getVideo(long videoId, String currentLanguage, String authToken, String deviceId) throws IOException, InterruptedException {
        String path = PATH_VIDEO.replace(KEY_ID, String.valueOf(videoId));
        return sendGetRequest(path, authToken, deviceId, currentLanguage);
    }

    public static String getVideoDialogText(String currentLanguage, String authToken, String deviceId) throws IOException, InterruptedException {
        HashMap<String, String> params = new HashMap<>();
        // The device id is sent twice, once as this query parameter and once in the device_sn
        // header.
        params.put("device_id", deviceId);
        return sendGetRequest(PATH_VIDEO_DIALOG_TEXT, authToken, deviceId, currentLanguage, params);
    }

    public static String getVideoFavorites(String currentLanguage, String authToken, String deviceId) throws IOException, InterruptedException {
        return sendGetRequest(PATH_VIDEO_FAVORITE, authToken, deviceId, currentLanguage);
    }

    public static String getVideoInspire(long categoryId, String currentLanguage, String authToken, String deviceId) throws IOException, InterruptedException {
        return sendGetRequest(PATH_VIDEO_INSPIRE.replace(KEY_ID, String.valueOf(categoryId)), authToken, deviceId, currentLanguage);
    }

    public static String getVideoSubtitles(long videoId, String authToken, String deviceId) throws IOException, InterruptedException {
        String path = PATH_VIDEO_SUBTITLES.replace(KEY_ID, String.valueOf(videoId));
        return sendGetRequest(path, authToken, deviceId);
    }

    public static String postDonation(int amount, String date, String email, String firstName, String lastName, String authToken, String deviceId) throws IOException, InterruptedException, JSONException {
        JSONObject json = new JSONObject();
        json.put("amount", amount);
        json.put("date", date);
        json.put("email", email);
        json.put("first_name", firstName);
        json.put("last_name", lastName);
        return sendPostRequest(PATH_DONATE, authToken, deviceId, json.toString());
    }

    public static String postFeedback(String content, String email, String firstName, String lastName, String type, String authToken, String deviceId) throws IOException, InterruptedException, JSONException {
        JSONObject json = new JSONObject();
        json.put("content", content);
        json.put("email", email);
        json.put("first_name", firstName);
        json.put("last_name", lastName);
        json.put("type", type);
        return sendPostRequest(PATH_FEEDBACK, authToken, deviceId, json.toString());
    }

    public static String postGCMId(String registrationId, String authToken, String deviceId) throws IOException, InterruptedException, JSONException {
        JSONObject json = new JSONObject();
        // The registration id is sent under the "apn_token" key. The device field is the package
        // name here, not the "android" used by the other POST bodies.
        json.put("apn_token", registrationId);
        json.put("device", "com.valtelor.ltapp");
        json.put("device_sn", deviceId);
        return sendPostRequest(PATH_GCM_REGISTRATION, authToken, deviceId, json.toString());
    }

    /**
     * Posts a gift coupon purchase
     * @param email The User's email
     * @param couponCode The coupon code
     * @param authToken The authentication token
     * @param deviceId The device's ID
     * @return The response body
     * @throws IOException When connection cannot be initialized
     * @throws InterruptedException When decoding the result input stream is interrupted
     */
    public static String postGiftCouponPurchase(String email, String couponCode, String authToken, String deviceId) throws IOException, InterruptedException, JSONException {
        JSONObject json = new JSONObject();
        json.put("email", email);
        json.put("coupon_code", couponCode);
        json.put("device_sn", deviceId);
        json.put("device", "android");
        return sendPostRequest(PATH_ACTIVATIONS_COUPON, authToken, deviceId, json.toString());
    }

    /**
     * Purchases a pass for the logged in user.
     * @param skuId The SKU ID of the item you bought
     * @param orderId The order ID that comes from Google Play
     * @param accessToken The purchase token that comes from Google Play
     * @param authToken Authorization Token
     * @param deviceId Device Identifier
     * @return The response body
     * @throws IOException When connection cannot be initialized
     * @throws InterruptedException When decoding the result input stream is interrupted
     */
    public static String postPassPurchase(String skuId, String orderId, String accessToken, String authToken, String deviceId) throws IOException, InterruptedException, JSONException {
        JSONObject json = new JSONObject();
        json.put("android_product_id", skuId);
        json.put("order_id", orderId);
        json.put("purchase_token", accessToken);
        return sendPostRequest(PATH_ACTIVATIONS, authToken, deviceId, json.toString());
    }

    /**
     * Signs in the user.
     * @param email The User's email
     * @param password The user's password
     * @param deviceId The device's ID
     * @return The response body
     * @throws IOException When connection cannot be initialized
     * @throws InterruptedException When decoding the result input stream is interrupted
     */
    public static String postSignInUser(String email, String password, String deviceId) throws IOException, InterruptedException, JSONException {
        JSONObject json = new JSONObject();
        json.put("device", "android");
        json.put("device_sn", deviceId);
        json.put("email", email);
        json.put("password", password);
        // No Authorization or device_sn header is sent. The device id travels only in the JSON
        // body.
        return sendUnauthenticatedPostRequest(PATH_USER_SIGN_IN, json.toString());
    }

    /**
     * Registers a new User
     * @param email The User's email
     * @param password The user's password
     * @param deviceId The device's ID
     * @return The response body
     * @throws IOException When connection cannot be initialized
     * @throws InterruptedException When decoding the result input stream is interrupted
     */
    public static String postSignUpUser(String email, String password, String deviceId) throws IOException, InterruptedException, JSONException {
        JSONObject json = new JSONObject();
        json.put("device", "android");
        json.put("device_sn", deviceId);
        json.put("email", email);
        json.put("password", password);
        return sendUnauthenticatedPostRequest(PATH_USER_SIGN_UP, json.toString());
    }

    /**
     * Sends video watch time to the servers.
     * @param videoId The ID of the video that has been watched
     * @param playTimeLength The length of the video that has been watched
     * @param authToken Authorization token
     * @param deviceId Device Identifier
     * @return The response body
     * @throws IOException When connection cannot be initialized
     * @throws InterruptedException When decoding the result input stream is interrupted
     */
    public static String postTracking(long videoId, long playTimeLength, String authToken, String deviceId) throws IOException,
            InterruptedException, JSONException {
        JSONObject json = new JSONObject();
        json.put("device_id", deviceId);
        json.put("video_id", videoId);
        // The value is sent as given, with no unit conversion here.
        json.put("play_timelength", playTimeLength);
        return sendPostRequest(PATH_TRACKING, authToken, deviceId, json.toString());
    }

    /**
     * Marks the user's list of video favourites.
     * @param videoId The primary ID of the video to favourite/unfavourite
     * @param isBookmarked Whether the video is supposed to be in favourites or not
     * @return The response body
     * @throws IOException When connection cannot be initialized
     * @throws InterruptedException When decoding the result input stream is interrupted
     */
    public static String postVideoFavorite(long videoId, boolean isBookmarked, String authToken, String deviceId) throws IOException,
            InterruptedException, JSONException {
        JSONObject json = new JSONObject();
        // The same path serves both adding and removing a favourite. is_bookmarked decides which.
        json.put("id", videoId);
        json.put("is_bookmarked", isBookmarked);
        return sendPostRequest(PATH_VIDEO_FAVORITE, authToken, deviceId, json.toString());
    }

    /**
     * Posts the user's rating to the servers
     * @param categoryId The ID of the category which the user had open when they rated the video
     * @param videoId The ID of the video that the user rated
     * @return The response body
     * @throws IOException
     * @throws InterruptedException
     * @throws JSONException
     */
    public static String postVideoRating(long videoId, long categoryId, String authToken, String deviceId) throws IOException,
            InterruptedException, JSONException {
        JSONObject json = new JSONObject();
        json.put("category_id", categoryId);
        json.put("content_id", videoId);
        json.put("content_type", "video");
        return sendPostRequest(PATH_VIDEO_RATE, authToken, deviceId, json.toString());
    }

    private static String sendGetRequest(String path, String authToken, String deviceId) throws IOException, InterruptedException {
        return sendRequestWithoutContent(CONNECTION_METHOD_GET, path, authToken, deviceId, null, new HashMap<String, String>());
    }

    private static String sendGetRequest(String path, String authToken, String deviceId, String currentLanguage) throws IOException, InterruptedException {
        return sendRequestWithoutContent(CONNECTION_METHOD_GET, path, authToken, deviceId, currentLanguage, new HashMap<String, String>());
    }

    private static String sendGetRequest(String path, String authToken, String deviceId, String currentLanguage, HashMap<String, String> params) throws IOException, InterruptedException {
        return sendRequestWithoutContent(CONNECTION_METHOD_GET, path, authToken, deviceId, currentLanguage, params);
    }

    private static String sendUnauthenticatedPostRequest(String path, String content) throws IOException, InterruptedException {
        return sendRequestWithContent(CONNECTION_METHOD_POST, path, null, null, content);
    }

    private static String sendPostRequest(String path, String authToken, String deviceId, String content) throws IOException, InterruptedException, HttpClientErrorException {
        return sendRequestWithContent(CONNECTION_METHOD_POST, path, authToken, deviceId, content);
    }

    /**
     * Each map entry becomes part of the query string. Entries with an empty value are written as
     * a bare key, and the rest as key=value.
     */
    private static String sendRequestWithoutContent(String connectionMethod, String path, String authToken, String deviceId, String currentLanguage, HashMap<String, String> params) throws IOException, InterruptedException {
        int responseCode;
        String result;
        String errorResult;
        StringBuilder urlBuilder = new StringBuilder(path);

        // Add parameters to url
        if (!params.isEmpty()) {
            // If the path already contains '?', no second '?' is added, and the first parameter is
            // written directly after the existing text.
            if (!urlBuilder.toString().contains("?"))
                urlBuilder.append("?");
            int counter = 0;
            // HashMap gives no defined iteration order, so parameter order in the URL can differ
            // between calls and must not matter to the server.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (counter != 0) {
                    // The separator depends on the current entry's value, not the previous one.
                    // For entries a=1, b="", c="" in that order the result is "?a=1,b,c". For
                    // include_playlists=true alone it is "?include_playlists=true".
                    if (entry.getValue().equals("")) {
                        urlBuilder.append(",");
                    } else {
                        urlBuilder.append("&");
                    }
                }
                if (entry.getValue().equals("")) {
                    // "param1,param2,param3"
                    urlBuilder.append(entry.getKey());
                } else {
                    // "param1=123&param2=234"
                    urlBuilder.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                counter++;
            }
        }

        String url = urlBuilder.toString();
        URL urlObj = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
        urlConnection.setRequestMethod(connectionMethod);


        // Add language parameters to header
        urlConnection.setRequestProperty("Language", currentLanguage);

        // Add authorization parameters to header
        urlConnection.setRequestProperty("Authorization", authToken);
        urlConnection.setRequestProperty("device_sn", deviceId);

        // Add content type to header
        urlConnection.setRequestProperty("Content-Type", "application/json");

        // Get response
        InputStream inputStream = null;
        try {
            // HttpURLConnection throws IOException here for error statuses. The body then becomes
            // "" and the server's message is read from the error stream below. An
            // InterruptedException from readStream is not caught here and propagates to the
            // caller.
            inputStream = urlConnection.getInputStream();
            result = readStream(inputStream);
        } catch (IOException e) {
            result = "";
        } finally {
            if (inputStream != null)
                inputStream.close();
        }

        // Get error response
        InputStream errorStream = null;
        try {
            // This is null when the request succeeded, and readStream turns that into a null
            // errorResult.
            errorStream = urlConnection.getErrorStream();
            errorResult = readStream(errorStream);
        } catch (IOException e) {
            errorResult = "";
        } finally {
            if (errorStream != null)
                errorStream.close();
        }

        // Read after both streams, when the response has already arrived, so this does not trigger
        // a new exchange.
        responseCode = urlConnection.getResponseCode();
        urlConnection.disconnect();

        // After we have gotten the response, then throw an exception if there was a communication error
        validateResponse(responseCode, url, connectionMethod, result, errorResult);

        // On success this is the full body. Every line ends with '\n', so a non-empty body always
        // ends with a newline.
        return result;
    }

    private static String sendRequestWithContent(String connectionMethod, String path, String authToken, String deviceId, String content) throws IOException, InterruptedException {
        int responseCode;
        String result;
        String errorResult;

        // POST URLs never get query parameters. All data goes in the JSON body.
        URL urlObj = new URL(path);
        HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
        urlConnection.setRequestMethod(connectionMethod);

        // Add authorization parameters to header
        urlConnection.setRequestProperty("Authorization", authToken);
        urlConnection.setRequestProperty("device_sn", deviceId);

        // Add content type to header
        urlConnection.setRequestProperty("Content-Type", "application/json");

        // Add content data to body
        urlConnection.setDoOutput(true);
        OutputStream requestBody = urlConnection.getOutputStream();
        // Encoded with the platform default charset, which is UTF-8 on Android.
        requestBody.write(content.getBytes());
        requestBody.close();

        // Get response
        InputStream inputStream = null;
        try {
            inputStream  = urlConnection.getInputStream();
            result = readStream(inputStream);
        } catch (Exception e) {
            result = "";
        } finally {
            if (inputStream != null)
                inputStream.close();
        }

        // Get error response
        InputStream errorStream = null;
        try {
            errorStream = urlConnection.getErrorStream();
            errorResult = readStream(errorStream);
        } catch (Exception e) {
            errorResult = "";
        } finally {
            if (errorStream != null)
                errorStream.close();
        }

        responseCode = urlConnection.getResponseCode();
        urlConnection.disconnect();

        // After we have gotten the response, then throw an exception if there was a communication error
        validateResponse(responseCode, path, connectionMethod, result, errorResult);

        return result;
    }

    /**
     * Check the HTTP response code and if the code is not successful, then throw an exception
     * @param responseCode HTTP response code
     * @param instance Full path to the request
     * @param method HTTP method, eg. "POST"
     * @param body    Full HTTP response SUCCESS body
     * @param errorBody Full HTTP response ERROR body
     * @throws HttpClientErrorException Exception that contains the HTTP code and message
     */
    private static void validateResponse(int responseCode, String instance, String method, String body, String errorBody) throws HttpClientErrorException {
        // Only 200..299 is accepted. Informational and unfollowed redirect codes also throw.
        if (responseCode < 200 || responseCode > 299) {
            // On an error status the success body is "", so this logs an empty message. The
            // server's text is in errorBody.
            Log.e(TAG, body);
            // HttpStatus.valueOf throws IllegalArgumentException for a code that has no HttpStatus
            // constant, instead of this exception. Server errors (5xx) are also reported as
            // HttpClientErrorException.
            throw new HttpClientErrorException(HttpStatus.valueOf(responseCode), "HTTP connection error on " + method + " " +
                    instance + " : " + errorBody);
        }
    }

    /**
     * Converts the input stream to String
     * @param in The stream to read
     * @return The content of the stream, or null if the stream is null
     * @throws IOException
     */
    private static String readStream(InputStream in) throws IOException, InterruptedException {
        // Callers pass the result of getErrorStream, which is null after a successful response, so
        // null in gives null out instead of an exception.
        if (in == null) {
            return null;
        }

        // Uses the platform default charset (UTF-8 on Android). readLine strips "\r\n" and "\n",
        // and the loop re-adds '\n', so CRLF bodies come back with LF line endings.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line = reader.readLine();
        StringBuilder result = new StringBuilder();
        while (line != null) {
            // Checked once per line, so a cancelled task stops between lines. Thread.interrupted()
            // clears the flag, and the exception thrown below is the only remaining signal.
            if (Thread.interrupted()) {
                reader.close();
                in.close();
                throw new InterruptedException("Thread was interrupted while trying to decode input stream.");
            }
            result.append(line).append('\n');
            line = reader.readLine();
        }

        // This closes the caller's stream too, so the close in the caller's finally block is a
        // second close.
        reader.close();
        in.close();
        return result.toString();
    }
}
