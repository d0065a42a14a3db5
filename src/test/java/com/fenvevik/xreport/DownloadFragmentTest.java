/*
 * Tests the download screen reached from MainActivity's media and video tabs. Each test signs in,
 * waits for the first account sync, then enters a post address and checks the quality list, the
 * requests recorded by Robolectric's DownloadManager shadow, the toasts and the dialogs. The
 * helpers search, show, tap and row drive the RecyclerView as a user would: they scroll a row into
 * place and send touch events, rather than calling the adapter directly. A fresh ApiServer serves
 * each test and is stopped, together with Glide, in tearDown.
 */
package com.fenvevik.xreport;

import static com.fenvevik.xreport.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.fragments.PeriodFragment;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import prefs.PrefKeys;
import prefs.Prefs;
import server.ApiServer;

/** DownloadFragment as MainActivity's media and video tabs open it, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFragmentTest {
    private ApiServer server;
    private MainActivity main;
    /**
     * Shadow of the system DownloadManager; its request list is how the tests see whether a
     * download was enqueued.
     */
    private ShadowDownloadManager downloads;

    /**
     * Order matters here. The server must be up before signIn, and MainActivity is built with the
     * intent nextStarted returns after that sign-in.
     */
    @Before
    public void setUp() throws Exception {
        server = startServer();
        signIn(USER, PASSWORD);
        main = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
        // The tabs wait for the first sync of the account to end.
        assertTrue(waitFor(() -> Prefs.getInstance(main).getLong(PrefKeys.LAST_SYNC_TIME) > 0));
        downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        ProfilActivityTest.picturesFromStandIn(main);
    }

    @After
    public void tearDown() {
        server.stop();
        // Glide keeps one process-wide instance, so tearing it down stops image requests and
        // caches from one test leaking into the next.
        Glide.tearDown();
    }

    /**
     * Switches to a tab, submits the address and waits until the progress bar is gone, meaning the
     * lookup has ended with or without results. It returns the quality list even when the address
     * was refused.
     */
    private RecyclerView search(int tab, String url) throws Exception {
        main.findViewById(tab).performClick();
        // Gives the tab's fragment transaction time to run and create its views before they are
        // looked up.
        idle(300);
        ((EditText) main.findViewById(R.id.url_input)).setText(url);
        main.findViewById(R.id.download_button).performClick();
        assertTrue(waitFor(() -> main.findViewById(R.id.progress_bar).getVisibility() == View.GONE));
        return main.findViewById(R.id.quality_list);
    }

    /**
     * RecyclerView creates views only for positions on screen, so a row must be scrolled in and
     * laid out before it can be read or tapped.
     */
    private static View show(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        waitFor(() -> list.getLayoutManager().findViewByPosition(position) != null);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static void tap(RecyclerView list, int position) throws Exception {
        View row = show(list, position);
        // Row bounds are in the list's coordinates, which is the space dispatchTouchEvent on the
        // list expects. The centre is used so the touch lands inside the row.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A DOWN followed 20 ms later by an UP at the same point is read by the list's touch
        // handling as a single tap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Reads a row's label, which has the form "Quality - WxH " followed by an optional tier
     * suffix.
     */
    private static String row(RecyclerView list, int position) throws Exception {
        return ((TextView) show(list, position).findViewById(R.id.qualityText)).getText().toString();
    }

    @Test
    public void imageModeShowsSortedSizesAndDownloadsAFreeRow() throws Exception {
        // The address carries an extra query parameter, yet the post id C1001a is still
        // recognised.
        RecyclerView list = search(R.id.media_tab, "https://www.instagram.com/p/C1001a/?igsh=x");
        ImageView preview = main.findViewById(R.id.preview_image);
        assertTrue(waitFor(() -> preview.getDrawable() != null));
        assertEquals(View.VISIBLE, main.findViewById(R.id.results_layout).getVisibility());
        // Three sizes arrive largest first. Only the top two carry a tier suffix (Full Quality,
        // then Quality), and the third, with none, is the one that can be downloaded here.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Quality - 1080x1350 - Full Quality", row(list, 0));
        assertEquals("Quality - 640x800 - Quality", row(list, 1));
        assertEquals("Quality - 320x400 ", row(list, 2));

        // Tapping row 2 enqueues exactly one request. Its title is built from the post id and its
        // URI is that size's own address, and a download_started toast follows.
        tap(list, 2);
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("xReport_C1001a.jpeg", request.getTitle());
        assertEquals("https://cdn.example.test/img/C1001a.jpg?w=320", request.getUri().toString());
        assertEquals(main.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());

        // A second lookup on the same screen lists and downloads only its own post's rows.
        ((EditText) main.findViewById(R.id.url_input)).setText("https://www.instagram.com/p/C1001b/");
        main.findViewById(R.id.download_button).performClick();
        assertTrue(waitFor(() -> main.findViewById(R.id.progress_bar).getVisibility() == View.GONE));
        // Still three rows after the second lookup, so the new results replaced the old ones
        // instead of being appended.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Quality - 1080x1080 - Full Quality", row(list, 0));
        idle(400); // past the double-tap time of the first tap
        tap(list, 2);
        // Request index 1 carries the new post's URL, which shows the tap read the replaced rows.
        assertEquals("https://cdn.example.test/img/C1001b.jpg?w=320", shadowOf(downloads.getRequest(1)).getUri().toString());
    }

    @Test
    public void videoModeAsksForStorageUpToApi29ThenDownloadsTheMp4() throws Exception {
        RecyclerView list = search(R.id.video_tab, "https://www.instagram.com/reel/C1003a/");
        // The video lookup lists two sizes. The top one adds a MOV suffix after Full Quality, and
        // the second has no suffix.
        assertEquals("Quality - 1080x1920 - Full Quality - MOV", row(list, 0));
        assertEquals("Quality - 640x1137 ", row(list, 1));
        // SDK_INT is forced to 29 so the storage-permission path runs. The real value is restored
        // in finally, so later tests keep it.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            tap(list, 1);
            // No request is enqueued yet, because the download waits for the answer to the
            // WRITE_EXTERNAL_STORAGE request.
            assertEquals(0, downloads.getRequestCount());
            ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);

            // Granting in the shadow and then delivering the result matches what the system does:
            // the permission state and the callback both say granted.
            shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            idle(100);
            assertEquals(1, downloads.getRequestCount());

            // Granted from the rationale dialog, the permission reaches the screen and the download is retried.
            // The system ends the first request before the next can be made.
            ReflectionHelpers.setField(main, "mHasCurrentPermissionsRequest", false);
            // The permission is denied with a rationale to show, so the next tap opens the
            // screen's explanation dialog instead of asking directly.
            shadowOf(main.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            // Searches again so the tab and its list are rebuilt for the second attempt.
            list = search(R.id.video_tab, "https://www.instagram.com/reel/C1003a/");
            tap(list, 1);
            // The dialog's positive button issues the new permission request that is read back on
            // the next line.
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
            asked = shadowOf(main).getLastRequestedPermission();
            shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            idle(100);
            // A second enqueued request shows the download was retried once the grant arrived.
            assertEquals(2, downloads.getRequestCount());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Request 0 comes from the first grant. Its title is the post id with an mp4 extension,
        // and its URI is the 640-wide size from row 1.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("xReport_C1003a.mp4", request.getTitle());
        assertEquals("https://cdn.example.test/video/C1003a.mp4?w=640", request.getUri().toString());
    }

    @Test
    public void otherAddressesAreRefusedAndGatedRowsOpenThePremiumPrompt() throws Exception {
        // An address on another host is rejected. The field shows the invalid_url error and keeps
        // its text, the results area stays hidden, and the list is empty.
        RecyclerView list = search(R.id.media_tab, "https://example.com/p/C1001a/");
        EditText input = main.findViewById(R.id.url_input);
        assertEquals(main.getString(R.string.invalid_url), String.valueOf(input.getError()));
        assertEquals("https://example.com/p/C1001a/", input.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.results_layout).getVisibility());
        assertEquals(0, list.getAdapter().getItemCount());

        list = search(R.id.media_tab, "https://www.instagram.com/p/C1001a/");
        // Row 1, the Quality tier, is gated for this account, which was never made premium, so
        // tapping it opens a prompt instead of downloading.
        tap(list, 1);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(main.getString(R.string.premium_required),
                ((TextView) prompt.findViewById(R.id.dialog_message)).getText().toString());
        // Accepting the prompt shows PeriodFragment in the main container and records DownloadPage
        // as where the purchase started, with still no download enqueued.
        prompt.findViewById(R.id.dialog_positive).performClick();
        idle(300);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container_normal) instanceof PeriodFragment);
        assertEquals("DownloadPage", Prefs.getInstance(main).getString(PrefKeys.PURCHASE_FROM));
        assertEquals(0, downloads.getRequestCount());
    }
}
