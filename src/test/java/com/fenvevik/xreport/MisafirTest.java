/*
 * Drives MisafirActivity against a local ApiServer, typing a user name, pressing search and
 * reading the card, not-found panel, toasts and dialogs. Each test gets a fresh server and a
 * freshly built activity. search() waits for the progress bar to hide before asserting, so checks
 * see the finished lookup. The lookup test derives the expected counts from the server's data.json
 * resource rather than fixed numbers, then checks the preferences written on continue.
 */
package com.fenvevik.xreport;

import static com.fenvevik.xreport.TestSupport.nextStarted;
import static com.fenvevik.xreport.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import prefs.PrefKeys;
import prefs.Prefs;
import server.ApiServer;

/** MisafirActivity: the guest entry by user name, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MisafirTest {
    /**
     * An account that the server's data file holds and that the tests look up.
     */
    private static final String GUEST = "alice.wells";
    private ApiServer server;
    private MisafirActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // A new activity per test keeps input text, visible panels and started intents from
        // leaking between tests.
        activity = Robolectric.buildActivity(MisafirActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private EditText input() {
        return activity.findViewById(R.id.username_input);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void search(String name) throws InterruptedException {
        input().setText(name);
        view(R.id.search_button).performClick();
        // The lookup is done once the progress bar is GONE, whether it ended in a card or in the
        // not-found panel.
        assertTrue(waitFor(() -> view(R.id.progress_bar).getVisibility() == View.GONE));
    }

    @Test
    public void lookUpShowsCardAndContinueEntersGuestMode() throws Exception {
        JSONArray accounts;
        // data.json is read from the test classpath so the expected card values follow the
        // server's own data.
        try (InputStream in = MisafirTest.class.getResourceAsStream("/server/data.json")) {
            accounts = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("accounts");
        }
        JSONObject guest = null;
        for (int i = 0; i < accounts.length(); i++) {
            // Keeps the last account whose username matches; guest stays null if none does.
            guest = accounts.getJSONObject(i).getString("username").equals(GUEST) ? accounts.getJSONObject(i) : guest;
        }
        int followers = 0;
        for (int i = 0; i < accounts.length(); i++) {
            String following = accounts.getJSONObject(i).getJSONArray("following").toString();
            // An account counts as a follower when its following array, as JSON text, holds the
            // guest's pk in quotes, so pk values are matched as strings.
            followers += following.contains("\"" + guest.getString("pk") + "\"") ? 1 : 0;
        }
        int following = guest.getJSONArray("following").length();

        search(GUEST);
        assertEquals(View.VISIBLE, view(R.id.profile_layout).getVisibility());
        assertEquals(guest.getString("full_name"), text(R.id.full_name_text));
        assertEquals(String.valueOf(followers), text(R.id.followers_text));
        assertEquals(String.valueOf(following), text(R.id.following_text));

        // Continue starts MainActivity, finishes this screen and saves the looked-up profile in
        // the preferences.
        view(R.id.continue_button).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        Prefs prefs = Prefs.getInstance(activity);
        assertTrue(prefs.getBoolean(PrefKeys.GUEST_MODE, false));
        assertEquals(guest.getString("pk"), prefs.getString(PrefKeys.USER_ID));
        assertEquals(GUEST, prefs.getString(PrefKeys.USERNAME));
        assertEquals(guest.getString("full_name"), prefs.getString(PrefKeys.FULL_NAME));
        assertEquals(guest.getString("profile_pic_url"), prefs.getString(PrefKeys.PROFILE_PIC_URL));
        assertEquals(followers, prefs.getInt(PrefKeys.FOLLOWER_COUNT));
        assertEquals(following, prefs.getInt(PrefKeys.FOLLOWING_COUNT));
        assertEquals(guest.getJSONArray("posts").length(), prefs.getInt(PrefKeys.POST_COUNT));

        // A 64-bit account id is saved whole.
        activity = Robolectric.buildActivity(MisafirActivity.class).setup().get();
        // wide.id has an id above Integer.MAX_VALUE (2147483647), so it must be stored as the full
        // string.
        search("wide.id");
        view(R.id.continue_button).performClick();
        // The Prefs instance from the first activity is reused, and it reads the value the second
        // activity saved.
        assertEquals("48151623429", prefs.getString(PrefKeys.USER_ID));
    }

    @Test
    public void emptyUnknownAndBack() throws Exception {
        // An empty name sets an error on the input and never starts a lookup, so neither the
        // progress bar nor the not-found panel appears.
        view(R.id.search_button).performClick();
        assertNotNull(input().getError());
        assertEquals(View.GONE, view(R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, view(R.id.not_found_layout).getVisibility());

        search("no.such.user");
        assertEquals(View.VISIBLE, view(R.id.not_found_layout).getVisibility());
        // The first child of the not-found panel holds the search_error text and must actually be
        // on screen.
        TextView notFound = (TextView) ((ViewGroup) view(R.id.not_found_layout)).getChildAt(0);
        assertTrue(notFound.isShown());
        assertEquals(activity.getString(R.string.search_error), notFound.getText().toString());
        assertEquals(View.GONE, view(R.id.profile_layout).getVisibility());
        // An unknown name also shows the request_failed toast and hides the profile card.
        assertEquals(activity.getString(R.string.request_failed), ShadowToast.getTextOfLatestToast());

        search(GUEST);
        assertEquals(View.VISIBLE, view(R.id.profile_layout).getVisibility());
        // Back hides the card and starts no activity, so nextStarted returns null.
        view(R.id.back_button).performClick();
        assertEquals(View.GONE, view(R.id.profile_layout).getVisibility());
        assertNull(nextStarted());
    }

    @Test
    public void noNetworkShowsNoConnectionDialog() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the dialog is read right after the click, so it must appear
        // synchronously and no lookup starts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        input().setText(GUEST);
        view(R.id.search_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.no_connection_title),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals(View.GONE, view(R.id.progress_bar).getVisibility());

        // The positive button opens the Wi-Fi settings and finishes the activity.
        dialog.findViewById(R.id.dialog_positive).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());
        assertTrue(activity.isFinishing());
    }
}
