/*
 * Checks the web dialog that MainActivity's drawer opens for the privacy page. After sign-in and a
 * click on btn_clear_first, the latest dialog must be showing, with its WebView loading
 * PrefKeys.POLICY_LINK. The page-load callbacks are then called by hand to check three things: the
 * progress bar and WebView swap visibility, a failed subresource leaves the dialog up, and the
 * close button dismisses it. The server is stopped in finally, so its fixed port is freed even
 * when an assertion fails.
 */
package com.fenvevik.xreport;

import static com.fenvevik.xreport.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import prefs.PrefKeys;
import server.ApiServer;

/** xReportApp.showWebDialog as MainActivity's drawer opens it for the privacy page. */
@RunWith(RobolectricTestRunner.class)
public class WebDialogTest {
    @Test
    public void pageLoadsInTheDialogAndCloseClosesIt() throws Exception {
        ApiServer server = startServer();
        try {
            signIn(USER, PASSWORD);
            // signIn queued the MainActivity start that this pops.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
            main.findViewById(R.id.btn_clear_first).performClick();
            // The dialog shown last is the one this click opened.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            WebView web = dialog.findViewById(R.id.web_view);
            View progress = dialog.findViewById(R.id.web_progress_bar);
            assertEquals(PrefKeys.POLICY_LINK, shadowOf(web).getLastLoadedUrl());

            // Robolectric's WebView loads nothing: play the browser's part of the page load.
            WebViewClient client = shadowOf(web).getWebViewClient();
            client.onPageStarted(web, PrefKeys.POLICY_LINK, null);
            // While the page loads, the progress bar shows and the WebView is hidden;
            // onPageFinished swaps them back.
            assertEquals(View.VISIBLE, progress.getVisibility());
            assertEquals(View.GONE, web.getVisibility());
            client.onPageFinished(web, PrefKeys.POLICY_LINK);
            assertEquals(View.GONE, progress.getVisibility());
            assertEquals(View.VISIBLE, web.getVisibility());

            // A picture of the loaded page that fails to load leaves the page open.
            client.onReceivedError(web, new WebResourceRequest() {
                public Uri getUrl() { return Uri.parse(PrefKeys.POLICY_LINK + "logo.png"); }
                // Returning false marks the failure as a resource of the page rather than the page
                // itself.
                public boolean isForMainFrame() { return false; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return Map.of(); }
            }, null);
            assertTrue(dialog.isShowing());

            dialog.findViewById(R.id.close_web_button).performClick();
            assertFalse(dialog.isShowing());
        } finally {
            server.stop();
        }
    }
}
