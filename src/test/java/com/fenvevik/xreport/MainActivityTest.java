/*
 * Drives MainActivity under Robolectric against a local ApiServer that each test starts and stops,
 * signing in through TestSupport and then checking the screen, the local database tables and the
 * saved preferences. Helpers read the SQLite tables through xReportApp.database, wait for the
 * background follower sync to finish, find the fragment shown in the main frame and check the
 * latest dialog. A second HTTP client, asAccount, changes server state as another user between
 * syncs, so a later sync has follower changes to record. Most tests first wait for synced() so the
 * sync cannot race the clicks or asserts that follow.
 */
package com.fenvevik.xreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvevik.xreport.listeners.CircularProgressListener;
import com.fenvevik.xreport.utilis.xReportApp;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.fragments.AnonymousUsersFragment;
import app.fragments.BlockListFragment;
import app.fragments.FollowerListFragment;
import app.fragments.FollowersNotFollowedBackFragment;
import app.fragments.FollowingsNotFollowedBackFragment;
import app.fragments.MutualFollowsFragment;
import app.fragments.NewFollowersFragment;
import app.fragments.PeriodFragment;
import app.fragments.SearchFragment;
import app.fragments.UserSearchFragment;
import app.fragments.VisitorsFragment;
import prefs.PrefKeys;
import prefs.Prefs;
import server.ApiServer;

/** The home screen: header, stories tray, follower sync and its failures, tabs, drawer, guest, back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Started fresh before every test and stopped after it, so data changed through asAccount does
     * not carry into the next test.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The activity is built from the intent that TestSupport reports as started next after signing
     * in, so it opens just as the sign-in flow would open it.
     */
    private static MainActivity signedIn(String user, String password) throws Exception {
        TestSupport.signIn(user, password);
        return Robolectric.buildActivity(MainActivity.class, TestSupport.nextStarted()).setup().get();
    }

    /**
     * Sync is treated as finished only when followings rows exist and the sync preferences settle;
     * SYNC_RUNNING defaults to true, so a missing key counts as still running.
     */
    private static boolean synced(MainActivity activity) throws InterruptedException {
        Prefs prefs = Prefs.getInstance(activity);
        return TestSupport.waitFor(() -> rows("followings") > 0) && TestSupport.waitFor(
                () -> prefs.getLong(PrefKeys.LAST_SYNC_TIME) != 0 && !prefs.getBoolean(PrefKeys.SYNC_RUNNING, true));
    }

    /**
     * Collects column 0 of every result row as a string; the cursor is closed by
     * try-with-resources even if an assert or read throws.
     */
    private static List<String> column(String sql, String... args) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = xReportApp.database.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    /**
     * The table argument is pasted after FROM, so a caller may pass "followers WHERE owner_id=?"
     * and bind the owner id through args.
     */
    private static int rows(String table, String... args) {
        return column("SELECT * FROM " + table, args).size();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idles for 100 ms so pending fragment transactions commit before the lookup; null means no
     * fragment is in the main frame.
     */
    private static Fragment shown(MainActivity activity) throws InterruptedException {
        TestSupport.idle(100);
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container_normal);
    }

    /**
     * Returns whatever fragment the click left in the main frame, which lets a test assert both
     * which screen opened and that an older one was replaced.
     */
    private static Fragment click(MainActivity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        return shown(activity);
    }

    /**
     * Fails unless the latest dialog is still showing with exactly this message, then returns it
     * so the caller can press one of its buttons.
     */
    private static Dialog dialog(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        return dialog;
    }

    /** Robolectric draws no frames, so the drawer's slide is stepped here as its draw would. */
    private static void settle(DrawerLayout drawer) throws InterruptedException {
        // Forty steps with 50 ms of idling each give the drawer about two seconds to finish
        // opening or closing.
        for (int i = 0; i < 40; i++) {
            drawer.computeScroll();
            TestSupport.idle(50);
        }
    }

    /** Signs in on the stand-in as another account and posts one request with its session. */
    private static void asAccount(String user, String password, String path) throws Exception {
        // Uses the same api_base_url resource as the app, so these requests reach the server the
        // activity talks to.
        String base = RuntimeEnvironment.getApplication().getString(R.string.api_base_url);
        HttpURLConnection login = (HttpURLConnection) new URL(base + "accounts/login/").openConnection();
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        try (OutputStream out = login.getOutputStream()) {
            out.write(("username=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // Only the name=value part before the first ';' of each Set-Cookie header is kept, so
        // "a=1; Path=/" adds "a=1; " to the Cookie header sent next.
        StringBuilder cookies = new StringBuilder();
        for (Map.Entry<String, List<String>> header : login.getHeaderFields().entrySet()) {
            for (String cookie : "Set-Cookie".equalsIgnoreCase(header.getKey()) ? header.getValue() : List.<String>of()) {
                cookies.append(cookie.split(";")[0]).append("; ");
            }
        }
        // The second request carries only the login cookies, so the server applies the change as
        // that other account.
        HttpURLConnection call = (HttpURLConnection) new URL(base + path).openConnection();
        call.setRequestMethod("POST");
        call.setRequestProperty("Cookie", cookies.toString());
        assertEquals(200, call.getResponseCode());
    }

    /**
     * The first sync stores followers a page at a time; the check at ten rows catches the ring
     * part way through.
     */
    @Test
    public void headerAndFirstSyncFillTheTablesPageByPage() throws Exception {
        MainActivity activity = signedIn(TestSupport.USER, TestSupport.PASSWORD);
        CircularProgressListener ring = activity.findViewById(R.id.progress_bar);
        Field progress = CircularProgressListener.class.getDeclaredField("currentProgress");
        progress.setAccessible(true);

        assertTrue(TestSupport.waitFor(() -> rows("followers") == 10));
        assertEquals(View.VISIBLE, ring.getVisibility());
        // The ring's private currentProgress field is read by reflection; it is 10 with ten
        // follower rows stored and 38 at the end, which equals the 23 followers plus 15
        // followings.
        assertEquals(10.0, progress.getDouble(ring), 0);
        assertTrue(synced(activity));

        assertEquals("Demo User", text(activity, R.id.nameText));
        assertEquals(xReportApp.formatCount(23), text(activity, R.id.dateText5));
        assertEquals(xReportApp.formatCount(15), text(activity, R.id.dateText2));
        assertEquals(xReportApp.formatCount(3), text(activity, R.id.dateText4));
        assertEquals(38.0, progress.getDouble(ring), 0);
        assertEquals(View.GONE, ring.getVisibility());
        // Rows are counted per owner_id 1001, and first_followers and first_followings hold the
        // same totals as the first synced lists.
        assertEquals(23, rows("followers WHERE owner_id=?", "1001"));
        assertEquals(15, rows("followings WHERE owner_id=?", "1001"));
        assertEquals(23, rows("first_followers"));
        assertEquals(15, rows("first_followings"));
        assertTrue(rows("visitors WHERE owner_id=?", "1001") > 0);
        // A first sync has nothing to compare against, so lost_earned stays empty.
        assertEquals(0, rows("lost_earned"));
    }

    /**
     * Between two syncs one account unfollows 1001 and another follows it, and the second sync
     * must record both changes.
     */
    @Test
    public void laterSyncRecordsNewAndLostFollowersAndVisits() throws Exception {
        MainActivity first = signedIn(TestSupport.USER, TestSupport.PASSWORD);
        assertTrue(synced(first));
        int visits = Integer.parseInt(column("SELECT SUM(visit_count) FROM visitors").get(0));
        // These POSTs change the server's friendships for account 1001 without going through the
        // app.
        asAccount("alice.wells", "pass-1002", "friendships/destroy/1001/");
        asAccount("jale.kurt", "pass-1011", "friendships/create/1001/");
        Prefs prefs = Prefs.getInstance(first);
        // Moving the last sync seven hours into the past lets the newly built activity start
        // another sync.
        prefs.putLong(PrefKeys.LAST_SYNC_TIME, System.currentTimeMillis() - 7 * 3600_000L);

        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting until SYNC_RUNNING turns true comes first because synced() alone would pass at
        // once on the preferences left by the first sync.
        assertTrue(TestSupport.waitFor(() -> prefs.getBoolean(PrefKeys.SYNC_RUNNING, false)));
        assertTrue(synced(later));
        assertEquals(List.of("alice.wells"), column("SELECT username FROM lost_earned WHERE type=?", "lostFollower"));
        assertEquals(List.of("jale.kurt"), column("SELECT username FROM lost_earned WHERE type=?", "newFollowers"));
        // first_followers keeps the 23 followers from the first sync, while visit_count totals
        // grow with each sync.
        assertEquals(23, rows("first_followers"));
        assertTrue(Integer.parseInt(column("SELECT SUM(visit_count) FROM visitors").get(0)) > visits);
    }

    /**
     * The tray lists six entries; the same tap gives the plans screen with a toast, or after
     * IS_PREMIUM is set, HikayeActivity with the story owner's id and user name as extras.
     */
    @Test
    public void storiesTrayOpensPlansOrTheStory() throws Exception {
        MainActivity activity = signedIn(TestSupport.USER, TestSupport.PASSWORD);
        RecyclerView tray = activity.findViewById(R.id.storiesList);
        assertTrue(TestSupport.waitFor(() -> tray.getVisibility() == View.VISIBLE && tray.getChildCount() > 0));
        assertEquals(6, tray.getAdapter().getItemCount());

        tray.getChildAt(0).findViewById(R.id.storyThumbnail).performClick();
        assertTrue(shown(activity) instanceof PeriodFragment);
        assertEquals(activity.getString(R.string.premium_required), ShadowToast.getTextOfLatestToast());

        Prefs.getInstance(activity).putBoolean(PrefKeys.IS_PREMIUM, true);
        tray.getChildAt(0).findViewById(R.id.storyThumbnail).performClick();
        Intent story = TestSupport.nextStarted();
        assertEquals(HikayeActivity.class.getName(), story.getComponent().getClassName());
        assertEquals("1002", story.getStringExtra("contentId"));
        assertEquals("alice.wells", story.getStringExtra("contentUsername"));
    }

    /**
     * Signing in as locked.user still ends in a full sync, with followers stored in the order the
     * query returns them.
     */
    @Test
    public void checkpointRunsTheChallengeThenSyncs() throws Exception {
        MainActivity activity = signedIn("locked.user", "pass-1030");
        assertTrue(synced(activity));
        assertEquals(List.of("city.news", "travel.notes"), column("SELECT username FROM followers WHERE owner_id=?", "1030"));
        assertEquals(3, rows("followings WHERE owner_id=?", "1030"));
    }

    @Test
    public void failuresRelogThenShowTheErrorDialogLeadingToSignIn() throws Exception {
        // A saved session: each failed page relogs and syncs again; the third failure shows the dialog
        TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD);
        Intent main = TestSupport.nextStarted();
        Prefs prefs = Prefs.getInstance(RuntimeEnvironment.getApplication());
        // Overwriting USER_ID after sign-in makes the sync requests fail, so the relog and retry
        // path runs until the dialog appears.
        prefs.putString(PrefKeys.USER_ID, "9999");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        String error = activity.getString(R.string.error_message);
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        dialog(error);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.retrying)));
        // Two toasts in total, at least one of them the retrying message, are shown before the
        // error dialog.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(prefs.getBoolean(PrefKeys.SYNC_RUNNING, true));

        // No saved session: the first failure shows it; its button signs out to the sign-in page
        prefs.clear();
        // After clear() only USER_ID and USERNAME are set back, so the next activity has a user
        // but no saved session.
        prefs.putString(PrefKeys.USER_ID, "1001");
        prefs.putString(PrefKeys.USERNAME, TestSupport.USER);
        // Resetting the dialog record means the later wait can only end on a dialog from the new
        // activity.
        ShadowDialog.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        dialog(error).findViewById(R.id.dialog_positive).performClick();
        MainActivity closing = activity;
        assertTrue(TestSupport.waitFor(closing::isFinishing));
        assertEquals(WebviewActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        // Signing out leaves USER_ID as an empty string.
        assertEquals("", prefs.getString(PrefKeys.USER_ID));
    }

    /**
     * Each tab is tapped after sync; then premium changes three of the targets, and while a sync
     * runs every listed button only toasts.
     */
    @Test
    public void tabsOpenTheirScreensOrTheSyncToast() throws Exception {
        MainActivity activity = signedIn(TestSupport.USER, TestSupport.PASSWORD);
        assertTrue(synced(activity));
        assertTrue(click(activity, R.id.tab_1) instanceof VisitorsFragment);
        assertTrue(click(activity, R.id.tab_2) instanceof FollowerListFragment);
        assertTrue(click(activity, R.id.tab_3) instanceof NewFollowersFragment);
        assertTrue(click(activity, R.id.tab_4) instanceof UserSearchFragment);
        assertTrue(click(activity, R.id.tab_5) instanceof FollowingsNotFollowedBackFragment);
        assertTrue(click(activity, R.id.tab_6) instanceof FollowersNotFollowedBackFragment);
        assertTrue(click(activity, R.id.tab_7) instanceof MutualFollowsFragment);
        assertTrue(click(activity, R.id.home_tab) instanceof UserSearchFragment);
        assertEquals("mediaDown", click(activity, R.id.media_tab).requireArguments().get("contentType"));
        assertEquals("videoDown", click(activity, R.id.video_tab).requireArguments().get("contentType"));
        // Without premium, btn_fakes opens the plans screen with the premium_required toast.
        assertTrue(click(activity, R.id.btn_fakes) instanceof PeriodFragment);
        assertEquals(activity.getString(R.string.premium_required), ShadowToast.getTextOfLatestToast());
        // Switching to another screen first makes sure the next PeriodFragment check sees a
        // fragment opened by btn_fakes_followings, not the one left over.
        assertTrue(click(activity, R.id.tab_1) instanceof VisitorsFragment);
        assertTrue(click(activity, R.id.btn_fakes_followings) instanceof PeriodFragment);

        Prefs prefs = Prefs.getInstance(activity);
        prefs.putBoolean(PrefKeys.IS_PREMIUM, true);
        // With IS_PREMIUM set, tab_2 opens the block list rather than the follower list.
        assertTrue(click(activity, R.id.tab_2) instanceof BlockListFragment);
        assertTrue(click(activity, R.id.btn_fakes) instanceof AnonymousUsersFragment);
        assertTrue(click(activity, R.id.btn_fakes_followings) instanceof AnonymousUsersFragment);

        // Setting SYNC_RUNNING by hand makes the activity behave as if a sync were running,
        // without starting one.
        prefs.putBoolean(PrefKeys.SYNC_RUNNING, true);
        for (int tab : new int[]{R.id.tab_1, R.id.tab_2, R.id.tab_3, R.id.tab_4, R.id.tab_5, R.id.tab_6, R.id.tab_7,
                R.id.btn_fakes, R.id.btn_fakes_followings, R.id.media_tab, R.id.video_tab}) {
            // Resetting before every click makes the latest toast belong to that click alone.
            ShadowToast.reset();
            activity.findViewById(tab).performClick();
            assertEquals(activity.getString(R.string.sync_in_progress), ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Each drawer button either opens a screen, starts an intent or shows a web view dialog, and
     * logout is checked for both cancel and confirm.
     */
    @Test
    public void drawerItems() throws Exception {
        MainActivity activity = signedIn(TestSupport.USER, TestSupport.PASSWORD);
        assertTrue(synced(activity));
        assertTrue(click(activity, R.id.btn_subscription) instanceof PeriodFragment);
        activity.findViewById(R.id.btn_share_app).performClick();
        assertEquals(Intent.ACTION_SEND, TestSupport.nextStarted().getAction());
        activity.findViewById(R.id.btn_rate_app).performClick();
        assertEquals("market://details?id=" + activity.getPackageName(), TestSupport.nextStarted().getDataString());
        activity.findViewById(R.id.btn_contact_us).performClick();
        // The contact button starts a chooser, so the mail intent is read from its EXTRA_INTENT,
        // and the mailto address is the scheme-specific part of its data.
        Intent mail = TestSupport.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(PrefKeys.SUPPORT_EMAIL, mail.getData().getSchemeSpecificPart());
        activity.findViewById(R.id.btn_clear_first).performClick();
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.web_view);
        assertEquals(PrefKeys.POLICY_LINK, shadowOf(page).getLastLoadedUrl());
        activity.findViewById(R.id.btn_clear_following).performClick();
        page = ShadowDialog.getLatestDialog().findViewById(R.id.web_view);
        assertEquals(PrefKeys.TERMS_LINK, shadowOf(page).getLastLoadedUrl());

        // Log out: cancel keeps the account, the button signs out to the start screen
        activity.findViewById(R.id.btn_premium_action).performClick();
        // Cancelling closes the dialog and leaves USER_ID as it was.
        dialog(activity.getString(R.string.logout_message)).findViewById(R.id.dialog_negative).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("1001", Prefs.getInstance(activity).getString(PrefKeys.USER_ID));
        activity.findViewById(R.id.btn_premium_action).performClick();
        dialog(activity.getString(R.string.logout_message)).findViewById(R.id.dialog_positive).performClick();
        assertTrue(TestSupport.waitFor(activity::isFinishing));
        assertEquals(GirisActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        // Confirmed logout clears USER_ID and empties first_followers.
        assertEquals("", Prefs.getInstance(activity).getString(PrefKeys.USER_ID));
        assertEquals(0, rows("first_followers"));
    }

    /**
     * The guest enters from MisafirActivity by user name, then MainActivity runs in guest mode
     * with restricted buttons.
     */
    @Test
    public void guestHasNoStoriesStoresViewersAndMustLogIn() throws Exception {
        MisafirActivity guest = Robolectric.buildActivity(MisafirActivity.class).setup().get();
        ((TextView) guest.findViewById(R.id.username_input)).setText("nopic.one");
        guest.findViewById(R.id.search_button).performClick();
        assertTrue(TestSupport.waitFor(() -> guest.findViewById(R.id.profile_layout).getVisibility() == View.VISIBLE));
        guest.findViewById(R.id.continue_button).performClick();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, TestSupport.nextStarted()).setup().get();
        Prefs prefs = Prefs.getInstance(activity);
        // The expected visitor row count for guest 1026 is RANDOM_FOLLOWING_COUNT plus 5, read
        // from the preferences the activity wrote.
        int expected = prefs.getInt(PrefKeys.RANDOM_FOLLOWING_COUNT) + 5;
        assertTrue(TestSupport.waitFor(() -> rows("visitors WHERE owner_id=?", "1026") == expected));
        assertEquals("@nopic.one", text(activity, R.id.nameText));
        assertEquals(View.GONE, activity.findViewById(R.id.storiesList).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtStories).getVisibility());
        assertEquals(0, rows("followers"));

        String login = activity.getString(R.string.login_message);
        // Each of these buttons shows the login prompt to a guest; the negative button closes it
        // so the next one can be checked.
        for (int button : new int[]{R.id.tab_5, R.id.tab_6, R.id.tab_7, R.id.media_tab, R.id.video_tab}) {
            ShadowDialog.reset();
            activity.findViewById(button).performClick();
            dialog(login).findViewById(R.id.dialog_negative).performClick();
        }
        // For a guest the home tab opens SearchFragment, where a signed-in user gets
        // UserSearchFragment.
        assertTrue(click(activity, R.id.home_tab) instanceof SearchFragment);
        activity.findViewById(R.id.btn_premium_action).performClick();
        dialog(login).findViewById(R.id.dialog_positive).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(WebviewActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        // Confirming the login prompt opens WebviewActivity, finishes this screen and turns
        // GUEST_MODE off.
        assertFalse(prefs.getBoolean(PrefKeys.GUEST_MODE, false));
    }

    /**
     * With no sign-in the activity sends the user to WebviewActivity and finishes at once.
     */
    @Test
    public void withoutSessionOnlyTheSignInOpens() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(WebviewActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // After a second of idling there is still no stories adapter and no dialog, so setup did
        // not continue past the redirect.
        TestSupport.idle(1000);
        assertNull(((RecyclerView) activity.findViewById(R.id.storiesList)).getAdapter());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * A null active network makes the activity show the no-connection dialog before any sync.
     */
    @Test
    public void noNetworkOffersTheWifiSettings() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The shadow connectivity manager reports no active network to the activity.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = signedIn(TestSupport.USER, TestSupport.PASSWORD);
        dialog(activity.getString(R.string.no_connection)).findViewById(R.id.dialog_positive).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, TestSupport.nextStarted().getAction());
        assertTrue(activity.isFinishing());
        // Three seconds of idling after the activity finishes still leave followers empty, so no
        // sync ran.
        TestSupport.idle(3000);
        assertEquals(0, rows("followers"));
    }

    /**
     * Back presses are handled in order: an open drawer closes first, then the shown screen is
     * removed, and only then does the activity finish.
     */
    @Test
    public void backClosesDrawerThenScreenThenApp() throws Exception {
        MainActivity activity = signedIn(TestSupport.USER, TestSupport.PASSWORD);
        assertTrue(synced(activity));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertTrue(click(activity, R.id.tab_1) instanceof VisitorsFragment);
        activity.findViewById(R.id.btn_menu).performClick();
        // The drawer is stepped by hand before checking it, since its slide only advances through
        // computeScroll.
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        activity.getOnBackPressedDispatcher().onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertTrue(shown(activity) instanceof VisitorsFragment);

        // Removing the last fragment leaves the main content_container visible with the activity
        // still running.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNull(shown(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_container).getVisibility());
        assertFalse(activity.isFinishing());

        // With no drawer and no fragment left, back finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
