/*
 * Application subclass that prepares process-wide state at startup and offers static helpers used
 * from other screens. onCreate runs the startup and setup initializers, caches display metrics,
 * opens a writable database through DatabaseHelper into static fields, and subscribes to Firebase
 * topics chosen by device language. The static helpers show web and media dialogs, confirm logout,
 * convert Base64, abbreviate counts, and update or clear per-profile tables. The table helpers
 * read the static databaseHelper, which is null until onCreate has run, so they must only be
 * called after it.
 */
package com.fenvevik.xreport.utilis;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.request.Request;

import com.fenvevik.xreport.WebviewActivity;
import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessaging;

import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.request.transition.Transition;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Objects;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import setup.SetupInitializer;

import startup.StartupInitializer;

import helpers.DatabaseHelper;
import helpers.MessageDialog;
import prefs.Prefs;

public class xReportApp extends Application {
    /**
     * Assigned once in onCreate from the application resources.
     */
    public static DisplayMetrics displayMetrics;
    public static String lastSearchQuery = "";
    /**
     * Writable handle opened in onCreate from databaseHelper and kept for the life of the process.
     */
    public static SQLiteDatabase database;
    /**
     * Defaults to false; this class never writes it.
     */
    public static boolean friendshipRequestInProgress;

    public static DatabaseHelper databaseHelper;

    /**
     * Returns true when the active network is connected or still connecting, and false when there
     * is no active network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Opens a full-screen dialog that loads url in a WebView with JavaScript and DOM storage
     * enabled, showing a progress bar in place of the page while each page loads.
     */
    public static void showWebDialog(Activity activity, String url) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(LayoutIds.webview_dialog_layout);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // The copied attributes, with width and height set to MATCH_PARENT, are applied only after
        // dialog.show(), which is what makes the dialog fill the screen.
        layoutParams.copyFrom(Objects.requireNonNull(dialog.getWindow()).getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        ProgressBar progressBar = dialog.findViewById(ViewIds.web_progress_bar);
        WebView webView = dialog.findViewById(ViewIds.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // Prints every URL the WebView records in its history, including reloads.
                System.out.println(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Hidden while loading and shown again by onPageFinished, so the user sees only
                // the spinner until the page finishes.
                progressBar.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This callback fires for any failed request the page makes. Only a failing main
                // document closes the dialog; a failing resource leaves the loaded page.
                if (!request.isForMainFrame()) return;
                dialog.cancel();
                // The reported code is one of WebViewClient's ERROR_ constants.
                Toast.makeText(activity, "Error to load website. Error code: " + error.getErrorCode(), Toast.LENGTH_SHORT).show();
            }
        });
        webView.loadUrl(url);
        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);

        // The close button cancels the dialog; the view argument is not used.
        dialog.findViewById(ViewIds.close_web_button)
            .setOnClickListener(_view -> closeDialog(dialog, _view));
    }

    public static String decodeBase64(String encodedText) {
        // Base64.DEFAULT accepts input containing line breaks; malformed input makes decode throw
        // IllegalArgumentException.
        byte[] decodedBytes = Base64.decode(encodedText, android.util.Base64.DEFAULT);
        return new String(decodedBytes, StandardCharsets.UTF_8);
    }

    public static String encodeBase64(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // DEFAULT wraps output lines and ends it with a newline, so encodeBase64("hi") returns
        // "aGk=" followed by a newline.
        return android.util.Base64.encodeToString(data, android.util.Base64.DEFAULT);
    }

    /**
     * Shows a video or an image from url in a dialog; anything not beginning with "https" shows an
     * error toast instead.
     */
    public static void showMediaDialog(Context context, String url, boolean isVideo) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(LayoutIds.video_dialog_layout);
        dialog.setCancelable(true);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(Objects.requireNonNull(dialog.getWindow()).getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        ProgressBar progressBar = dialog.findViewById(ViewIds.video_progress_bar);
        VideoView videoView = dialog.findViewById(ViewIds.video_view);
        ImageView imageView = dialog.findViewById(ViewIds.image_view);

        if (url.startsWith("https")) {
            if (isVideo) {
                videoView.setVideoURI(Uri.parse(url));
                videoView.setMediaController(new MediaController(context));
                // Playback starts and the progress bar is hidden right away, without waiting for
                // the video to buffer.
                videoView.start();
                progressBar.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);

                // Reaching the end of the video closes the dialog.
                videoView.setOnCompletionListener(mediaPlayer -> onVideoCompleted(videoView, dialog, mediaPlayer));
                // On a playback error the listener toasts, hides both views and cancels the
                // dialog.
                videoView.setOnErrorListener((mediaPlayer, what, extra) ->
                    onVideoError(context, videoView, progressBar, dialog, mediaPlayer, what, extra));
            } else {
                // Loads the image as a bitmap and shows it once it is ready
                Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .into(new Target() {
                        @Override
                        public void onStart() {
                            imageView.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // Load failure shows the error toast and dismisses the dialog without
                            // showing the image.
                            Toast.makeText(context, context.getResources().getString(StringIds.loadErrorMessage), Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }

                        @Override
                        public void onStop() {
                        }

                        @Override
                        public void onResourceReady(Object resource, Transition transition) {
                            // The cast holds because the request was built with asBitmap().
                            showBitmap((Bitmap) resource, transition);
                        }

                        @Override
                        public void onLoadStarted(Drawable placeholder) {
                            imageView.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void setRequest(Request request) {}

                        @Override
                        public Request getRequest() {
                            return null;
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {}

                        @Override
                        public void onDestroy() {}

                        @Override
                        public void getSize(SizeReadyCallback cb) { cb.onSizeReady(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL); }

                        @Override
                        public void removeCallback(SizeReadyCallback cb) {}

                        // Swaps the spinner for the loaded bitmap.
                        public void showBitmap(Bitmap resource, Transition transition) {
                            imageView.setImageBitmap(resource);
                            progressBar.setVisibility(View.GONE);
                            imageView.setVisibility(View.VISIBLE);
                        }
                    });
            }
        } else {
            Toast.makeText(context, context.getResources().getString(StringIds.loadErrorMessage), Toast.LENGTH_SHORT).show();
            dialog.cancel();
            // Returns before show(), so the dialog never appears for a rejected url.
            return;
        }

        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);

        // This button only exists in the media layout; the click cancels the dialog.
        dialog.findViewById(ViewIds.close_video_button)
            .setOnClickListener(_view -> closeDialogOnClick(dialog, _view));
    }

    private static void closeDialog(Dialog dialog, View view) {
        dialog.cancel();
    }

    private static void onVideoCompleted(VideoView videoView, Dialog dialog, MediaPlayer mediaPlayer) {
        videoView.setVisibility(View.GONE);
        dialog.cancel();
    }

    /**
     * Returns false, so the error is not reported as handled and VideoView's own error handling
     * still runs.
     */
    private static boolean onVideoError(Context context, VideoView videoView, ProgressBar progressBar,
                                        Dialog dialog, MediaPlayer mediaPlayer, int what, int extra) {
        Toast.makeText(context, context.getResources().getString(StringIds.loadErrorMessage), Toast.LENGTH_SHORT).show();
        videoView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        dialog.cancel();
        return false;
    }

    private static void closeDialogOnClick(Dialog dialog, View view) {
        dialog.cancel();
    }

    /**
     * Cancels the dialog, clears every stored preference, opens WebviewActivity and finishes the
     * current activity so Back does not return to it.
     */
    private static void onLogoutConfirmed(MessageDialog messageDialog, AppCompatActivity activity, MessageDialog dialog) {
        messageDialog.cancel();
        Prefs.getInstance(activity).clear();
        Intent i = new Intent(activity, WebviewActivity.class);
        activity.startActivity(i);
        activity.finish();
    }

    private static void onLogoutCancelled(MessageDialog messageDialog, MessageDialog dialog) {
        messageDialog.cancel();
    }

    /**
     * Asks for logout confirmation with the app name as title; Yes calls onLogoutConfirmed and No
     * only closes the dialog.
     */
    public static void showLogoutDialog(AppCompatActivity activity) {
        MessageDialog messageDialog = new MessageDialog(activity, true);
        messageDialog.setDialogTitle(activity.getResources().getString(StringIds.appName));
        messageDialog.setMessageText(activity.getResources().getString(StringIds.logoutQuestion));
        messageDialog.setPositiveText(activity.getResources().getString(StringIds.yesButton));
        messageDialog.setNegativeText(activity.getResources().getString(StringIds.noButton));
        messageDialog.setOnPositiveClick(dialog -> onLogoutConfirmed(messageDialog, activity, dialog));
        messageDialog.setOnNegativeClick(dialog -> onLogoutCancelled(messageDialog, dialog));
        messageDialog.show();
    }

    /**
     * With isLimited false, all eight tables are updated for profileId; with isLimited true, only
     * followers and followings are.
     */
    public static void setTrackingFlags(String profileId, boolean isLimited) {
        if (!isLimited) {
            databaseHelper.updateTable("blockers", profileId);
            databaseHelper.updateTable("requests", profileId);
            databaseHelper.updateTable("visitors", profileId);
            databaseHelper.updateTable("lost_earned", profileId);
            databaseHelper.updateTable("first_followers", profileId);
            databaseHelper.updateTable("first_followings", profileId);
        }

        databaseHelper.updateTable("followers", profileId);
        databaseHelper.updateTable("followings", profileId);
    }

    /**
     * Deletes the owner's followers and followings; a full logout (isReLogin false) also deletes
     * the owner's history tables.
     */
    public static void clearUserData(String ownerId, boolean isReLogin) {
        // The six history tables are kept on re-login; followers and followings below are cleared
        // in both cases.
        if (!isReLogin) {
            databaseHelper.clearTable("blockers", ownerId);
            databaseHelper.clearTable("requests", ownerId);
            databaseHelper.clearTable("visitors", ownerId);
            databaseHelper.clearTable("lost_earned", ownerId);
            databaseHelper.clearTable("first_followers", ownerId);
            databaseHelper.clearTable("first_followings", ownerId);
        }

        databaseHelper.clearTable("followers", ownerId);
        databaseHelper.clearTable("followings", ownerId);
    }

    // Abbreviates large counts, e.g. 1500 -> "1.5k"
    public static String formatCount(Number value) {
        char[] suffixes = {' ', 'k', 'M', 'B', 'T', 'P', 'E'};

        // Any fractional part is dropped here, so 1500.9 is treated as 1500.
        long longValue = value.longValue();
        // For 0, log10 gives negative infinity, which the cast turns into Integer.MIN_VALUE; the
        // branch below then falls to plain formatting and returns "0".
        int exponent = (int) Math.floor(Math.log10(longValue));
        int index = exponent / 3;

        // Values under 1000 (exponent 0 to 2) skip the suffix and are printed with grouping, e.g.
        // 999 gives "999".
        if (exponent >= 3 && index < suffixes.length) {
            return new DecimalFormat("#0.0")
                .format(longValue / Math.pow(10, index * 3)) +
                suffixes[index];
        } else {
            return new DecimalFormat("#,##0")
                .format(longValue);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        // The two initializers run before resources and the database are touched.
        super.onCreate();

        StartupInitializer.initialize(this);
        SetupInitializer.initialize(this);

        displayMetrics = getResources().getDisplayMetrics();

        databaseHelper = new DatabaseHelper(this);
        // Opening the database here creates or upgrades it through DatabaseHelper on the main
        // thread while the app starts.
        database = databaseHelper.getWritableDatabase();

        // The language is read once per process start: "tr" subscribes to the Turkish topic, any
        // other language to the English one.
        if (Locale.getDefault().getLanguage().equals("tr")) {
            FirebaseMessaging.getInstance().subscribeToTopic("xReportTR");
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic("xReportEN");
        }

        // Every install also joins the shared users topic, whatever its language.
        FirebaseMessaging.getInstance().subscribeToTopic("xReportUsers");
    }
}
