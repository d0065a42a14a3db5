/*
 * Each public request method builds a relative path and optional parameters and passes them to get
 * or post. Those join the path to baseUrl, attach a Cookie header read from Prefs at call time,
 * and wrap the caller's handler with responder. responder sends every answer body through parse,
 * so the caller always gets either a JSONObject or a failure. One instance is shared, and it is
 * rebuilt only when asked with a different application context.
 */
package api;

import android.content.Context;
import android.os.Looper;

import com.fenvevik.xreport.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;
import prefs.PrefKeys;
import prefs.Prefs;

/**
 * Calls the social network's API at the address of the api_base_url string resource. Each request carries the
 * session cookies WebviewActivity stored (Prefs SESSION_DATA). Answers are JSON objects and reach the handler on the
 * main thread; a failure's error body is null when it is not a JSON object.
 */
public class ApiClient {

    /**
     * Each request ends in one of these two calls: onSuccess with the parsed object and the
     * response headers, or onFailure with the status, the cause and whatever JSON object the error
     * body held.
     */
    public interface JsonResponseHandler {
        void onSuccess(JSONObject response, Header[] headers);

        void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse);
    }

    private static ApiClient instance;
    private final Context context;
    private final String baseUrl;
    /**
     * A single AsyncHttpClient carries every request this class makes.
     */
    private final AsyncHttpClient client = new AsyncHttpClient();

    private ApiClient(Context context) {
        this.context = context;
        // Paths are appended with no separator, so the resource must end in a slash; for example,
        // base plus "users/search/" must form the full address.
        this.baseUrl = context.getString(R.string.api_base_url);
    }

    /**
     * Synchronized so two threads cannot each build an instance. Taking the application context
     * means an Activity passed in never gets held, and every Activity of the same app reuses one
     * client.
     */
    public static synchronized ApiClient getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new ApiClient(app);
        }
        return instance;
    }

    /**
     * userId goes straight into the path and maxId goes out as the max_id query parameter; for
     * example, userId "42" requests friendships/42/followers/.
     */
    public void getFollowers(String userId, String maxId, String username, JsonResponseHandler handler) {
        get("friendships/" + userId + "/followers/", new RequestParams("max_id", maxId), handler);
    }

    /**
     * Same shape as getFollowers, on the following/ path.
     */
    public void getFollowings(String userId, String maxId, String username, JsonResponseHandler handler) {
        get("friendships/" + userId + "/following/", new RequestParams("max_id", maxId), handler);
    }

    /** The profile by user name, as both data.user and graphql.user. */
    public void fetchUserProfile(String username, JsonResponseHandler handler) {
        get("users/web_profile_info/", new RequestParams("username", username), handler);
    }

    public void searchUsers(String query, JsonResponseHandler handler) {
        get("users/search/", new RequestParams("query", query), handler);
    }

    public void getGuestViewers(String username, JsonResponseHandler handler) {
        get("users/viewers/", new RequestParams("username", username), handler);
    }

    /** Picture list: kind "postImages" (the named account's posts) or "profilePics". */
    public void getMediaList(String name, String kind, JsonResponseHandler handler) {
        get("media/list/", new RequestParams("name", name, "kind", kind), handler);
    }

    /**
     * The whole post address travels as the url query parameter.
     */
    public void getMediaInfo(String postUrl, JsonResponseHandler handler) {
        get("media/info/", new RequestParams("url", postUrl), handler);
    }

    public void getReelsTray(JsonResponseHandler handler) {
        get("feed/reels_tray/", null, handler);
    }

    /**
     * storyId is sent under the reel_ids parameter name.
     */
    public void fetchStory(String storyId, JsonResponseHandler handler) {
        get("feed/reels_media/", new RequestParams("reel_ids", storyId), handler);
    }

    public void fetchReels(String reelUserId, JsonResponseHandler handler) {
        get("graphql/reels/", new RequestParams("reel_id", reelUserId), handler);
    }

    /** action "create" follows, "destroy" unfollows. */
    public void updateFriendship(String action, String userId, String userName, JsonResponseHandler handler) {
        // The action text becomes a path segment, so "create" with userId "42" posts to
        // friendships/create/42/ with no form fields.
        post("friendships/" + action + "/" + userId + "/", null, handler);
    }

    public void getChallengeContext(JsonResponseHandler handler) {
        get("challenge/", null, handler);
    }

    public void sendChallenge(String challengeContext, JsonResponseHandler handler) {
        // The challenge context is sent as a form field.
        post("challenge/", new RequestParams("challenge_context", challengeContext), handler);
    }

    /**
     * relogin, logout and acceptTerms post with no parameters; the Cookie header alone identifies
     * the account.
     */
    public void relogin(JsonResponseHandler handler) {
        post("accounts/relogin/", null, handler);
    }

    public void logout(JsonResponseHandler handler) {
        post("accounts/logout/", null, handler);
    }

    public void acceptTerms(JsonResponseHandler handler) {
        post("accounts/accept_terms/", null, handler);
    }

    private void get(String path, RequestParams params, JsonResponseHandler handler) {
        // With the GET call, params become the query string; null params leave the address as it
        // is.
        client.get(context, baseUrl + path, session(), params, responder(handler));
    }

    private void post(String path, RequestParams params, JsonResponseHandler handler) {
        // With POST, params travel in the request body.
        client.post(context, baseUrl + path, session(), params, null, responder(handler));
    }

    /**
     * The header is rebuilt on every request, so a session stored after this client was created is
     * used at once. With no stored session, Prefs gives "", so an empty Cookie header is sent.
     */
    private Header[] session() {
        return new Header[]{new BasicHeader("Cookie", Prefs.getInstance(context).getString(PrefKeys.SESSION_DATA))};
    }

    private static AsyncHttpResponseHandler responder(JsonResponseHandler handler) {
        // Giving the main Looper makes both callbacks run on the UI thread, whichever thread
        // started the request.
        return new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                JSONObject response = parse(body);
                // A 2xx answer whose body is empty, a JSON array or plain text comes back through
                // onFailure, carrying the success status code and a null error object.
                if (response == null) {
                    handler.onFailure(statusCode, new JSONException("not a JSON object"), null);
                } else {
                    handler.onSuccess(response, headers);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                // The error body is parsed on a best-effort basis; the handler gets null when
                // there is no body or it is not a JSON object.
                handler.onFailure(statusCode, error, parse(body));
            }
        };
    }

    /**
     * Decodes the body as UTF-8. Both a null body and text that is not a JSON object (new
     * JSONObject throws on "[1]") come out as null, so null is the only failure signal.
     */
    private static JSONObject parse(byte[] body) {
        try {
            return body == null ? null : new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }
}
