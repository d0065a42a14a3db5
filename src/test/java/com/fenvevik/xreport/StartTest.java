/*
 * Runs the app's start-up under Robolectric. It covers the Application's onCreate, which opens
 * xReportApp.database and subscribes messaging topics by locale. It also covers the launcher
 * AcilisActivity and the splash TheFirstActivity, which read a remote config from FirebaseDatabase
 * and then start another activity. remoteConfig loads the config JSON from the test resources,
 * changes chosen keys and hands it to FirebaseDatabase. FirebaseDatabase's switches for failing,
 * silent and delayed reads are static, so tearDown resets them. Each check idles the main looper
 * for a set time and then pops the next started intent, so waits and asserts must keep their
 * order.
 */
package com.fenvevik.xreport;

import static com.fenvevik.xreport.TestSupport.idle;
import static com.fenvevik.xreport.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvevik.xreport.utilis.xReportApp;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import prefs.PrefKeys;
import prefs.Prefs;

/** App start: xReportApp, the launcher AcilisActivity and the splash TheFirstActivity with the remote config. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        // FirebaseDatabase keeps these settings in static state, so without this reset a failing,
        // silent or delayed read from one test would carry into the next.
        FirebaseDatabase.setData(null);
        FirebaseDatabase.setFailing(false);
        FirebaseDatabase.setSilent(false);
        FirebaseDatabase.setDelay(0);
        // The topics live on the FirebaseMessaging singleton, so they outlast the test unless
        // cleared here.
        FirebaseMessaging.getInstance().getTopics().clear();
    }

    /** Loads the shipped remote config with the given children of node (null: the root) changed. */
    static void remoteConfig(String node, Object... pairs) throws Exception {
        JSONObject root;
        // The file is read anew on each call, so every call starts from the shipped config and
        // changes made by an earlier call in the same test do not stay.
        try (InputStream in = StartTest.class.getResourceAsStream("/firebase/database.json")) {
            root = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // getJSONObject throws JSONException when the node is missing or not an object, so a
        // misspelt node fails the test at once.
        JSONObject target = node == null ? root : root.getJSONObject(node);
        // pairs holds key, value, key, value: ("results", "inLiveVersion", "1.7.000",
        // "controlType", "force") puts two keys. An odd count throws
        // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) {
            // In org.json a null value removes the key, which is how a test drops
            // checkCrashEnabled from the results node.
            target.put((String) pairs[i], pairs[i + 1]);
        }
        // root is handed over even when a node was named, because target is the child object held
        // inside root and already carries the change.
        FirebaseDatabase.setData(root);
    }

    /** The config answers after the splash's own timeout has opened the sign-in: that answer opens nothing more. */
    private static void lateAnswerOpensNothingMore(Class<? extends Activity> splash, long timeout) throws Exception {
        // The answer comes 6000 ms after the read, no earlier than either timeout the callers pass
        // (5500 or 6000 ms), so the timeout path runs first.
        FirebaseDatabase.setDelay(6000);
        Robolectric.buildActivity(splash).setup();
        // With AcilisActivity's 5500 this idles 5600 ms, which is 112 steps of 50 ms.
        idle(timeout + 100);
        assertEquals(GirisActivity.class.getName(), startedClass());
        // 2000 ms more takes the looper past the 6000 ms delay, so the late answer has been
        // delivered before the check that nothing was started.
        idle(2000);
        assertNull(nextStarted());
    }

    private static String startedClass() {
        // nextStarted removes the intent from Robolectric's queue, so each call checks the next
        // start, and null means nothing more was started.
        Intent next = nextStarted();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The topics the app's start subscribes to, with none left from earlier tests. */
    private static Set<String> topicsOfAppStart() {
        // Robolectric has already run onCreate once for the test, so the set is cleared before the
        // second run to leave only what this run subscribes.
        FirebaseMessaging.getInstance().getTopics().clear();
        RuntimeEnvironment.getApplication().onCreate();
        return FirebaseMessaging.getInstance().getTopics();
    }

    @Test
    public void appStartOpensDatabaseAndSubscribesEnglishTopics() {
        assertTrue(xReportApp.database.isOpen());
        // The default test locale gives the EN topic, and the Turkish test below gets TR;
        // xReportUsers is subscribed in both.
        assertEquals(Set.of("xReportEN", "xReportUsers"), topicsOfAppStart());
    }

    @Test
    @Config(qualifiers = "tr")
    public void appStartUnderTurkishSubscribesTurkishTopic() {
        assertEquals(Set.of("xReportTR", "xReportUsers"), topicsOfAppStart());
    }

    @Test
    public void launcherReadsConfigAndOpensSignInOrSubscription() throws Exception {
        // The config read answers with no delay, and 1200 ms of looper time is enough for the
        // launcher to decide and start the next activity.
        AcilisActivity splash = Robolectric.buildActivity(AcilisActivity.class).setup().get();
        idle(1200);
        assertEquals(GirisActivity.class.getName(), startedClass());
        assertTrue(splash.isFinishing());
        // The default config path also leaves GUEST_LOGIN stored as true.
        assertTrue(Prefs.getInstance(splash).getBoolean(PrefKeys.GUEST_LOGIN, false));

        // subOnStart at the config's root sends the launcher to AbonelikActivity instead of
        // sign-in.
        remoteConfig(null, "subOnStart", true);
        Robolectric.buildActivity(AcilisActivity.class).setup();
        idle(1200);
        assertEquals(AbonelikActivity.class.getName(), startedClass());
    }

    @Test
    public void launcherShowsMaintenanceAndUpdate() throws Exception {
        remoteConfig(null, "mainTenance", true);
        AcilisActivity splash = Robolectric.buildActivity(AcilisActivity.class).setup().get();
        // 6000 ms is past the launcher's 5500 ms no-answer timeout, so the null that follows shows
        // the maintenance screen also keeps the timeout from opening sign-in.
        idle(6000);
        assertNull(nextStarted());
        assertEquals(splash.getString(R.string.maintenance_on), text(splash, R.id.message_text));
        Button close = splash.findViewById(R.id.action_button);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(splash.isFinishing());

        // remoteConfig reloads the shipped file, so here only inLiveVersion differs from it, and
        // this value makes the launcher show the update message.
        remoteConfig(null, "inLiveVersion", "7.08.000");
        splash = Robolectric.buildActivity(AcilisActivity.class).setup().get();
        idle(6000);
        assertNull(nextStarted());
        assertEquals(splash.getString(R.string.new_update_avaiblale), text(splash, R.id.message_text));
        splash.findViewById(R.id.action_button).performClick();
        // The button starts a market: intent for the app's own package.
        assertEquals("market://details?id=com.fenvevik.xreport", nextStarted().getDataString());
    }

    @Test
    public void launcherGoesOnAfterReadErrorOrNoAnswer() throws Exception {
        // A failed read does not stop the launcher: sign-in still opens within 1200 ms.
        FirebaseDatabase.setFailing(true);
        Robolectric.buildActivity(AcilisActivity.class).setup();
        idle(1200);
        assertEquals(GirisActivity.class.getName(), startedClass());

        FirebaseDatabase.setFailing(false);
        FirebaseDatabase.setSilent(true);
        // Subtracting the time passed since this point makes the check land 5300 ms after the
        // activity was built, whatever setup itself advanced. 5300 ms and then 400 ms more
        // brackets the 5500 ms timeout.
        long start = SystemClock.uptimeMillis();
        Robolectric.buildActivity(AcilisActivity.class).setup();
        idle(start + 5300 - SystemClock.uptimeMillis());
        assertNull(nextStarted());
        idle(400);
        assertEquals(GirisActivity.class.getName(), startedClass());

        FirebaseDatabase.setSilent(false);
        // A delay only matters when an answer comes, so silence is switched off first.
        lateAnswerOpensNothingMore(AcilisActivity.class, 5500);
    }

    @Test
    public void splashReadsResultsNode() throws Exception {
        TheFirstActivity splash = Robolectric.buildActivity(TheFirstActivity.class).setup().get();
        // TheFirstActivity reads the same keys under the results node and needs 1900 ms, against
        // the launcher's 1200 ms.
        idle(1900);
        assertEquals(GirisActivity.class.getName(), startedClass());
        assertTrue(splash.isFinishing());

        remoteConfig("results", "mainTenance", true);
        splash = Robolectric.buildActivity(TheFirstActivity.class).setup().get();
        // 6500 ms passes the splash's 6000 ms timeout.
        idle(6500);
        assertNull(nextStarted());
        assertEquals(splash.getString(R.string.maintenance_on), text(splash, R.id.splashXCheck));
        splash.findViewById(R.id.splashXButton).performClick();
        assertTrue(splash.isFinishing());

        // This version with controlType force makes the splash ask for the update with
        // update_move, a different text from the launcher's.
        remoteConfig("results", "inLiveVersion", "1.7.000", "controlType", "force");
        splash = Robolectric.buildActivity(TheFirstActivity.class).setup().get();
        idle(6500);
        assertNull(nextStarted());
        assertEquals(splash.getString(R.string.update_move), text(splash, R.id.splashXCheck));
        splash.findViewById(R.id.splashXButton).performClick();
        assertEquals("market://details?id=com.fenvevik.xreport", nextStarted().getDataString());

        FirebaseDatabase.setFailing(true);
        Robolectric.buildActivity(TheFirstActivity.class).setup();
        idle(1900);
        assertEquals(GirisActivity.class.getName(), startedClass());

        FirebaseDatabase.setFailing(false);
        FirebaseDatabase.setSilent(true);
        long start = SystemClock.uptimeMillis();
        Robolectric.buildActivity(TheFirstActivity.class).setup();
        // 5800 ms and then 400 ms more, measured from the build as above, brackets the splash's
        // 6000 ms timeout.
        idle(start + 5800 - SystemClock.uptimeMillis());
        assertNull(nextStarted());
        idle(400);
        assertEquals(GirisActivity.class.getName(), startedClass());

        // Drops the forced-update config set earlier, so the late answer does not carry it.
        FirebaseDatabase.setData(null);
        FirebaseDatabase.setSilent(false);
        lateAnswerOpensNothingMore(TheFirstActivity.class, 6000);

        // A results node without one of its children still goes on past the splash.
        FirebaseDatabase.setDelay(0);
        // The delay was put back to 0 above, so this answer comes at once.
        remoteConfig("results", "checkCrashEnabled", null);
        Robolectric.buildActivity(TheFirstActivity.class).setup();
        idle(1900);
        assertEquals(GirisActivity.class.getName(), startedClass());
    }

    @Test
    public void splashRecordsNotificationFlags() {
        // The from=notification extra sets both HAS_EXTRAS and NOTIFICATION_FLAG during setup,
        // with no idling needed.
        Activity splash = Robolectric.buildActivity(TheFirstActivity.class,
                new Intent().putExtra("from", "notification")).setup().get();
        assertTrue(Prefs.getInstance(splash).getBoolean(PrefKeys.HAS_EXTRAS, false));
        assertTrue(Prefs.getInstance(splash).getBoolean(PrefKeys.NOTIFICATION_FLAG, false));

        Robolectric.buildActivity(TheFirstActivity.class).setup();
        // The default of true in this read means false was written, not merely absent. A start
        // without the extra clears NOTIFICATION_FLAG, while HAS_EXTRAS stays true from the earlier
        // start.
        assertFalse(Prefs.getInstance(splash).getBoolean(PrefKeys.NOTIFICATION_FLAG, true));
        assertTrue(Prefs.getInstance(splash).getBoolean(PrefKeys.HAS_EXTRAS, false));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
