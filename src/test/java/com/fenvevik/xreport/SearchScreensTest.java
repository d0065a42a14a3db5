/*
 * Exercises the signed-in search tab and the guest home search against the API server. An empty
 * query sets an error without showing the loader. Results render as rows that open ProfilActivity
 * with the account's id and name, and the requests tab lists rows kept in xReportApp.database.
 * store writes request rows directly so tests control their owner and age. tapFirstRow sends a
 * real touch sequence, which exercises the list's own touch handling as well as plain click
 * listeners. open, text and column are shared from ListScreensTest.
 */
package com.fenvevik.xreport;

import static com.fenvevik.xreport.ListScreensTest.column;
import static com.fenvevik.xreport.ListScreensTest.open;
import static com.fenvevik.xreport.ListScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvevik.xreport.utilis.xReportApp;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.ApiServer;

/** The search screens: the signed-in user's search tab and a guest's home search, and the rows that open profiles. */
@RunWith(RobolectricTestRunner.class)
public class SearchScreensTest {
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
     * req_time is stored as now minus age in milliseconds, written as a string; for example, age 5
     * * 3600_000 makes the row five hours old. requested always starts as 'false'.
     */
    private static void store(String userId, String username, String owner, long age) {
        xReportApp.database.execSQL("INSERT INTO requests (user_id, username, fullname, profile_pic, owner_id, req_time, requested) VALUES (?, ?, ?, ?, ?, ?, 'false')",
                new Object[]{userId, username, username, "https://cdn.example.test/avatar/" + username + ".jpg", owner,
                        String.valueOf(System.currentTimeMillis() - age)});
    }

    /** Taps the list's first row as a finger would. */
    private static void tapFirstRow(RecyclerView list) {
        // Aims at the centre of the first child in the list's coordinates. DOWN and UP at one
        // point, 50 ms apart, form a tap. The list needs a laid-out first child.
        View child = list.getChildAt(0);
        float x = child.getX() + child.getWidth() / 2f;
        float y = child.getY() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void assertProfile(Intent intent, String userId, String userName) {
        assertEquals(ProfilActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(userId, intent.getStringExtra("userId"));
        assertEquals(userName, intent.getStringExtra("userName"));
    }

    @Test
    public void userSearchResultsRequestsAndFollowRequest() throws Exception {
        MainActivity main = ListScreensTest.syncedMain();
        View screen = open(main, R.id.tab_4);
        EditText query = screen.findViewById(R.id.searchUserBar);
        RecyclerView list = screen.findViewById(R.id.searchUserList);

        // Searching with an empty query sets an error on the field and never shows the loader.
        screen.findViewById(R.id.searchButton).performClick();
        assertNotNull(query.getError());
        assertEquals(View.GONE, screen.findViewById(R.id.viewByLoader).getVisibility());

        query.setText("kaya");
        screen.findViewById(R.id.searchButton).performClick();
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 1));
        assertEquals("bora.kaya", text(list.getChildAt(0), R.id.userName));
        // Both paths must start ProfilActivity for 1003: the container's click listener and a
        // touch delivered to the row.
        list.getChildAt(0).findViewById(R.id.userContainer).performClick();
        assertProfile(TestSupport.nextStarted(), "1003", "bora.kaya");
        tapFirstRow(list);
        assertProfile(TestSupport.nextStarted(), "1003", "bora.kaya");

        // A second search shows and opens only its own rows.
        query.setText("leyla");
        screen.findViewById(R.id.searchButton).performClick();
        // Waits on the loader rather than on the row count, because the count is one before and
        // after, so it cannot show that the old results were replaced.
        assertTrue(TestSupport.waitFor(() -> screen.findViewById(R.id.viewByLoader).getVisibility() == View.GONE));
        assertEquals("leyla.koc", text(list.getChildAt(0), R.id.userName));
        // Idling lets the new rows settle before the tap, so the touch lands on leyla.koc and not
        // on the previous result.
        TestSupport.idle(400);
        tapFirstRow(list);
        assertProfile(TestSupport.nextStarted(), "1013", "leyla.koc");

        // Two requests for owner 1001, one five hours old and one new. Opening the requests tab
        // sends only the old one: its requested column turns 'true' and 1014 appears among the
        // server's followings. The fresh row stays 'false' after 500 ms and is not followed.
        store("1014", "mert.aksoy", "1001", 5 * 3600_000L);
        store("1013", "leyla.koc", "1001", 0);
        ((TabLayout) screen.findViewById(R.id.toolbarTabs)).getTabAt(1).select();
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 2
                && column("SELECT requested FROM requests WHERE user_id=?", "1014").get(0).equals("true")));
        assertEquals("mert.aksoy", text(list.getChildAt(0), R.id.userName));
        TestSupport.idle(500);
        assertEquals("false", column("SELECT requested FROM requests WHERE user_id=?", "1013").get(0));
        List<String> following = ListScreensTest.followingOnServer();
        assertTrue(following.contains("1014"));
        assertFalse(following.contains("1013"));
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void guestSearchCardRequestsAndErrors() throws Exception {
        // The guest flow: the MisafirActivity search shows a profile, and continue starts
        // MainActivity, which is built from that started intent.
        MisafirActivity guest = Robolectric.buildActivity(MisafirActivity.class).setup().get();
        ((EditText) guest.findViewById(R.id.username_input)).setText("alice.wells");
        guest.findViewById(R.id.search_button).performClick();
        assertTrue(TestSupport.waitFor(() -> guest.findViewById(R.id.profile_layout).getVisibility() == View.VISIBLE));
        guest.findViewById(R.id.continue_button).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.nextStarted()).setup().get();
        TestSupport.idle(500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_tab).getVisibility());
        View screen = open(main, R.id.home_tab);
        EditText query = screen.findViewById(R.id.search_input);

        screen.findViewById(R.id.search_button).performClick();
        assertNotNull(query.getError());
        assertEquals(View.GONE, screen.findViewById(R.id.search_progress).getVisibility());

        query.setText("hidden.garden");
        screen.findViewById(R.id.search_button).performClick();
        assertTrue(TestSupport.waitFor(() -> screen.findViewById(R.id.profile_card).getVisibility() == View.VISIBLE));
        // The follower count comes from the search result, and the profile screen opened from the
        // card shows the same counts.
        assertEquals("4", text(screen, R.id.profile_followers));
        screen.findViewById(R.id.profile_open).performClick();
        Intent profile = TestSupport.nextStarted();
        assertProfile(profile, "1025", "hidden.garden");
        assertTrue(profile.getBooleanExtra("profilePrivateStat", false));
        ProfilActivity opened = Robolectric.buildActivity(ProfilActivity.class, profile).setup().get();
        assertEquals("4", text(opened.getWindow().getDecorView(), R.id.followers_count_text));
        assertEquals("1", text(opened.getWindow().getDecorView(), R.id.followings_count_text));

        // A 64-bit account id reaches the profile screen whole.
        query.setText("wide.id");
        screen.findViewById(R.id.search_button).performClick();
        assertTrue(TestSupport.waitFor(() -> screen.findViewById(R.id.profile_card).getVisibility() == View.VISIBLE));
        screen.findViewById(R.id.profile_open).performClick();
        // 48151623429 is beyond the int range, and it must arrive unchanged as the string extra.
        assertProfile(TestSupport.nextStarted(), "48151623429", "wide.id");

        // An unknown user shows the search_error status and hides the card.
        query.setText("no.such.user");
        screen.findViewById(R.id.search_button).performClick();
        assertTrue(TestSupport.waitFor(() -> screen.findViewById(R.id.search_status).getVisibility() == View.VISIBLE));
        assertEquals(main.getString(R.string.search_error), text(screen, R.id.search_status));
        assertEquals(View.GONE, screen.findViewById(R.id.profile_card).getVisibility());

        TabLayout tabs = screen.findViewById(R.id.search_tabs);
        RecyclerView list = screen.findViewById(R.id.requests_list);
        // The empty requests tab shows no_requests. After a row is stored, switching to tab 0 and
        // back reloads the list from the database.
        tabs.getTabAt(1).select();
        assertEquals(main.getString(R.string.no_requests), text(screen, R.id.search_status));
        store("1013", "leyla.koc", "1002", 0);
        tabs.getTabAt(0).select();
        tabs.getTabAt(1).select();
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 1));
        // Drains earlier started intents, so the nextStarted call after the tap returns only the
        // intent the tap produced.
        while (TestSupport.nextStarted() != null) {
            continue;
        }
        tapFirstRow(list);
        assertProfile(TestSupport.nextStarted(), "1013", "leyla.koc");
    }
}
