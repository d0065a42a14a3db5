/*
 * Tests the entry screen: its self-advancing onboarding pager, the guest button driven by remote
 * config, the terms sheet in front of both the guest and sign-in paths, and the redirect when a
 * username is already stored. The sign-in test also drives WebviewActivity against the local
 * ApiServer and checks what a refused and an accepted login leave in Prefs. Firebase data set by a
 * test is reset in tearDown, so later tests start from the default.
 */
package com.fenvevik.xreport;

import static com.fenvevik.xreport.TestSupport.idle;
import static com.fenvevik.xreport.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import prefs.PrefKeys;
import prefs.Prefs;
import server.ApiServer;

/** GirisActivity (onboarding, guest button, terms sheet) and the sign-in through WebviewActivity. */
@RunWith(RobolectricTestRunner.class)
public class GirisTest {

    @After
    public void tearDown() {
        FirebaseDatabase.setData(null);
    }

    /**
     * Builds the screen and advances time 100 ms so its startup work runs. Clearing the started
     * intents leaves nextStarted to report only what the test itself triggers.
     */
    private static GirisActivity start() throws InterruptedException {
        GirisActivity activity = Robolectric.buildActivity(GirisActivity.class).setup().get();
        idle(100);
        // Drops the notification permission request the screen makes.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return activity;
    }

    /** Opens the terms sheet with the given button and returns it. */
    private static Dialog openTerms(GirisActivity activity, int button) {
        activity.findViewById(button).performClick();
        // getLatestDialog returns the most recently created dialog, and isShowing confirms the
        // click really opened one.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return sheet;
    }

    @Test
    public void onboardingSlidesAdvanceByThemselvesAndWrap() throws Exception {
        // The controller is kept so the activity can be destroyed later in the test.
        ActivityController<GirisActivity> controller = Robolectric.buildActivity(GirisActivity.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.vp_slider);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // The slides move on a real-time timer, every 3 s.
        List<Integer> shown = new ArrayList<>();
        // Polls for up to 400 x 50 ms = 20 s of real time, stopping after five page changes. At 3
        // s per slide, those take about 15 s.
        for (int i = 0; i < 400 && shown.size() < 5; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // Only changes are recorded, each compared with the last recorded page, or with page 0
            // before the first change.
            if (pager.getCurrentItem() != (shown.isEmpty() ? 0 : shown.get(shown.size() - 1))) {
                shown.add(pager.getCurrentItem());
            }
        }
        // The pager has five slides, 0 to 4, and after 4 it wraps back to 0 instead of stopping.
        assertEquals(List.of(1, 2, 3, 4, 0), shown);

        // A destroyed screen's slides stop.
        controller.destroy();
        // Waiting 3.5 s is longer than one 3 s period, so a timer still running after destroy
        // would have moved the page off 0.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void guestButtonFollowsRemoteConfig() throws Exception {
        GirisActivity activity = start();
        // With the default remote data, the guest button is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.misafirButton).getVisibility());

        // Turns the remote flag off and builds a new screen to pick it up. The button becomes
        // INVISIBLE, not GONE, so it keeps its place in the layout.
        StartTest.remoteConfig(null, "misafirGirisi", false);
        activity = start();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.misafirButton).getVisibility());
    }

    @Test
    public void termsSheetAcceptDeclineAndLinks() throws Exception {
        GirisActivity activity = start();
        Dialog sheet = openTerms(activity, R.id.termsButton);
        TextView tos = sheet.findViewById(R.id.tosText);
        // The terms text holds exactly two clickable spans, terms first and privacy second. Each
        // opens a WebView dialog on its URL from PrefKeys.
        ClickableSpan[] links = ((Spanned) tos.getText()).getSpans(0, tos.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(tos);
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.web_view);
        assertEquals(PrefKeys.TERMS_URL, shadowOf(page).getLastLoadedUrl());
        links[1].onClick(tos);
        page = ShadowDialog.getLatestDialog().findViewById(R.id.web_view);
        assertEquals(PrefKeys.PRIVACY_URL, shadowOf(page).getLastLoadedUrl());

        // Declining closes the sheet and shows the app_terms_declined toast, but starts nothing
        // and leaves the screen open.
        sheet.findViewById(R.id.cancelTerms).performClick();
        assertFalse(sheet.isShowing());
        assertEquals(activity.getString(R.string.app_terms_declined), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        assertFalse(activity.isFinishing());

        // When the sheet is opened from the guest button, accepting leads to MisafirActivity and
        // finishes this screen. Opened from termsButton, it leads to WebviewActivity instead.
        openTerms(activity, R.id.misafirButton).findViewById(R.id.acceptTerms).performClick();
        assertEquals(MisafirActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signedInAccountGoesStraightToMain() throws Exception {
        // A stored username alone is enough for the screen to forward straight to MainActivity and
        // finish.
        Prefs.getInstance(RuntimeEnvironment.getApplication()).putString(PrefKeys.USERNAME, "demo_user");
        GirisActivity activity = Robolectric.buildActivity(GirisActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInStoresSessionAndOpensMain() throws Exception {
        GirisActivity giris = start();
        openTerms(giris, R.id.termsButton).findViewById(R.id.acceptTerms).performClick();
        assertEquals(WebviewActivity.class.getName(), nextStarted().getComponent().getClassName());

        ApiServer server = TestSupport.startServer();
        try {
            // A wrong password starts nothing, leaves the login screen open and stores an empty
            // session string.
            WebviewActivity refused = TestSupport.signIn(TestSupport.USER, "wrong");
            assertNull(nextStarted());
            assertFalse(refused.isFinishing());
            Prefs prefs = Prefs.getInstance(refused);
            assertEquals("", prefs.getString(PrefKeys.SESSION_DATA));

            // An accepted login opens MainActivity and finishes the login screen. It stores a
            // session cookie containing sessionid=, the user id 1001 and the username.
            WebviewActivity login = TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD);
            assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
            assertTrue(login.isFinishing());
            assertTrue(prefs.getString(PrefKeys.SESSION_DATA).contains("sessionid="));
            assertEquals("1001", prefs.getString(PrefKeys.USER_ID));
            assertEquals(TestSupport.USER, prefs.getString(PrefKeys.USERNAME));
        } finally {
            server.stop();
        }
    }
}
