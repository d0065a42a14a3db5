// Stands in for the social network's API server and its sign-in page: a local HTTP server over server/data.json.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Answers every call of api.ApiClient from the accounts in data.json (a fresh copy per start), and serves the sign-in
 * page that WebviewActivity shows. Sessions live in memory: a correct sign-in sets the cookies sessionid, ds_user_id
 * and username. Follow and unfollow change the loaded data.
 */
public class ApiServer {
    /** The port named by the app's api_base_url string resource. */
    public static final int PORT = 8765;
    private static final int PAGE_SIZE = 10;

    private final HttpServer http;
    private final JSONArray accounts;
    // sessionid -> account pk
    private final Map<String, String> sessions = new HashMap<>();
    // sessionid -> challenge context the session must send back before it is served again
    private final Map<String, String> challenges = new HashMap<>();

    /** A refused request: status and JSON error body. */
    private static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private ApiServer(int port) throws IOException, JSONException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/server/data.json")) {
            accounts = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("accounts");
        }
        // Listens on the loopback address only, so unlike the remote service it can be reached
        // from this machine alone.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static ApiServer start(int port) throws IOException {
        try {
            return new ApiServer(port);
        } catch (JSONException e) {
            throw new IOException("server/data.json: " + e.getMessage(), e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("API server on http://127.0.0.1:" + port + "/");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean post = ex.getRequestMethod().equals("POST");
        Map<String, String> params = new HashMap<>();
        readParams(ex.getRequestURI().getRawQuery(), params);
        if (post) {
            readParams(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        }
        try {
            if (path.equals("/accounts/login/")) {
                signIn(ex, post, params);
                return;
            }
            if (path.startsWith("/cdn/")) {
                // Any picture address of the data (cdn.example.test) mapped here: a 4x4 PNG.
                byte[] png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGMwTpsJRwzEcQDrIxMhwmPP/AAAAABJRU5ErkJggg==");
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(png);
                }
                return;
            }
            sendJson(ex, 200, answer(ex, path, params));
        } catch (Refused e) {
            JSONObject body = error(e.getMessage());
            if (e.status == 400 && e.getMessage().equals("challenge_required")) {
                put(body, "checkpoint_url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/challenge/");
            }
            sendJson(ex, e.status, body);
        } catch (JSONException | RuntimeException e) {
            sendJson(ex, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private JSONObject answer(HttpExchange ex, String path, Map<String, String> params) throws Refused, JSONException {
        String[] parts = path.replaceAll("^/|/$", "").split("/");
        switch (path) {
            case "/users/web_profile_info/":
                JSONObject shown = byName(params.get("username"));
                if (viewer(ex) != null && blocks(shown, viewer(ex).optString("pk"))) {
                    // An account that blocks the viewer is unavailable to it: the answer holds no user
                    return new JSONObject().put("data", new JSONObject().put("user", JSONObject.NULL)).put("status", "ok");
                }
                JSONObject user = profile(shown, viewer(ex));
                return new JSONObject().put("data", new JSONObject().put("user", user))
                        .put("graphql", new JSONObject().put("user", user)).put("status", "ok");
            case "/users/search/":
                return search(session(ex, false), params.get("query"));
            case "/users/viewers/":
                return viewers(byName(params.get("username")));
            case "/media/list/":
                return mediaList(params.get("name"), params.get("kind"));
            case "/media/info/":
                return mediaInfo(session(ex, true), params.get("url"));
            case "/feed/reels_tray/":
                return reelsTray(session(ex, false));
            case "/feed/reels_media/":
                session(ex, true);
                return reelsMedia(byPk(params.get("reel_ids")));
            case "/graphql/reels/":
                session(ex, true);
                return graphReels(byPk(params.get("reel_id")));
            case "/challenge/":
                return challenge(ex, params.get("challenge_context"));
            case "/accounts/relogin/":
                JSONObject account = session(ex, true);
                return ok().put("logged_in_user", new JSONObject().put("pk", account.getString("pk"))
                        .put("username", account.getString("username")));
            case "/accounts/logout/":
                session(ex, true);
                sessions.remove(sessionId(ex));
                return ok();
            case "/accounts/accept_terms/":
                return ok();
        }
        if (parts.length == 3 && parts[0].equals("friendships")) {
            if (parts[2].equals("followers")) {
                session(ex, false);
                return page(followers(byPk(parts[1])), params.get("max_id"));
            }
            if (parts[2].equals("following")) {
                session(ex, false);
                return page(followings(byPk(parts[1])), params.get("max_id"));
            }
            if (parts[1].equals("create") || parts[1].equals("destroy")) {
                return friendship(session(ex, true), byPk(parts[2]), parts[1].equals("create"));
            }
        }
        throw new Refused(404, "not found: " + path);
    }

    // ---- sign-in page

    private void signIn(HttpExchange ex, boolean post, Map<String, String> params) throws IOException {
        if (!post) {
            sendHtml(ex, 200, loginPage(""));
            return;
        }
        JSONObject account = find("username", params.getOrDefault("username", "").trim());
        if (account == null || !account.optString("password").equals(params.get("password"))) {
            sendHtml(ex, 401, loginPage("Wrong user name or password."));
            return;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        String pk = account.optString("pk");
        sessions.put(id, pk);
        if (account.optBoolean("checkpoint")) {
            challenges.put(id, UUID.randomUUID().toString());
        }
        ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + id + "; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", "ds_user_id=" + pk + "; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", "username=" + account.optString("username") + "; Path=/");
        sendHtml(ex, 200, page("Signed in", "<p>Signed in as @" + account.optString("username") + ".</p>"));
    }

    private static String loginPage(String error) {
        return page("Sign in", (error.isEmpty() ? "" : "<p style=\"color:#b00020\">" + error + "</p>")
                + "<form method=\"post\">"
                + "<p><input name=\"username\" placeholder=\"User name\" autocapitalize=\"none\"></p>"
                + "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form>");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + title
                + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>";
    }

    // ---- sessions

    private static String sessionId(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("sessionid")) {
                    return pair[1];
                }
            }
        }
        return "";
    }

    /** The signed-in account; a session with an open challenge is refused unless passChallenge. */
    private JSONObject session(HttpExchange ex, boolean passChallenge) throws Refused {
        String pk = sessions.get(sessionId(ex));
        if (pk == null) {
            throw new Refused(401, "login_required");
        }
        if (!passChallenge && challenges.containsKey(sessionId(ex))) {
            throw new Refused(400, "challenge_required");
        }
        return find("pk", pk);
    }

    /** The signed-in account, or null for a guest. */
    private JSONObject viewer(HttpExchange ex) {
        String pk = sessions.get(sessionId(ex));
        return pk == null ? null : find("pk", pk);
    }

    private JSONObject challenge(HttpExchange ex, String context) throws Refused, JSONException {
        session(ex, true);
        String open = challenges.get(sessionId(ex));
        if (context == null) {
            return open == null ? ok() : ok().put("challenge_context", open);
        }
        if (!context.equals(open)) {
            throw new Refused(400, "challenge_failed");
        }
        challenges.remove(sessionId(ex));
        return ok();
    }

    // ---- data

    private JSONObject find(String key, String value) {
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (account.optString(key).equals(value)) {
                return account;
            }
        }
        return null;
    }

    private JSONObject byPk(String pk) throws Refused {
        JSONObject account = find("pk", pk);
        if (account == null) {
            throw new Refused(404, "user not found");
        }
        return account;
    }

    private JSONObject byName(String username) throws Refused {
        JSONObject account = find("username", username);
        if (account == null) {
            throw new Refused(404, "user not found");
        }
        return account;
    }

    private static boolean follows(JSONObject account, String pk) {
        JSONArray following = account.optJSONArray("following");
        for (int i = 0; i < following.length(); i++) {
            if (following.optString(i).equals(pk)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the account blocks the one with this pk (its optional "blocking" list). */
    private static boolean blocks(JSONObject account, String pk) {
        JSONArray blocking = account.optJSONArray("blocking");
        for (int i = 0; blocking != null && i < blocking.length(); i++) {
            if (blocking.optString(i).equals(pk)) {
                return true;
            }
        }
        return false;
    }

    private List<JSONObject> followers(JSONObject account) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < accounts.length(); i++) {
            if (follows(accounts.optJSONObject(i), account.optString("pk"))) {
                list.add(accounts.optJSONObject(i));
            }
        }
        return list;
    }

    private List<JSONObject> followings(JSONObject account) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray following = account.optJSONArray("following");
        for (int i = 0; i < following.length(); i++) {
            list.add(find("pk", following.optString(i)));
        }
        return list;
    }

    /** A private account's posts are shown to itself and its followers only. */
    private static boolean canSee(JSONObject viewer, JSONObject owner) {
        return !owner.optBoolean("is_private") || viewer != null
                && (viewer == owner || follows(viewer, owner.optString("pk")));
    }

    // ---- answers

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "ok");
    }

    private static JSONObject error(String message) {
        JSONObject body = new JSONObject();
        put(body, "status", "fail");
        put(body, "message", message);
        return body;
    }

    private static void put(JSONObject object, String key, String value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The short user form of lists, search and the tray (flags read with getString go as text). */
    private static JSONObject summary(JSONObject a) throws JSONException {
        return new JSONObject().put("pk", a.getString("pk")).put("username", a.getString("username"))
                .put("full_name", a.getString("full_name")).put("is_private", a.getBoolean("is_private"))
                .put("is_verified", String.valueOf(a.getBoolean("is_verified")))
                .put("has_anonymous_profile_picture", String.valueOf(a.getBoolean("has_anonymous_profile_picture")))
                .put("profile_pic_url", a.getString("profile_pic_url"));
    }

    private JSONObject page(List<JSONObject> list, String maxId) throws JSONException {
        int from = maxId == null || maxId.isEmpty() || maxId.equals("null") ? 0 : Integer.parseInt(maxId);
        JSONArray users = new JSONArray();
        for (int i = from; i < Math.min(from + PAGE_SIZE, list.size()); i++) {
            users.put(summary(list.get(i)));
        }
        JSONObject answer = ok().put("users", users);
        if (from + PAGE_SIZE < list.size()) {
            answer.put("next_max_id", String.valueOf(from + PAGE_SIZE));
        }
        return answer;
    }

    private JSONObject profile(JSONObject a, JSONObject viewer) throws JSONException {
        JSONArray posts = a.getJSONArray("posts");
        JSONArray edges = new JSONArray();
        for (int i = 0; canSee(viewer, a) && i < posts.length(); i++) {
            JSONObject post = posts.getJSONObject(i);
            JSONObject node = new JSONObject().put("display_url", post.getString("image"))
                    .put("shortcode", post.getString("code"));
            if (post.has("video")) {
                node.put("video_url", post.getString("video"));
            }
            edges.put(new JSONObject().put("node", node));
        }
        return new JSONObject().put("id", Long.parseLong(a.getString("pk"))).put("username", a.getString("username"))
                .put("full_name", a.getString("full_name")).put("is_private", a.getBoolean("is_private"))
                .put("profile_pic_url_hd", a.getString("profile_pic_url"))
                .put("edge_follow", new JSONObject().put("count", String.valueOf(a.getJSONArray("following").length())))
                .put("edge_followed_by", new JSONObject().put("count", String.valueOf(followers(a).size())))
                .put("edge_owner_to_timeline_media", new JSONObject()
                        .put("count", String.valueOf(posts.length())).put("edges", edges));
    }

    private JSONObject search(JSONObject viewer, String query) throws JSONException {
        String q = query == null ? "" : query.trim().toLowerCase();
        JSONArray users = new JSONArray();
        for (int i = 0; i < accounts.length() && !q.isEmpty(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a != viewer && (a.getString("username").contains(q) || a.getString("full_name").toLowerCase().contains(q))) {
                users.put(new JSONObject().put("user", summary(a)));
            }
        }
        return ok().put("users", users);
    }

    /** Visitors of a profile: its followers first, then the other accounts. */
    private JSONObject viewers(JSONObject account) throws JSONException {
        List<JSONObject> list = followers(account);
        for (int i = 0; i < accounts.length(); i++) {
            if (!list.contains(accounts.getJSONObject(i))) {
                list.add(accounts.getJSONObject(i));
            }
        }
        list.remove(account);
        JSONArray results = new JSONArray();
        for (JSONObject a : list) {
            results.put(new JSONObject().put("userId", a.getString("pk")).put("userName", a.getString("username"))
                    .put("fullName", a.getString("full_name")).put("profilePic", a.getString("profile_pic_url")));
        }
        return ok().put("results", results);
    }

    /** kind "postImages": the pictures of the named account's posts; "profilePics": every account's picture. */
    private JSONObject mediaList(String name, String kind) throws Refused, JSONException {
        JSONArray results = new JSONArray();
        if ("postImages".equals(kind)) {
            JSONArray posts = byName(name).getJSONArray("posts");
            for (int i = 0; i < posts.length(); i++) {
                results.put(new JSONObject().put("picture", posts.getJSONObject(i).getString("image")));
            }
        } else if ("profilePics".equals(kind)) {
            for (int i = 0; i < accounts.length(); i++) {
                results.put(new JSONObject().put("picture", accounts.getJSONObject(i).getString("profile_pic_url")));
            }
        } else {
            throw new Refused(404, "unknown kind: " + kind);
        }
        return ok().put("results", results);
    }

    /** Sizes a picture or video is offered in: the original, then 640 and 320 wide. */
    private static JSONArray versions(String url, int width, int height) throws JSONException {
        JSONArray versions = new JSONArray();
        for (int w : new int[]{width, 640, 320}) {
            versions.put(new JSONObject().put("url", url + "?w=" + w).put("width", w).put("height", height * w / width));
        }
        return versions;
    }

    /** The post named by the last path segment of a post address. */
    private JSONObject mediaInfo(JSONObject viewer, String url) throws Refused, JSONException {
        String path = url == null ? "" : url.replaceAll("[?#].*", "").replaceAll("/+$", "");
        String code = path.substring(path.lastIndexOf('/') + 1);
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject owner = accounts.getJSONObject(i);
            JSONArray posts = owner.getJSONArray("posts");
            for (int j = 0; j < posts.length() && canSee(viewer, owner); j++) {
                JSONObject post = posts.getJSONObject(j);
                if (post.getString("code").equals(code)) {
                    int width = post.getInt("width");
                    int height = post.getInt("height");
                    JSONObject item = new JSONObject().put("code", code)
                            .put("image_versions2", new JSONObject().put("candidates", versions(post.getString("image"), width, height)));
                    if (post.has("video")) {
                        item.put("video_versions", versions(post.getString("video"), width, height));
                    }
                    return ok().put("items", new JSONArray().put(item));
                }
            }
        }
        throw new Refused(404, "media not found");
    }

    /** Followed accounts (and the viewer itself) that have stories; a reel's id is its account's pk. */
    private JSONObject reelsTray(JSONObject viewer) throws JSONException {
        List<JSONObject> list = followings(viewer);
        list.add(0, viewer);
        JSONArray tray = new JSONArray();
        for (JSONObject a : list) {
            if (a.getJSONArray("stories").length() > 0) {
                tray.put(new JSONObject().put("id", a.getString("pk")).put("user", summary(a)));
            }
        }
        return ok().put("tray", tray);
    }

    private JSONObject reelsMedia(JSONObject a) throws JSONException {
        JSONArray stories = a.getJSONArray("stories");
        JSONArray items = new JSONArray();
        for (int i = 0; i < stories.length(); i++) {
            JSONObject story = stories.getJSONObject(i);
            JSONObject item = new JSONObject().put("id", story.getString("id"))
                    .put("image_versions2", new JSONObject().put("candidates", versions(story.getString("image"), 1080, 1920)));
            if (story.has("video")) {
                item.put("video_versions", versions(story.getString("video"), 1080, 1920));
            }
            items.put(item);
        }
        return ok().put("reels", new JSONObject().put(a.getString("pk"), new JSONObject().put("items", items)));
    }

    private JSONObject graphReels(JSONObject a) throws JSONException {
        JSONArray stories = a.getJSONArray("stories");
        JSONArray items = new JSONArray();
        for (int i = 0; i < stories.length(); i++) {
            JSONObject story = stories.getJSONObject(i);
            JSONObject item = new JSONObject().put("id", story.getString("id")).put("display_url", story.getString("image"));
            if (story.has("video")) {
                item.put("__typename", "GraphStoryVideo").put("video_duration", story.getInt("duration"))
                        .put("video_resources", new JSONArray().put(new JSONObject().put("src", story.getString("video"))));
            } else {
                item.put("__typename", "GraphStoryImage");
            }
            items.put(item);
        }
        JSONObject reel = new JSONObject().put("id", a.getString("pk")).put("items", items);
        return new JSONObject().put("data", new JSONObject().put("reels_media", new JSONArray().put(reel))).put("status", "ok");
    }

    private JSONObject friendship(JSONObject viewer, JSONObject target, boolean follow) throws JSONException {
        JSONArray following = viewer.getJSONArray("following");
        String pk = target.getString("pk");
        if (follow && target != viewer && !follows(viewer, pk)) {
            following.put(pk);
        }
        for (int i = following.length() - 1; !follow && i >= 0; i--) {
            if (following.getString(i).equals(pk)) {
                following.remove(i);
            }
        }
        return ok().put("friendship_status", new JSONObject().put("following", follows(viewer, pk)));
    }

    // ---- HTTP

    private static void readParams(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString());
    }

    private static void sendHtml(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "text/html; charset=utf-8", body);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
