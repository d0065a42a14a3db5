/*
 * The sign-in page is loaded after all stored cookies are wiped. After every page load, the
 * cookies for that address are split into name and value pairs. The first load that carries a
 * sessionid cookie saves the raw cookie string, ds_user_id and username into Prefs, then replaces
 * this screen with MainActivity.
 */
package com.fenvevik.xreport;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import prefs.PrefKeys;
import prefs.Prefs;

/**
 * The account sign-in: shows the server's sign-in page and, once its session cookies are set, stores the session,
 * the account id and the user name, then opens MainActivity. A refused sign-in stays on the page.
 */
public class WebviewActivity extends AppCompatActivity {
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        progressBar = findViewById(R.id.login_progress);
        WebView webView = findViewById(R.id.login_web_view);

        // A signed-out account's cookies must not sign the next one in
        CookieManager.getInstance().removeAllCookies(null);
        // The check runs after every finished load, redirects included, so the session is found on
        // whichever page ends the sign-in.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                checkSession(url);
            }
        });
        webView.loadUrl(getString(R.string.api_base_url) + "accounts/login/");
    }

    private void checkSession(String url) {
        // getCookie gives null when the address has no cookies; nothing is stored then.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies == null) {
            return;
        }
        Map<String, String> values = new HashMap<>();
        // A header like "sessionid=abc; ds_user_id=42" becomes {sessionid=abc, ds_user_id=42}. The
        // split is at the first "=", so values holding "=" stay whole. Pieces with no "=" are
        // skipped, and a repeated name keeps its last value.
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2) {
                values.put(pair[0], pair[1]);
            }
        }
        // Only the presence of sessionid counts as signed in; its value is not checked.
        if (!values.containsKey("sessionid")) {
            return;
        }
        // The unparsed string is stored, and ApiClient later sends it as its Cookie header.
        Prefs.getInstance(this).putString(PrefKeys.SESSION_DATA, cookies);
        Prefs.getInstance(this).putString(PrefKeys.USER_ID, values.get("ds_user_id"));
        Prefs.getInstance(this).putString(PrefKeys.USERNAME, values.get("username"));
        startActivity(new Intent(this, MainActivity.class));
        // finish removes the sign-in page from the back stack.
        finish();
    }
}
