/*
 * Opens ProfilActivity with intent extras against the API server started in setUp. The tests check
 * its header counts, the MediaAdapter grid, and the locked and follow layouts for free and premium
 * users. They also check the follow request stored in xReportApp.database and the media dialog a
 * grid row opens. open builds the activity and waits until its progress bar is gone, so each test
 * sees the loaded grid. tearDown stops the server and tears down Glide, so the loader registered
 * by picturesFromStandIn ends with the test that added it.
 */
package com.fenvevik.xreport;

import static com.fenvevik.xreport.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader;
import com.fenvevik.xreport.utilis.xReportApp;

import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import billing.BillingHelper;
import prefs.PrefKeys;
import prefs.Prefs;
import server.ApiServer;

/** ProfilActivity opened with a profile's extras, its MediaAdapter grid and xReportApp's media dialog. */
@RunWith(RobolectricTestRunner.class)
public class ProfilActivityTest {
    /**
     * A new server is started for every test in setUp.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        Glide.tearDown();
    }

    /**
     * Stands in for the picture CDN's name and TLS: Glide fetches the data's https://cdn.example.test/ addresses
     * from the API stand-in's /cdn/ path on loopback.
     */
    static void picturesFromStandIn(Context context) {
        String base = context.getString(R.string.api_base_url) + "cdn/";
        Glide.get(context).getRegistry().prepend(GlideUrl.class, InputStream.class,
                new ModelLoaderFactory<GlideUrl, InputStream>() {
                    @Override
                    public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory factory) {
                        HttpGlideUrlLoader http = new HttpGlideUrlLoader();
                        return new ModelLoader<GlideUrl, InputStream>() {
                            @Override
                            public LoadData<InputStream> buildLoadData(GlideUrl url, int w, int h, Options options) {
                                // Delegates to HttpGlideUrlLoader, so the fetch is Glide's normal
                                // HTTP stream and only the address changes.
                                return http.buildLoadData(new GlideUrl(
                                        url.toStringUrl().replace("https://cdn.example.test/", base)), w, h, options);
                            }

                            @Override
                            public boolean handles(GlideUrl url) {
                                return url.toStringUrl().startsWith("https://cdn.example.test/");
                            }
                        };
                    }

                    @Override
                    public void teardown() {
                    }
                });
    }

    /** The extras the guest search card's profile link (SearchFragment) gives. */
    private static ProfilActivity open(String pk, String name, String fullName, String followers, String followings,
                                       String media, boolean isPrivate) throws Exception {
        // The picture address is built from the user name under the CDN prefix. The remaining
        // extras are passed as strings, exactly as the search card sends them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfilActivity.class)
                .putExtra("userId", pk).putExtra("userName", name).putExtra("fullName", fullName)
                .putExtra("profilePicture", "https://cdn.example.test/avatar/" + name + ".jpg")
                .putExtra("edgeFollowers", followers).putExtra("edgeFollowings", followings)
                .putExtra("edgeMediaCount", media).putExtra("profilePrivateStat", isPrivate);
        ProfilActivity activity = Robolectric.buildActivity(ProfilActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return activity;
    }

    private static String text(ProfilActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsHeaderAndLockedGridAndUpgradeLaunchesPurchase() throws Exception {
        signIn(USER, PASSWORD);
        // Free user on a public profile: the header texts come straight from the extras, and the
        // grid holds three items, yet the locked layout is still shown.
        ProfilActivity a = open("1015", "nazli.polat", "Nazlı Polat", "3", "4", "3", false);
        assertEquals("Nazlı Polat", text(a, R.id.full_name_text));
        assertEquals("3", text(a, R.id.followers_count_text));
        assertEquals("4", text(a, R.id.followings_count_text));
        assertEquals("3", text(a, R.id.media_count_text));
        RecyclerView grid = a.findViewById(R.id.profile_recycler);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.locked_layout).getVisibility());

        // Upgrading launches PREMIUM_SKU and records ProfilePage as the origin, but does not grant
        // premium by itself.
        a.findViewById(R.id.upgrade_button).performClick();
        assertEquals(PrefKeys.PREMIUM_SKU, BillingHelper.getLastLaunched());
        assertEquals("ProfilePage", Prefs.getInstance(a).getString(PrefKeys.PURCHASE_FROM));
        assertFalse(Prefs.getInstance(a).getBoolean(PrefKeys.IS_PREMIUM, false));
    }

    @Test
    public void privateProfileFallsBackToPostImagesAndStoresOneFollowRequest() throws Exception {
        signIn("alice.wells", "pass-1002");
        ProfilActivity a = open("1025", "hidden.garden", "Hidden Garden", "0", "0", "0", true);
        RecyclerView grid = a.findViewById(R.id.profile_recycler);
        // A private profile reporting zero media still gets one grid item, and the stats layout is
        // hidden.
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.locked_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.stats_layout).getVisibility());

        // Premium needs both the flag and the SKU set before reopening; with them, the locked
        // layout gives way to the follow layout.
        Prefs.getInstance(a).putBoolean(PrefKeys.IS_PREMIUM, true);
        Prefs.getInstance(a).putString(PrefKeys.PURCHASED_SKU, PrefKeys.PREMIUM_SKU);
        ProfilActivity premium = open("1025", "hidden.garden", "Hidden Garden", "0", "0", "0", true);
        assertEquals(View.GONE, premium.findViewById(R.id.locked_layout).getVisibility());
        assertEquals(View.VISIBLE, premium.findViewById(R.id.follow_layout).getVisibility());
        // The request button toasts, finishes the screen and stores exactly one row owned by the
        // signed-in account, 1002.
        premium.findViewById(R.id.request_button).performClick();
        assertEquals(a.getString(R.string.request_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(premium.isFinishing());
        try (Cursor c = xReportApp.database.rawQuery("SELECT owner_id, username FROM requests WHERE user_id=?", new String[]{"1025"})) {
            assertTrue(c.moveToFirst());
            assertEquals("1002", c.getString(0));
            assertEquals("hidden.garden", c.getString(1));
            assertEquals(1, c.getCount());
        }

        // Reopening the same profile finds the stored request, toasts and finishes at once without
        // adding a second row.
        ProfilActivity again = open("1025", "hidden.garden", "Hidden Garden", "0", "0", "0", true);
        assertEquals(a.getString(R.string.request_already_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(again.isFinishing());
    }

    @Test
    public void missingExtrasShowToastAndClose() {
        // Without extras the screen toasts and finishes during setup.
        ProfilActivity a = Robolectric.buildActivity(ProfilActivity.class).setup().get();
        assertEquals(a.getString(R.string.profile_data_missing), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void gridRowsOpenTheMediaDialog() throws Exception {
        signIn(USER, PASSWORD);
        Context app = RuntimeEnvironment.getApplication();
        // Premium is set and the CDN loader registered before open, so the grid's images load
        // through the local server.
        Prefs.getInstance(app).putBoolean(PrefKeys.IS_PREMIUM, true);
        Prefs.getInstance(app).putString(PrefKeys.PURCHASED_SKU, PrefKeys.PREMIUM_SKU);
        picturesFromStandIn(app);
        ProfilActivity a = open("1015", "nazli.polat", "Nazlı Polat", "3", "4", "3", false);
        RecyclerView grid = a.findViewById(R.id.profile_recycler);
        // Idling lets RecyclerView lay out its rows, so that findViewByPosition returns views
        // rather than null.
        idle(200);

        // Row 1 is an image: the dialog's ImageView becomes visible once Glide delivers a
        // drawable, and it has a height after a further layout pass. The same close button serves
        // both images and video.
        grid.getLayoutManager().findViewByPosition(1).performClick();
        Dialog image = ShadowDialog.getLatestDialog();
        ImageView picture = image.findViewById(R.id.image_view);
        assertTrue(waitFor(() -> picture.getVisibility() == View.VISIBLE && picture.getDrawable() != null));
        idle(100);
        assertTrue(picture.getHeight() > 0);
        image.findViewById(R.id.close_video_button).performClick();
        assertFalse(image.isShowing());

        // Row 0 is a video: VideoView gets the raw cdn.example.test address, because the rewrite
        // applies only to Glide, and it is put into the started state.
        grid.getLayoutManager().findViewByPosition(0).performClick();
        Dialog video = ShadowDialog.getLatestDialog();
        VideoView player = video.findViewById(R.id.video_view);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals("https://cdn.example.test/video/C1015a.mp4", shadowOf(player).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        video.findViewById(R.id.close_video_button).performClick();

        xReportApp.showMediaDialog(a, "http://cdn.example.test/img/C1015b.jpg", false);
        assertEquals(a.getString(R.string.loadErrorMessage), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
