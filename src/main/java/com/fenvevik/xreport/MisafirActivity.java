/*
 * Looks up an account by username, previews its name, follower and following counts and avatar,
 * and then stores that account in preferences before opening the main screen in guest mode.
 * onCreate wires three search triggers into fetchUser: the keyboard search action, the search icon
 * and the search button. The button first checks connectivity and, when none is reported, offers a
 * Wi-Fi settings dialog. fetchUser parses the JSON response and copies the values into the
 * activity's data fields through static setters. It also switches between the progress, profile
 * and not-found layouts. saveAndContinue reads those same fields, so what it stores is the result
 * of the last successful fetch.
 */
package com.fenvevik.xreport;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvevik.xreport.utilis.CircleImageView;
import com.fenvevik.xreport.utilis.xReportApp;
import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;

import helpers.MessageDialog;
import prefs.PrefKeys;
import prefs.Prefs;

import cz.msebera.android.httpclient.Header;

import java.text.MessageFormat;

import api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

/**
 * Holds the last fully parsed profile in its data fields, and switches its views between a
 * progress state, a profile state and a not-found state.
 */
public class MisafirActivity extends AppCompatActivity {

    // ---- Views ----
    private TextView fullNameView;
    TextView searchButton;
    TextView backButton;
    TextView continueButton;
    private ProgressBar progressBar;
    private TextView followersView;
    private TextView followingView;
    private LinearLayout profileLayout;
    private RelativeLayout notFoundLayout;
    private CircleImageView avatarImage;

    // ---- Data ----
    private int followersTotal;
    /**
     * These values are written only by fetchUser's success path and are read by saveAndContinue.
     * They keep the previous search's values until a later response parses completely.
     */
    private int followingTotal;
    private int postsTotal;
    private String accountUsername;
    private String accountFullName;
    private String accountId;
    private String profilePicUrl;

    // ---- Services ----
    private ApiClient api;
    FirebaseAnalytics analytics;

    // ---- Lifecycle ----

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_misafir);


        // Kept in a field so that fetchUser can use it for each search.
        api = ApiClient.getInstance(this);

        // Find views
        fullNameView = findViewById(ViewIds.full_name_text);
        searchButton = findViewById(ViewIds.search_button);
        backButton = findViewById(ViewIds.back_button);
        continueButton = findViewById(ViewIds.continue_button);
        progressBar = findViewById(ViewIds.progress_bar);
        followersView = findViewById(ViewIds.followers_text);
        followingView = findViewById(ViewIds.following_text);
        profileLayout = findViewById(ViewIds.profile_layout);
        notFoundLayout = findViewById(ViewIds.not_found_layout);
        avatarImage = findViewById(ViewIds.avatar_image);
        EditText usernameInput = findViewById(ViewIds.username_input);


        analytics = FirebaseAnalytics.getInstance(MisafirActivity.this);

        // Search on keyboard action
        usernameInput.setOnEditorActionListener((v, actionId, event) -> handleEditorAction(usernameInput, v, actionId, event));

        // Search on button click
        findViewById(ViewIds.search_icon).setOnClickListener(v -> onSearchClicked(usernameInput, v));
        // The icon searches straight away, while this button checks for a network before
        // searching.
        searchButton.setOnClickListener(v -> searchWithNetworkCheck(usernameInput, v));

        // Hide profile on back
        backButton.setOnClickListener(this::hideProfile);

        // Save and continue on continue
        continueButton.setOnClickListener(this::saveAndContinue);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // ---- Event handlers ----

    /**
     * Handles keyboard search action from the EditText.
     */
    private boolean handleEditorAction(EditText usernameInput, TextView v, int actionId, KeyEvent event) {
        // Only the search action is handled, and returning false for any other action leaves it to
        // default handling. Empty input still returns true, so the action is consumed without a
        // request.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String username = usernameInput.getText().toString();
            if (username.isEmpty()) {
                // Empty input only flags the field with an error instead of sending a request.
                usernameInput.setError(" ");
                return true;
            }
            fetchUser(username);
            return true;
        }
        return false;
    }

    /**
     * Handles search button click.
     */
    private void onSearchClicked(EditText usernameInput, View view) {
        String username = usernameInput.getText().toString();
        if (username.isEmpty()) {
            usernameInput.setError("");
            return;
        }
        fetchUser(username);
    }

    /**
     * Opens Wi-Fi settings, or shows an error if not available.
     */
    private void openWifiSettings(MessageDialog messageDialog, MessageDialog clickedDialog) {
        // The outer dialog is cancelled first. The activity finishes whether or not the settings
        // screen opens, so this screen closes in both cases.
        messageDialog.cancel();
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        try {
            startActivity(intent);
            finish();
        } catch (ActivityNotFoundException e) {
            // When no activity can handle the settings intent, a toast with the wifi_settings text
            // is shown instead.
            Toast.makeText(this, getString(StringIds.wifi_settings), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Checks network availability, then triggers profile search.
     */
    private void searchWithNetworkCheck(EditText usernameInput, View view) {
        String username = usernameInput.getText().toString();
        if (username.isEmpty()) {
            usernameInput.setError("");
            return;
        }
        // With a network reported, the search runs just as it does from the icon; the dialog is
        // built only on the other path.
        if (xReportApp.isNetworkAvailable(this)) {
            fetchUser(username);
            return;
        }

        final MessageDialog messageDialog = new MessageDialog(this, false);
        messageDialog.setDialogTitle(getString(StringIds.no_connection_title));
        messageDialog.setMessageText(getString(StringIds.no_connection_message));
        messageDialog.setPositiveText(getString(StringIds.wifi_settings));
        // The positive click passes both the outer dialog and the clicked one to openWifiSettings,
        // which cancels the outer one.
        messageDialog.setOnPositiveClick((clickedDialog) -> openWifiSettings(messageDialog, clickedDialog));
        messageDialog.show();
    }

    /**
     * Hides the profile layout.
     */
    private void hideProfile(View view) {
        profileLayout.setVisibility(View.GONE);
        notFoundLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Saves user data and continues to main activity.
     */
    private void saveAndContinue(View view) {
        // The values come from the fields set by the last successful fetch. An empty username
        // there shows the not-found layout and keeps the user on this screen.
        if (accountUsername.isEmpty()) {
            profileLayout.setVisibility(View.GONE);
            notFoundLayout.setVisibility(View.VISIBLE);
        } else {
            Prefs.getInstance(this).putString(PrefKeys.USER_ID, accountId);
            Prefs.getInstance(this).putString(PrefKeys.USERNAME, accountUsername);
            Prefs.getInstance(this).putString(PrefKeys.FULL_NAME, accountFullName);
            Prefs.getInstance(this).putString(PrefKeys.PROFILE_PIC_URL, profilePicUrl);
            Prefs.getInstance(this).putInt(PrefKeys.POST_COUNT, postsTotal);
            Prefs.getInstance(this).putInt(PrefKeys.FOLLOWING_COUNT, followingTotal);
            Prefs.getInstance(this).putInt(PrefKeys.FOLLOWER_COUNT, followersTotal);
            // Every value is written before MainActivity starts, and finish() then removes this
            // activity from the back stack.
            Prefs.getInstance(this).putBoolean(PrefKeys.GUEST_MODE, true);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    // ---- Network ----

    /**
     * Fetches a user profile by username.
     *
     * @param username account username
     */
    public void fetchUser(String username) {
        // The progress bar shows and the not-found layout hides while the request runs; both
        // callbacks hide the progress bar again.
        progressBar.setVisibility(View.VISIBLE);
        notFoundLayout.setVisibility(View.GONE);

        api.fetchUserProfile(username, new ApiClient.JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject json, Header[] headers) {
                // Every value is read before any setter runs. A missing key therefore throws
                // JSONException before the activity's data changes, and the previous result stays
                // intact.
                try {
                    // The expected shape is graphql.user holding id, username, full_name,
                    // profile_pic_url_hd, and the objects edge_follow, edge_followed_by and
                    // edge_owner_to_timeline_media, each with an integer count.
                    JSONObject user = json
                            .getJSONObject("graphql")
                            .getJSONObject("user");
                    String id = user.getString("id");
                    int followsCount = user
                            .getJSONObject("edge_follow")
                            .getInt("count");
                    int followersCount = user
                            .getJSONObject("edge_followed_by")
                            .getInt("count");
                    String fullName = user
                            .getString("full_name");
                    String profilePic = user
                            .getString("profile_pic_url_hd");
                    // The username from the response, not the typed text, is what gets stored and
                    // shown; this local shadows the method parameter.
                    String username = user
                            .getString("username");
                    int postsCount = user
                            .getJSONObject("edge_owner_to_timeline_media")
                            .getInt("count");
                    setUsername(MisafirActivity.this, username);
                    setFullName(MisafirActivity.this, fullName);
                    setProfilePicUrl(MisafirActivity.this, profilePic);
                    setPostCount(MisafirActivity.this, postsCount);
                    setFollowingCount(MisafirActivity.this, followsCount);
                    setFollowersCount(MisafirActivity.this, followersCount);
                    // The id is kept as text, whole, because USER_ID is written with putString.
                    setUserId(MisafirActivity.this, id);


                    // Update the UI


                    /*
                     Show the full name, or @username when the account has no full name
                    */
                    if (!fullName.isEmpty()) {
                        getFullNameView(MisafirActivity.this).setText(fullName);
                    } else {
                        // For example, a username "abc" with an empty full name is shown as
                        // "@abc".
                        getFullNameView(MisafirActivity.this).setText(MessageFormat.format("@{0}", username));
                    }


                    // Counts are shown as plain integers, so 1500 becomes "1500" with no grouping.
                    getFollowersView(MisafirActivity.this).setText(String.valueOf(followersCount));
                    getFollowingView(MisafirActivity.this).setText(String.valueOf(followsCount));
                    if (profilePic.startsWith("https://")) {
                        Glide.with(MisafirActivity.this).load(profilePic).into(getAvatarImage(MisafirActivity.this));
                    }

                    // The profile becomes visible only after all of its views have been filled.
                    getProgressBar(MisafirActivity.this).setVisibility(View.GONE);
                    getProfileLayout(MisafirActivity.this).setVisibility(View.VISIBLE);
                } catch (JSONException e) {

                    // A parse failure is handled like an unknown user: progress and profile hide,
                    // not-found shows, and the toast appends the exception message.
                    getProgressBar(MisafirActivity.this).setVisibility(View.GONE);
                    getProfileLayout(MisafirActivity.this).setVisibility(View.GONE);
                    getNotFoundLayout(MisafirActivity.this).setVisibility(View.VISIBLE);
                    Toast.makeText(MisafirActivity.this, "User Not Found " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject response) {

                // A failed request ends in the same layout state as a parse failure, but the toast
                // shows the request_failed string.
                getProgressBar(MisafirActivity.this).setVisibility(View.GONE);
                getProfileLayout(MisafirActivity.this).setVisibility(View.GONE);
                getNotFoundLayout(MisafirActivity.this).setVisibility(View.VISIBLE);

                Toast.makeText(MisafirActivity.this, getString(StringIds.request_failed), Toast.LENGTH_SHORT).show();
            }
        });

    }


    /**
     * setters
     */
    static void setFollowersCount(MisafirActivity instance, int followersTotal) {
        // These static setters take the activity explicitly; the anonymous response handler in
        // fetchUser calls them with MisafirActivity.this.
        instance.followersTotal = followersTotal;
    }

    static void setFollowingCount(MisafirActivity instance, int followingTotal) {
        instance.followingTotal = followingTotal;
    }

    static void setPostCount(MisafirActivity instance, int postsTotal) {
        instance.postsTotal = postsTotal;
    }

    static void setFullName(MisafirActivity instance, String accountFullName) {
        instance.accountFullName = accountFullName;
    }

    static void setUsername(MisafirActivity instance, String accountUsername) {
        instance.accountUsername = accountUsername;
    }

    static void setUserId(MisafirActivity instance, String accountId) {
        instance.accountId = accountId;
    }

    static void setProfilePicUrl(MisafirActivity instance, String profilePicUrl) {
        instance.profilePicUrl = profilePicUrl;
    }

    /**
     * Getters
     */
    static ProgressBar getProgressBar(MisafirActivity instance) {
        // These getters follow the same pattern and let the response callbacks reach this
        // activity's views.
        return instance.progressBar;
    }

    static LinearLayout getProfileLayout(MisafirActivity instance) {
        return instance.profileLayout;
    }

    static TextView getFullNameView(MisafirActivity instance) {
        return instance.fullNameView;
    }

    static TextView getFollowingView(MisafirActivity instance) {
        return instance.followingView;
    }

    static TextView getFollowersView(MisafirActivity instance) {
        return instance.followersView;
    }

    static RelativeLayout getNotFoundLayout(MisafirActivity instance) {
        return instance.notFoundLayout;
    }

    static CircleImageView getAvatarImage(MisafirActivity instance) {
        return instance.avatarImage;
    }
}
