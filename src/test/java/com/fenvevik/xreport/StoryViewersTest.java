/*
 * Opens a story viewer the way the app does and checks its two pages and tap navigation. Before
 * each test the API server starts on a fixed port and the test user signs in, which queues a
 * MainActivity start. trayStory builds that MainActivity, taps the second item of its story tray
 * and returns the intent the tap starts. The Hikaye test uses that intent as it is, and the
 * Stories test retargets it to StoriesActivity. Both then go through pager and checkPages. The
 * server and Glide are torn down after each test so the next setUp starts fresh.
 */
package com.fenvevik.xreport;

import static com.fenvevik.xreport.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.fragments.StoryMediaFragment;
import app.fragments.StoryVideoFragment;

import com.bumptech.glide.Glide;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import prefs.PrefKeys;
import prefs.Prefs;
import server.ApiServer;
import ui.ImageStoryFragment;
import ui.VideoStoryFragment;

/** HikayeActivity as a tray story opens it, and StoriesActivity started with the same extras. */
@RunWith(RobolectricTestRunner.class)
public class StoryViewersTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        signIn(USER, PASSWORD);
        // Android installs the manifest's providers before the app runs; Robolectric leaves them out.
        Robolectric.setupContentProvider(PicassoProvider.class);
        ProfilActivityTest.picturesFromStandIn(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Each setUp starts a server on the same ApiServer.PORT, so it must be stopped before the
        // next test.
        server.stop();
        // Glide keeps a process-wide instance; tearing it down keeps one test's image loads from
        // reaching the next.
        Glide.tearDown();
    }

    /** Taps ceren.aydin's story (an image, then a video) in MainActivity's tray; returns what it starts. */
    private static Intent trayStory() throws Exception {
        // This is the MainActivity intent that signIn queued in setUp.
        Intent start = nextStarted();
        // Stored before MainActivity is built, so its setup reads it.
        Prefs.getInstance(RuntimeEnvironment.getApplication()).putBoolean(PrefKeys.IS_PREMIUM, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        RecyclerView tray = main.findViewById(R.id.storiesList);
        // findViewByPosition gives null until position 1 is laid out, so the tray must have more
        // than one child first; position 1 is ceren.aydin's story.
        assertTrue(waitFor(() -> tray.getChildCount() > 1));
        tray.getLayoutManager().findViewByPosition(1).findViewById(R.id.storyThumbnail).performClick();
        return nextStarted();
    }

    private static ViewPager pager(Activity a, int id) throws Exception {
        ViewPager pager = a.findViewById(id);
        // The adapter holds two pages, image then video, once the stories have loaded. The extra
        // 100 ms lets the page fragments create the views that checkPages reads with requireView.
        assertTrue(waitFor(() -> pager.getAdapter().getCount() == 2));
        idle(100);
        return pager;
    }

    private static Fragment page(ViewPager pager, int i) {
        // requireView on the result throws IllegalStateException if the fragment has no view, so
        // checkPages depends on getItem giving the fragment the pager shows.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
    }

    /** Image page, then video page; right and left taps move and wrap at both ends. */
    private static void checkPages(ViewPager pager, Class<?> imagePage, Class<?> videoPage) throws Exception {
        assertTrue(imagePage.isInstance(page(pager, 0)));
        assertTrue(videoPage.isInstance(page(pager, 1)));
        ImageView image = page(pager, 0).requireView().findViewById(R.id.storyImage);
        assertEquals(0, pager.getCurrentItem());
        // The image loads asynchronously, so its drawable is waited for.
        assertTrue(waitFor(() -> image.getDrawable() != null));

        page(pager, 0).requireView().findViewById(R.id.nextArea).performClick();
        idle(100);
        assertEquals(1, pager.getCurrentItem());
        VideoView video = page(pager, 1).requireView().findViewById(R.id.videoView);
        // startsWith accepts anything after this URL in the path.
        assertTrue(shadowOf(video).getVideoPath().startsWith("https://cdn.example.test/story/1004_2.mp4"));
        // START shows playback began when the page came up, with no tap on the video.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // On the last page a right tap wraps to the first, and on the first page a previous tap
        // wraps to the last. These moves need no idling.
        page(pager, 1).requireView().findViewById(R.id.rightTapArea).performClick();
        assertEquals(0, pager.getCurrentItem());
        page(pager, 0).requireView().findViewById(R.id.previousArea).performClick();
        assertEquals(1, pager.getCurrentItem());
        page(pager, 1).requireView().findViewById(R.id.leftTapArea).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void hikayeShowsTrayStoryPagesAndMovesWithTaps() throws Exception {
        Intent story = trayStory();
        assertEquals(HikayeActivity.class.getName(), story.getComponent().getClassName());
        HikayeActivity a = Robolectric.buildActivity(HikayeActivity.class, story).setup().get();
        checkPages(pager(a, R.id.storyPager), StoryMediaFragment.class, StoryVideoFragment.class);
    }

    @Test
    public void storiesActivityLoadsFromFetchReelsAndMovesWithTaps() throws Exception {
        Intent story = trayStory().setClass(RuntimeEnvironment.getApplication(), StoriesActivity.class);
        StoriesActivity a = Robolectric.buildActivity(StoriesActivity.class, story).setup().get();
        checkPages(pager(a, R.id.trayViewPager), ImageStoryFragment.class, VideoStoryFragment.class);
    }

    @Test
    public void emptyStoriesShowToastAndClose() throws Exception {
        // User 1003 has no stories on the server, so both viewers must close with a toast.
        Intent none = new Intent().putExtra("contentUserId", "1003").putExtra("contentUsername", "bora.kaya")
                .putExtra("contentFullname", "Bora Kaya").putExtra("contentId", "1003")
                .putExtra("contentProfile", "https://cdn.example.test/avatar/bora.kaya.jpg");
        for (Class<? extends Activity> viewer : new Class[]{HikayeActivity.class, StoriesActivity.class}) {
            // Each viewer gets its own copy of the intent with its class set, so the shared one is
            // never retargeted.
            Activity a = Robolectric.buildActivity(viewer, new Intent(none).setClass(RuntimeEnvironment.getApplication(), viewer)).setup().get();
            assertTrue(waitFor(a::isFinishing));
            assertEquals("No stories to show.", ShadowToast.getTextOfLatestToast());
        }
    }
}
