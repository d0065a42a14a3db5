/*
 * Walks the app from its launcher activity through each activity it starts, with the local
 * ApiServer running, and records the final screen. Each hop advances the main looper and polls the
 * shadow application for the next started intent. When no intent comes, the current activity is
 * taken as the end screen. Its visible texts are printed, and its decor view is drawn into a PNG
 * under target/.
 */
package com.fenvevik.xreport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.ApiServer;

/**
 * The start (README): does the host's part of running the app under Robolectric. The Application starts, then the
 * launcher AcilisActivity, with the stand-ins from stubs/ serving; each activity the app starts is created in turn,
 * until one starts no other. Prints that screen (activity and visible texts) and saves target/start.png.
 * Run with: mvn -q -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The server is started before any activity, so calls made during setup can reach it. It
        // is stopped in finally even if a step throws.
        ApiServer server = ApiServer.start(ApiServer.PORT);
        try {
            Activity activity = Robolectric.buildActivity(AcilisActivity.class).setup().get();
            // There are at most ten hops, so activities that keep starting one another cannot loop
            // forever.
            for (int hop = 0; hop < 10; hop++) {
                Intent next = null;
                // Each hop allows up to 100 rounds of a 20 ms real sleep plus 100 ms of looper
                // time, about 2 s of wall time. This lets background threads and posted work start
                // the next activity.
                for (int i = 0; i < 100 && next == null; i++) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                }
                // A missing intent, or an implicit one with no component, ends the walk on the
                // current activity.
                if (next == null || next.getComponent() == null) {
                    break;
                }
                // The started intent is passed to the builder, so the new activity receives the
                // extras it was started with.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
            View root = activity.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            System.out.println("Screen: " + activity.getClass().getSimpleName() + texts);
            // Measuring and laying out at a fixed 480x800 gives the picture a known size, whatever
            // display the test environment reports.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // This creates target/ if it is absent. If the directory still cannot be made, the
            // stream opened below fails.
            new File("target").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the views depth-first and adds each shown, non-empty TextView's text on its own
     * indented line; buttons count, being TextViews. isShown also checks ancestors, so a hidden
     * view cuts off its whole subtree.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
