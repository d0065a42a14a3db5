/*
 * Tests MainActivity's list screens after one or two syncs with the local ApiServer. The static
 * helpers sign in and wait on LAST_SYNC_TIME, and change follow relations on the server by acting
 * as other accounts over plain HTTP. Others open a tab and return the fragment now in
 * frame_container_normal, and bind single rows with the screen's own adapter. Expected values are
 * read from the app's SQLite tables through column, or from the server's own answers, so they
 * follow the seed data. Each test gets a fresh server, and Firebase data is reset afterwards.
 */
package com.fenvevik.xreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.fragments.LostFollowersFragment;

import com.fenvevik.xreport.utilis.xReportApp;
import com.google.firebase.database.FirebaseDatabase;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prefs.PrefKeys;
import prefs.Prefs;
import server.ApiServer;

/** The signed-in account's list screens, opened from MainActivity's tabs after syncs against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    /**
     * Loopback base URL on ApiServer.PORT. The paths passed to http are appended to it without a
     * leading slash.
     */
    static final String BASE = "http://127.0.0.1:" + ApiServer.PORT + "/";
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        FirebaseDatabase.setData(null);
    }

    /**
     * Prefs for the application context, so tests can set flags such as IS_PREMIUM or FETCH_LIMIT
     * before a screen opens.
     */
    static Prefs prefs() {
        return Prefs.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Signs demo_user in and waits for MainActivity's first sync to finish. */
    static MainActivity syncedMain() throws Exception {
        TestSupport.signIn(TestSupport.USER, TestSupport.PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.nextStarted()).setup().get();
        // LAST_SYNC_TIME reads 0 until the first sync ends, so any non-zero value marks that sync
        // as finished.
        assertTrue(TestSupport.waitFor(() -> prefs().getLong(PrefKeys.LAST_SYNC_TIME) != 0));
        return main;
    }

    static void resync(MainActivity main) throws Exception {
        // After the first sync the timestamp is already non-zero, so completion is detected by the
        // value changing from the one saved here.
        long last = prefs().getLong(PrefKeys.LAST_SYNC_TIME);
        main.startSync();
        assertTrue(TestSupport.waitFor(() -> prefs().getLong(PrefKeys.LAST_SYNC_TIME) != last));
    }

    /**
     * Clicks a tab, runs 200 ms of pending work, and returns the view of whichever fragment now
     * fills the container. requireView throws if that fragment has no view.
     */
    static View open(MainActivity main, int button) throws Exception {
        main.findViewById(button).performClick();
        TestSupport.idle(200);
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.frame_container_normal);
        return fragment.requireView();
    }

    /** Hosts a screen that MainActivity has no route to in its fragment container, by the test's own transaction. */
    static View host(MainActivity main, Fragment fragment) {
        // commitNow runs the replace at once, so the fragment's view exists when this returns.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container_normal, fragment).commitNow();
        return fragment.requireView();
    }

    /** One row as the screen's own adapter binds it. */
    static View row(View screen, int list, int position) {
        RecyclerView recycler = screen.findViewById(list);
        // The holder is created for the view type the adapter reports at that position, then bound
        // directly. Layout is bypassed, so rows off screen can be read without scrolling.
        RecyclerView.ViewHolder holder = recycler.getAdapter().createViewHolder(recycler, recycler.getAdapter().getItemViewType(position));
        bind(recycler, holder, position);
        return holder.itemView;
    }

    /** Binds a holder, new or already bound to another row, as the list does when it reuses rows. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static void bind(RecyclerView list, RecyclerView.ViewHolder holder, int position) {
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(holder, position);
    }

    /**
     * Counts the adapter's items, not the children laid out on screen.
     */
    static int rows(View screen, int list) {
        return ((RecyclerView) screen.findViewById(list)).getAdapter().getItemCount();
    }

    /** Waits for the list to show rows on screen: it lays out only what its adapter was told of. */
    static boolean showsRows(View screen, int list) throws Exception {
        RecyclerView recycler = screen.findViewById(list);
        // waitFor's result is returned as is, so the caller decides whether to assert or wait
        // again.
        return TestSupport.waitFor(() -> recycler.getChildCount() > 0);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first column of each result row as a string, in query order, or an empty list
     * when nothing matches. try-with-resources closes the cursor.
     */
    static List<String> column(String sql, String... args) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = xReportApp.database.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    /** A call to the stand-in as another client: signs in with path "accounts/login/" and returns the cookie. */
    static String http(String method, String path, String cookie, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setRequestMethod(method);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and reads the status line, so the headers are
        // available below. It does not throw on a 4xx or 5xx status.
        connection.getResponseCode();
        for (String set : connection.getHeaderFields().getOrDefault("Set-cookie", new ArrayList<>())) {
            if (set.startsWith("sessionid=")) {
                // Only the name=value part before the first ';' is kept, so it can be sent back as
                // a Cookie header.
                return set.split(";")[0];
            }
        }
        // With no session cookie, the body is returned. It is read from the error stream for error
        // statuses, since getInputStream would throw in that case.
        try (InputStream in = connection.getErrorStream() != null ? connection.getErrorStream() : connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Logs in as another account and posts an empty body to path. For example,
     * friendships/destroy/1001/ stops that account following user 1001.
     */
    static void act(String user, String password, String path) throws Exception {
        String cookie = http("POST", "accounts/login/", null, "username=" + user + "&password=" + password);
        http("POST", path, cookie, "");
    }

    /** The accounts demo_user follows, as the stand-in now has them. */
    static List<String> followingOnServer() throws Exception {
        String cookie = http("POST", "accounts/login/", null, "username=demo_user&password=demo1234");
        List<String> pks = new ArrayList<>();
        String maxId = "";
        do {
            // Pages through user 1001's following list with max_id. optString returns an empty
            // string when next_max_id is absent, which ends the loop on the last page.
            JSONObject page = new JSONObject(http("GET", "friendships/1001/following/?max_id=" + maxId, cookie, null));
            JSONArray users = page.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                pks.add(users.getJSONObject(i).getString("pk"));
            }
            maxId = page.optString("next_max_id");
        } while (!maxId.isEmpty());
        return pks;
    }

    /** First sync, then yusuf.sezer unfollows, zeynep.ercan (who blocks demo_user) leaves, city.news follows; resync. */
    static MainActivity twoSyncs() throws Exception {
        MainActivity main = syncedMain();
        act("yusuf.sezer", "pass-1023", "friendships/destroy/1001/");
        act("zeynep.ercan", "pass-1024", "friendships/destroy/1001/");
        act("city.news", "pass-1028", "friendships/create/1001/");
        resync(main);
        return main;
    }

    @Test
    public void visitorsMostVisitsFirstWithLockedFirstRow() throws Exception {
        JSONObject remote;
        try (InputStream in = getClass().getResourceAsStream("/firebase/database.json")) {
            remote = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Turns on appOyverAcik in the Firebase data read from test resources, leaving its other
        // keys as they are.
        FirebaseDatabase.setData(remote.put("appOyverAcik", true));
        MainActivity main = syncedMain();
        View screen = open(main, R.id.tab_1);
        // Visit counts are read straight from the visitors table, highest first, to match the
        // order the screen uses.
        List<String> counts = column("SELECT visit_count FROM visitors WHERE owner_id=? ORDER BY visit_count DESC", "1001");
        assertEquals(9, counts.size());
        // countText shows the number of visitors (9 rows), not a total of their visits.
        assertEquals("9", text(screen, R.id.countText));
        assertEquals(counts.size(), rows(screen, R.id.recyclerView));
        View first = row(screen, R.id.recyclerView, 0);
        // Row 0 is locked: it shows the locked-username label and the unlock title instead of the
        // visitor's data.
        assertEquals(main.getString(R.string.LOCKED_USERNAME), text(first, R.id.USERNAME));
        assertEquals(main.getString(R.string.UNLOCK_TITLE), text(first, R.id.STATUS));
        // Later rows hide the name but show each visit count through FOLLOWERS_COUNT_FORMAT, in
        // the same descending order as the query.
        for (int i = 1; i < counts.size(); i++) {
            View other = row(screen, R.id.recyclerView, i);
            assertEquals(main.getString(R.string.HIDDEN_LABEL), text(other, R.id.USERNAME));
            assertEquals(String.format(main.getString(R.string.FOLLOWERS_COUNT_FORMAT), counts.get(i)), text(other, R.id.STATUS));
        }

        // A recreated view lists each visitor once.
        Fragment visitors = main.getSupportFragmentManager().findFragmentById(R.id.frame_container_normal);
        // Detaching and then attaching destroys and recreates the view while keeping the same
        // fragment instance.
        main.getSupportFragmentManager().beginTransaction().detach(visitors).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(visitors).commitNow();
        assertEquals(counts.size(), rows(visitors.requireView(), R.id.recyclerView));
    }

    @Test
    public void tabTwoBlockersForPremiumFollowerListOtherwise() throws Exception {
        // Premium is set before the syncs, so tab 2 opens the blockers screen.
        prefs().putBoolean(PrefKeys.IS_PREMIUM, true);
        MainActivity main = twoSyncs();
        View blockers = open(main, R.id.tab_2);
        // FETCH_LIMIT is read after the syncs and must be positive, because the expected counts
        // are built on it.
        int seeded = prefs().getInt(PrefKeys.FETCH_LIMIT);
        assertTrue(seeded > 0);
        // Expects one more blocker than the fetch limit, the extra one being the account that left
        // and blocks demo_user, listed first. The count label fills in asynchronously, hence the
        // wait.
        assertTrue(TestSupport.waitFor(() -> text(blockers, R.id.blockListCountTV).equals(String.valueOf(seeded + 1))));
        assertEquals(seeded + 1, rows(blockers, R.id.blockListRV));
        assertEquals("@zeynep.ercan", text(row(blockers, R.id.blockListRV, 0), R.id.USERNAME));
        // User 1023 only unfollowed, so it is not stored as a blocker.
        assertTrue(column("SELECT username FROM blockers WHERE user_id=?", "1023").isEmpty());

        prefs().putBoolean(PrefKeys.IS_PREMIUM, false);
        View followers = open(main, R.id.tab_2);
        // Without premium the same tab shows the follower list, with exactly FETCH_LIMIT rows.
        assertEquals(seeded, rows(followers, R.id.followerListRV));

        // yusuf.sezer's answer leaves the list empty, then zeynep.ercan's adds a row: the list comes back.
        prefs().putBoolean(PrefKeys.IS_PREMIUM, true);
        // A limit of 0 and an emptied blockers table leave only the answers gathered when the
        // screen opens.
        prefs().putInt(PrefKeys.FETCH_LIMIT, 0);
        xReportApp.database.execSQL("DELETE FROM blockers");
        View refilled = open(main, R.id.tab_2);
        assertTrue(TestSupport.waitFor(() -> text(refilled, R.id.blockListCountTV).equals("1")));
        // The list is visible again with the empty layout hidden, even though an earlier answer
        // had left it empty.
        assertEquals(View.VISIBLE, refilled.findViewById(R.id.blockListRV).getVisibility());
        assertEquals(View.GONE, refilled.findViewById(R.id.emptyListLayout).getVisibility());
    }

    @Test
    public void followerListFromPicturesOrTheDatabase() throws Exception {
        MainActivity main = syncedMain();
        prefs().putBoolean(PrefKeys.USE_LOCAL_DATA, true);
        // Fewer pictures than the fetch limit still show, one row each.
        prefs().putInt(PrefKeys.FETCH_LIMIT, 100);
        View pictures = open(main, R.id.tab_2);
        assertTrue(showsRows(pictures, R.id.followerListRV));
        // The expected count is the length of the server's own picture list, fetched without a
        // cookie.
        assertEquals(new JSONObject(http("GET", "media/list/?kind=profilePics", null, null)).getJSONArray("results").length(),
                rows(pictures, R.id.followerListRV));

        // Without the server the rows come from the followers table (loopj retries a refused connection for ~7 s).
        server.stop();
        View stored = open(main, R.id.tab_2);
        // The wait is tried twice because one waitFor may end before the HTTP client stops
        // retrying. The second call runs only if the first returns false.
        assertTrue(showsRows(stored, R.id.followerListRV) || showsRows(stored, R.id.followerListRV));
        assertEquals(column("SELECT userid FROM followers").size(), rows(stored, R.id.followerListRV));
        // Restarted so that tearDown has a running server to stop.
        server = TestSupport.startServer();
    }

    @Test
    public void followListsFromTablesAndFollowButtons() throws Exception {
        MainActivity main = twoSyncs();
        View fresh = open(main, R.id.tab_3);
        // Tab 3 lists new followers: only the account that followed between the two syncs.
        assertEquals(1, rows(fresh, R.id.recyclerView));
        assertEquals("@city.news", text(row(fresh, R.id.recyclerView, 0), R.id.userName));

        View mutual = open(main, R.id.tab_7);
        // Tab 7 shows 11 mutual follows, both in its count label and as rows.
        assertEquals("11", text(mutual, R.id.users_count));
        assertEquals(11, rows(mutual, R.id.users_list));

        View notBack = open(main, R.id.tab_5);
        // Tab 5 lists the four followed accounts that do not follow back.
        assertEquals(4, rows(notBack, R.id.recyclerView));
        View unfollow = row(notBack, R.id.recyclerView, 0);
        // userName shows "@name", so substring(1) drops the @ before the table lookup.
        String unfollowed = column("SELECT userid FROM followings WHERE username=?", text(unfollow, R.id.userName).substring(1)).get(0);
        unfollow.findViewById(R.id.userFollowButton).performClick();
        // Tapping userFollowButton unfollows: the user leaves the followings table, and the row
        // then shows userUnfollowButton.
        assertTrue(TestSupport.waitFor(() -> column("SELECT userid FROM followings WHERE userid=?", unfollowed).isEmpty()));
        assertEquals(View.VISIBLE, unfollow.findViewById(R.id.userUnfollowButton).getVisibility());

        View notFollowed = open(main, R.id.tab_6);
        // Tab 6 lists 11 followers who are not followed back. On these rows, userUnfollowButton is
        // the visible control, and tapping it follows the user.
        assertEquals(11, rows(notFollowed, R.id.recyclerView));
        View follow = row(notFollowed, R.id.recyclerView, 0);
        String followed = text(follow, R.id.userName).substring(1);
        assertEquals(View.VISIBLE, follow.findViewById(R.id.userUnfollowButton).getVisibility());
        follow.findViewById(R.id.userUnfollowButton).performClick();
        assertTrue(TestSupport.waitFor(() -> !column("SELECT userid FROM followings WHERE username=?", followed).isEmpty()));
        assertEquals(View.VISIBLE, follow.findViewById(R.id.userFollowButton).getVisibility());
        // The row recycled for a user who is not followed shows the follow control alone.
        RecyclerView list = notFollowed.findViewById(R.id.recyclerView);
        // Binding position 0 (now followed) and then position 1 on one holder checks that binding
        // resets both controls, instead of keeping the previous row's state.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        bind(list, holder, 0);
        bind(list, holder, 1);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.userUnfollowButton).getVisibility());
        assertTrue(holder.itemView.findViewById(R.id.userFollowButton).getVisibility() != View.VISIBLE);

        // The server's following list, paged through as the account itself, confirms that both
        // actions reached the server and not only the local tables.
        List<String> following = followingOnServer();
        assertTrue(following.contains(column("SELECT userid FROM followers WHERE username=?", followed).get(0)));
        assertFalse(following.contains(unfollowed));
    }

    @Test
    public void lostFollowersFromLostEarnedOrEmptyState() throws Exception {
        MainActivity main = syncedMain();
        // After a single sync no follower has been lost, so the empty layout and no_lost_followers
        // text show and the list is hidden.
        View empty = host(main, new LostFollowersFragment());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.lost_followers_empty_layout).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.lost_followers_list).getVisibility());
        assertEquals(main.getString(R.string.no_lost_followers), text(empty, R.id.lost_followers_empty_text));

        // One follower unfollows, and the next sync records that account as lost, shown as one row
        // with the count label reading 1.
        act("yusuf.sezer", "pass-1023", "friendships/destroy/1001/");
        resync(main);
        View lost = host(main, new LostFollowersFragment());
        assertEquals("1", text(lost, R.id.lost_followers_count));
        assertEquals(1, rows(lost, R.id.lost_followers_list));
        assertEquals("@yusuf.sezer", text(row(lost, R.id.lost_followers_list, 0), R.id.userName));
        assertEquals(View.GONE, lost.findViewById(R.id.lost_followers_empty_layout).getVisibility());
    }

    @Test
    public void anonymousAccountsAndEmptyNewFollowers() throws Exception {
        prefs().putBoolean(PrefKeys.IS_PREMIUM, true);
        MainActivity main = syncedMain();
        // btn_fakes lists two follower accounts and btn_fakes_followings one followed account,
        // with the expected usernames at the positions checked.
        View followers = open(main, R.id.btn_fakes);
        assertEquals(2, rows(followers, R.id.recyclerView));
        assertEquals("@nopic.two", text(row(followers, R.id.recyclerView, 1), R.id.userName));
        View following = open(main, R.id.btn_fakes_followings);
        assertEquals(1, rows(following, R.id.recyclerView));
        assertEquals("@nopic.one", text(row(following, R.id.recyclerView, 0), R.id.userName));

        // After a single sync no follower is new, so tab 3 shows its empty layout with the
        // noNewFollowers message.
        View fresh = open(main, R.id.tab_3);
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.emptyLayout).getVisibility());
        assertEquals(main.getString(R.string.noNewFollowers), text(fresh, R.id.emptyMessage));
    }
}
