/*
 * Shared test steps. They start the API server, and advance the main looper either until a
 * condition holds or for a fixed time. They pop intents that activities started. They sign in by
 * posting the login form, keeping the returned cookies and feeding WebviewActivity the
 * page-finished callback.
 */
package com.fenvevik.xreport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/** Steps the tests share: the API stand-in, waiting on the main looper, and signing in through WebviewActivity. */
public final class TestSupport {
    public static final String USER = "demo_user";
    public static final String PASSWORD = "demo1234";

    private TestSupport() {
    }

    public static ApiServer startServer() throws Exception {
        // Always the same port, so only one server may run at a time and callers stop it when
        // done.
        return ApiServer.start(ApiServer.PORT);
    }

    /** Runs the main looper (and loopj's answers) until the condition holds, for at most about 10 s. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds: 200 × 50 ms = 10 s of looper time and about 5 s of real sleep, which
        // lets background answers arrive before the looper runs. The condition is checked before
        // each round, so one that already holds returns without idling.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checked once more, so a condition met in the last round still gives true.
        return condition.getAsBoolean();
    }

    /** Lets the looper run for the given time of the app's clock. */
    public static void idle(long millis) throws InterruptedException {
        // Steps of 50 ms round up: idle(120) runs 3 steps, 150 ms, and zero or a negative value
        // runs none.
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public static Intent nextStarted() {
        // Removes the intent it returns from Robolectric's queue and gives null when nothing else
        // was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Does what the sign-in page does in a browser (Robolectric's WebView loads no pages): posts the form to the
     * stand-in, keeps its cookies, and lets WebviewActivity see the page finish. Returns the activity.
     */
    public static WebviewActivity signIn(String user, String password) throws Exception {
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        String url = activity.getString(R.string.api_base_url) + "accounts/login/";
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("username=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the form and waits for the answer, so the Set-Cookie
        // headers are there to read.
        connection.getResponseCode();
        // Header names are compared ignoring case, and every Set-Cookie value is stored under the
        // login URL.
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    CookieManager.getInstance().setCookie(url, cookie);
                }
            }
        }
        WebView webView = activity.findViewById(R.id.login_web_view);
        // Robolectric never calls the client itself, so onPageFinished is called here to let the
        // activity act on the finished login.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        return activity;
    }
}
