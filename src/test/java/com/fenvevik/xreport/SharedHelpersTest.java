/*
 * Checks shared helpers one at a time under Robolectric, each from the application context in app,
 * with no API server. It covers notifications posted by CloudMessagingService, and xReportApp's
 * count formatting, Base64, network check and logout dialog. It also covers how ContextBroadcaster
 * delivers contexts to listeners and the text CircularProgressListener draws.
 */
package com.fenvevik.xreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.fenvevik.xreport.listeners.CircularProgressListener;
import com.fenvevik.xreport.services.CloudMessagingService;
import com.fenvevik.xreport.utilis.xReportApp;
import com.google.firebase.messaging.RemoteMessage;

import app.adapter.PatternFormatter;
import app.notify.ContextBroadcaster;
import prefs.PrefKeys;
import prefs.Prefs;

/** Notifications, xReportApp's helpers, ContextBroadcaster and the progress ring's text. */
@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void messageWithNotificationPostsOneThatOpensTheApp() {
        CloudMessagingService service = Robolectric.setupService(CloudMessagingService.class);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // A message with a null title and body posts no notification.
        service.onMessageReceived(new RemoteMessage(null, null));
        assertEquals(0, shadowOf(manager).size());

        service.onMessageReceived(new RemoteMessage("New visitors", "3 people viewed your profile"));
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New visitors", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("3 people viewed your profile",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's channel must already exist, and tapping the notification opens
        // AcilisActivity.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertEquals(AcilisActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void countsAbbreviateAndBase64RoundTrips() {
        // Worked values: 1500 gives 1.5k and 2,345,678 gives 2.3M, with one decimal. Values below
        // 1000, and zero, stay plain. A negative value is grouped with a comma rather than
        // abbreviated.
        assertEquals("1.5k", xReportApp.formatCount(1500));
        assertEquals("2.3M", xReportApp.formatCount(2_345_678L));
        assertEquals("999", xReportApp.formatCount(999));
        assertEquals("0", xReportApp.formatCount(0));
        assertEquals("-1,500", xReportApp.formatCount(-1500));

        // Non-ASCII letters and separators must survive the encode-then-decode round trip
        // unchanged.
        String text = "demo_user:çağrı ü/1001";
        assertEquals(text, xReportApp.decodeBase64(xReportApp.encodeBase64(text)));
        assertEquals("xReport", xReportApp.decodeBase64("eFJlcG9ydA=="));
    }

    @Test
    public void networkIsAvailableOnlyWithAConnectingOrConnectedNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default active network counts as available, and so does a connecting one.
        // A disconnected network or no active network counts as unavailable.
        assertTrue(xReportApp.isNetworkAvailable(app));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(xReportApp.isNetworkAvailable(app));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        assertFalse(xReportApp.isNetworkAvailable(app));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(xReportApp.isNetworkAvailable(app));
    }

    @Test
    public void logoutDialogClearsDataOnYesAndKeepsItOnNo() {
        Prefs prefs = Prefs.getInstance(app);
        prefs.putString(PrefKeys.USERNAME, TestSupport.USER);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        // The negative button only closes the dialog, keeping the username and the activity. The
        // positive button clears USERNAME to empty, starts WebviewActivity and finishes the
        // activity.
        xReportApp.showLogoutDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_negative).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(TestSupport.USER, prefs.getString(PrefKeys.USERNAME));
        assertFalse(activity.isFinishing());

        xReportApp.showLogoutDialog(activity);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_positive).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("", prefs.getString(PrefKeys.USERNAME));
        assertEquals(WebviewActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void broadcasterHandsTheContextToListeners() {
        ContextBroadcaster broadcaster = new ContextBroadcaster();
        List<Context> early = new ArrayList<>();
        List<Context> late = new ArrayList<>();
        OnContextAvailableListener earlyListener = early::add;
        // The same listener is added twice, yet after attach the early list holds one entry, and
        // nothing is delivered before a context exists.
        broadcaster.addListener(earlyListener);
        broadcaster.addListener(earlyListener);
        assertTrue(early.isEmpty());

        Context first = new ContextWrapper(app);
        broadcaster.attachContext(first);
        assertEquals(List.of(first), early);
        // A listener added while a context is attached receives it immediately.
        broadcaster.addListener(late::add);
        assertEquals(List.of(first), late);

        // After detach, new listeners get nothing yet. Listeners are kept, though, so the next
        // attach reaches all three with the second context.
        broadcaster.detachContext();
        List<Context> afterDetach = new ArrayList<>();
        broadcaster.addListener(afterDetach::add);
        assertEquals(1, early.size());
        assertTrue(afterDetach.isEmpty());

        Context second = new ContextWrapper(app);
        broadcaster.attachContext(second);
        assertEquals(List.of(first, second), early);
        assertEquals(List.of(first, second), late);
        assertEquals(List.of(second), afterDetach);
    }

    @Test
    public void progressRingDrawsTheFormattersText() {
        CircularProgressListener ring = new CircularProgressListener(app);
        // The ring is laid out so that it has a size to draw in. The default text truncates the
        // current progress, so 42.7 shows as 42. The "%.1f%%" pattern shows the raw value, 42.7%,
        // not its share of the maximum of 200.
        ring.layout(0, 0, 200, 200);
        ring.setMaxProgress(200);
        ring.setCurrentProgress(42.7);
        assertEquals("42", drawnText(ring));
        ring.setProgressTextAdapter(new PatternFormatter("%.1f%%"));
        assertEquals("42.7%", drawnText(ring));
    }

    private static String drawnText(CircularProgressListener ring) {
        List<String> texts = new ArrayList<>();
        // The Canvas subclass records every drawText call with a String argument, and exactly one
        // text is expected per draw.
        ring.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        assertEquals(1, texts.size());
        return texts.get(0);
    }
}
