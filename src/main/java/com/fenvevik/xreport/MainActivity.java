package com.fenvevik.xreport;

import app.fragments.AnonymousUsersFragment;
import app.fragments.BlockListFragment;
import app.fragments.DownloadFragment;
import app.fragments.FollowerListFragment;
import app.fragments.FollowersNotFollowedBackFragment;
import app.fragments.FollowingsNotFollowedBackFragment;
import app.fragments.MutualFollowsFragment;
import app.fragments.NewFollowersFragment;
import app.fragments.PeriodFragment;
import app.fragments.SearchFragment;
import app.fragments.UserSearchFragment;
import app.fragments.VisitorsFragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.StoryListAdapter;

import model.StoryModel;

import com.fenvevik.xreport.listeners.CircularProgressListener;
import com.fenvevik.xreport.utilis.CircleImageView;
import com.fenvevik.xreport.utilis.xReportApp;
import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import billing.BillingHelper;
import billing.PriceInfo;
import billing.PurchaseInfo;
import billing.PurchaseListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import api.ApiClient;

import helpers.MessageDialog;
import prefs.PrefKeys;
import prefs.Prefs;

public class MainActivity extends AppCompatActivity implements PurchaseListener {
    private int fetchedCount;
    private int retryCount = 0;
    private Handler handler;
    private ApiClient api;
    private RecyclerView storiesList;
    StoryListAdapter storyAdapter;

    private RelativeLayout emptyLayout;
    private ProgressBar loadingBar;
    private TextView nameText;
    private TextView followersText;
    private TextView followingText;
    private TextView postsText;
    private Fragment currentFragment;
    private ArrayList storyItems;
    private CircularProgressListener progressView;
    private FrameLayout fragmentContainer;
    private NestedScrollView scrollContainer;
    private CircleImageView profileImage;
    private String ownerId = "";
    private String ownerUsername = "";
    private boolean followSyncSkipped = false;
    private String nextMaxId = "";
    private BillingHelper billingClient;
    FirebaseAnalytics analytics;
    private DatabaseReference dbReference;
    FirebaseDatabase database;
    private DrawerLayout drawer;
    ActivityResultLauncher permissionLauncher;

    private void onTabOneClick(View view) {
        if (Prefs.getInstance(this).getBoolean(PrefKeys.SYNC_RUNNING, false)) {
            Toast.makeText(this, getString(StringIds.sync_in_progress), Toast.LENGTH_LONG).show();
        } else {
            currentFragment = new VisitorsFragment();
            showCurrentFragment();
        }
    }

    private void onTabTwoClick(View view) {
        if (Prefs.getInstance(this).getBoolean(PrefKeys.SYNC_RUNNING, false)) {
            Toast.makeText(this, getString(StringIds.sync_in_progress), Toast.LENGTH_LONG).show();
        } else {
            if (Prefs.getInstance(this).getBoolean(PrefKeys.IS_PREMIUM, false)) {
                currentFragment = new BlockListFragment();
            } else {
                currentFragment = new FollowerListFragment();
            }
            showCurrentFragment();
        }
    }

    private void onTabThreeClick(View view) {
        if (Prefs.getInstance(this).getBoolean(PrefKeys.SYNC_RUNNING, false)) {
            Toast.makeText(this, getString(StringIds.sync_in_progress), Toast.LENGTH_LONG).show();
        } else {
            currentFragment = new NewFollowersFragment();
            showCurrentFragment();
        }
    }

    private void onTabFourClick(View view) {
        if (Prefs.getInstance(this).getBoolean(PrefKeys.SYNC_RUNNING, false)) {
            Toast.makeText(this, getString(StringIds.sync_in_progress), Toast.LENGTH_LONG).show();
        } else {
            currentFragment = new UserSearchFragment();
            showCurrentFragment();
        }
    }

    private void onTabFiveClick(View view) {
        if (Prefs.getInstance(this).getBoolean(PrefKeys.GUEST_MODE, false)) {
            showLoginDialog();
        } else if (Prefs.getInstance(this).getBoolean(PrefKeys.SYNC_RUNNING, false)) {
            Toast.makeText(this, getString(StringIds.sync_in_progress), Toast.LENGTH_LONG).show();
        } else {
            currentFragment = new FollowingsNotFollowedBackFragment();
            showCurrentFragment();
        }
    }

    private void onTabSixClick(View view) {
        if (Prefs.getInstance(this).getBoolean(PrefKeys.GUEST_MODE, false)) {
            showLoginDialog();
        } else if (Prefs.getInstance(this).getBoolean(PrefKeys.SYNC_RUNNING, false)) {
            Toast.makeText(this, getString(StringIds.sync_in_progress), Toast.LENGTH_LONG).show();
        } else {
            currentFragment = new FollowersNotFollowedBackFragment();
            showCurrentFragment();
        }
    }

    private void onTabSevenClick(View view) {
        if (Prefs.getInstance(this).getBoolean(PrefKeys.GUEST_MODE, false)) {
            showLoginDialog();
        } else if (Prefs.getInstance(this).getBoolean(PrefKeys.SYNC_RUNNING, false)) {
            Toast.makeText(this, getString(StringIds.sync_in_progress), Toast.LENGTH_LONG).show();
        } else {
            currentFragment = new MutualFollowsFragment();
            showCurrentFragment();
        }
    }

    private void onFakeFollowersClick(View view) {
        if (Prefs.getInstance(this).getBoolean(PrefKeys.SYNC_RUNNING, false)) {
            Toast.makeText(this, getString(StringIds.sync_in_progress), Toast.LENGTH_LONG).show();
        } else if (Prefs.getInstance(this).getBoolean(PrefKeys.IS_PREMIUM, false)) {
            if (Prefs.getInstance(this).getBoolean(PrefKeys.GUEST_MODE, false)) {
                showLoginDialog();
            } else {
                currentFragment = AnonymousUsersFragment.newInstance("followers");
                showCurrentFragment();
            }
        } else {
            openPremiumFeature("FakeFollowers");
            Toast.makeText(this, getString(StringIds.premium_required), Toast.LENGTH_LONG).show();
        }
    }

    private void onFakeFollowingsClick(View view) {
        if (Prefs.getInstance(this).getBoolean(PrefKeys.SYNC_RUNNING, false)) {
            Toast.makeText(this, getString(StringIds.sync_in_progress), Toast.LENGTH_LONG).show();
        } else if (Prefs.getInstance(this).getBoolean(PrefKeys.IS_PREMIUM, false)) {
            if (Prefs.getInstance(this).getBoolean(PrefKeys.GUEST_MODE, false)) {
                showLoginDialog();
            } else {
                currentFragment = AnonymousUsersFragment.newInstance("following");
                showCurrentFragment();
            }
        } else {
            openPremiumFeature("FakeFollowings");
            Toast.makeText(this, getString(StringIds.premium_required), Toast.LENGTH_LONG).show();
        }
    }

    public void logout(boolean isReLogin) {
        Toast.makeText(this, getString(StringIds.logging_out), Toast.LENGTH_SHORT).show();
        api.logout(new ApiClient.JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                xReportApp.clearUserData(ownerId, isReLogin);
                Prefs.getInstance(MainActivity.this).clear();
                Intent intent = isReLogin
                        ? new Intent(MainActivity.this, WebviewActivity.class)
                        : new Intent(MainActivity.this, GirisActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                xReportApp.clearUserData(ownerId, isReLogin);
                Prefs.getInstance(MainActivity.this).clear();
                Intent intent = isReLogin
                        ? new Intent(MainActivity.this, WebviewActivity.class)
                        : new Intent(MainActivity.this, GirisActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private void onSubscriptionClick(View view) {
        openPremiumFeature("DrawerSubscription");
        drawer.closeDrawers();
    }

    private void onShareClick(View view) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, (getString(StringIds.share_text) + "https://play.google.com/store/apps/details?id=" + getPackageName()));
        shareIntent.setType("text/plain");
        try {
            startActivity(shareIntent);
        } catch (ActivityNotFoundException e2) {
            Toast.makeText(this, getString(StringIds.share_failed), Toast.LENGTH_LONG).show();
        }
        drawer.closeDrawers();
    }

    private void onRateClick(View view) {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        rateIntent.setPackage("com.android.vending");
        try {
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e2) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
        drawer.closeDrawers();
    }

    private void onEmailClick(View view) {
        if (Prefs.getInstance(this).getBoolean(PrefKeys.SYNC_RUNNING, false)) {
            Toast.makeText(this, getString(StringIds.sync_in_progress), Toast.LENGTH_LONG).show();
            return;
        }

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", PrefKeys.SUPPORT_EMAIL, null));
        emailIntent.putExtra(Intent.EXTRA_TITLE, getString(StringIds.app_name));
        emailIntent.putExtra(Intent.EXTRA_TEXT, ("Device Model: " + Build.MODEL + "\nAndroid Version: " + Build.VERSION.RELEASE + "\n"));
        startActivity(Intent.createChooser(emailIntent, "Email: "));
        drawer.closeDrawers();
    }

    private void onPrivacyPolicyClick(View view) {
        xReportApp.showWebDialog(this, PrefKeys.POLICY_LINK);
        drawer.closeDrawers();
    }

    private void onTermsClick(View view) {
        xReportApp.showWebDialog(this, PrefKeys.TERMS_LINK);
        drawer.closeDrawers();
    }

    private void onLoginClick(View view) {
        drawer.closeDrawers();
        showLoginDialog();
    }

    private void onLogoutClick(View view) {
        drawer.closeDrawers();
        showLogoutDialog();
    }

    private void onOpenDrawerClick(View view) {
        drawer.openDrawer(GravityCompat.START);
    }

    private void onHomeClick(View view) {
        currentFragment =
                Prefs.getInstance(this).getBoolean(PrefKeys.GUEST_MODE, false)
                        ? new SearchFragment()
                        : new UserSearchFragment();

        showCurrentFragment();
    }

    private void onDownloadMediaClick(View view) {
        if (Prefs.getInstance(this).getBoolean(PrefKeys.GUEST_MODE, false)) {
            showLoginDialog();
        } else if (Prefs.getInstance(this).getBoolean(PrefKeys.SYNC_RUNNING, false)) {
            Toast.makeText(this, getString(StringIds.sync_in_progress), Toast.LENGTH_LONG).show();
        } else {
            currentFragment = DownloadFragment.newInstance("mediaDown");
            showCurrentFragment();
        }
    }

    private void onDownloadVideoClick(View view) {
        if (Prefs.getInstance(this).getBoolean(PrefKeys.GUEST_MODE, false)) {
            showLoginDialog();
        } else if (Prefs.getInstance(this).getBoolean(PrefKeys.SYNC_RUNNING, false)) {
            Toast.makeText(this, getString(StringIds.sync_in_progress), Toast.LENGTH_LONG).show();
        } else {
            currentFragment = DownloadFragment.newInstance("videoDown");
            showCurrentFragment();
        }
    }

    public void startVerification(String productId) {
        billingClient.launchPurchaseFlow(this, productId);
    }

    private void loadGuestViewers() {
        api.getGuestViewers(Prefs.getInstance(this).getString(PrefKeys.USERNAME), new ApiClient.JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                try {
                    JSONArray resultsArray = response.getJSONArray("results");
                    for (int i = 0; i < Prefs.getInstance(MainActivity.this).getInt(PrefKeys.RANDOM_FOLLOWING_COUNT) + 5; i++) {
                        JSONObject item = resultsArray.getJSONObject(i);
                        String userId = item.getString("userId");
                        String username = item.getString("userName");
                        String fullName = item.getString("fullName");
                        String profilePic = item.getString("profilePic");

                        if (isNewVisitor(userId)) {
                            xReportApp.database.execSQL("INSERT or replace INTO visitors (userid, username, profile_pic_url, fullname, owner_id, visit_count) VALUES(?,?,?,?,?,'1')",
                                    new Object[]{userId, username, profilePic, fullName, ownerId});
                        } else {
                            xReportApp.database.execSQL("UPDATE visitors SET visit_count = visit_count+1 WHERE userid = ?", new Object[]{userId});
                        }
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                System.out.println("userViewersGuest OnFailure: " + errorResponse);
            }
        });
    }

    public void showErrorDialog() {
        this.profileImage.setVisibility(View.GONE);
        this.progressView.setVisibility(View.GONE);
        Prefs.getInstance(this).putBoolean(PrefKeys.SYNC_RUNNING, false);
        MessageDialog dialog = new MessageDialog(this, false);
        dialog.setDialogTitle(getString(StringIds.app_name));
        dialog.setMessageText(getString(StringIds.error_message));
        dialog.setPositiveText(getString(StringIds.login));
        dialog.setOnPositiveClick(button -> onRetryConfirmed(dialog, button));
        try {
            dialog.show();
        } catch (Exception e2) {
            logout(true);
        }
    }

    public void showLoginDialog() {
        MessageDialog dialog = new MessageDialog(this, true);
        dialog.setDialogTitle(getString(StringIds.app_name));
        dialog.setMessageText(getString(StringIds.login_message));
        dialog.setPositiveText(getString(StringIds.login));
        dialog.setNegativeText(getString(StringIds.cancel));

        dialog.setOnPositiveClick(button -> onLoginConfirmed(dialog, button));
        dialog.setOnNegativeClick(button -> onDismissDialog(dialog, button));

        dialog.show();
    }

    @Override
    public void onPricesLoaded(Map map) {
        savePrices(map);
    }

    private void onRetryConfirmed(MessageDialog dialog, MessageDialog button) {
        dialog.cancel();
        logout(true);
    }

    private void onLoginConfirmed(MessageDialog dialog, MessageDialog button) {
        dialog.cancel();
        xReportApp.clearUserData(ownerId, false);
        Prefs.getInstance(this).clear();
        startActivity(new Intent(this, WebviewActivity.class));
        finish();
    }

    private static void onDismissDialog(MessageDialog dialog, MessageDialog button) {
        dialog.cancel();
    }

    public void fetchChallengeContext(String challengeType) {
        api.getChallengeContext(new ApiClient.JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                try {
                    if (response.has("challenge_context")) {
                        String challengeContext = response.getString("challenge_context");
                        System.out.println("getChContext Success");
                        submitChallenge(challengeType, challengeContext);
                    } else {
                        showErrorDialog();
                    }
                } catch (JSONException e2) {
                    showErrorDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                showErrorDialog();
            }
        });
    }

    public String findPrice(Map prices, String key) {
        for (Map.Entry entry : (Set<Map.Entry>) prices.entrySet()) {
            if (((String) entry.getKey()).equals(key)) {
                Prefs.getInstance(this).putString(PrefKeys.PRICE_CURRENCY, ((PriceInfo) entry.getValue()).getCurrency());
                return ((PriceInfo) entry.getValue()).getFormattedPrice();
            }
        }
        return "";
    }

    public void showHomeScreen() {
        if (currentFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            if (!fm.isStateSaved()) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.remove(currentFragment);
                transaction.commit();
                currentFragment = null;
            }
        }

        fragmentContainer.removeAllViews();
        fragmentContainer.setVisibility(View.GONE);
        scrollContainer.setVisibility(View.VISIBLE);
    }

    public void showLogoutDialog() {
        MessageDialog dialog = new MessageDialog(this, true);
        dialog.setDialogTitle(getString(StringIds.logout));
        dialog.setMessageText(getString(StringIds.logout_message));
        dialog.setPositiveText(getString(StringIds.logout));
        dialog.setNegativeText(getString(StringIds.cancel));
        dialog.setOnPositiveClick(button -> onLogoutConfirmed(dialog, button));
        dialog.setOnNegativeClick(button -> onDismissNeutral(dialog, button));
        dialog.show();
    }

    private void onLogoutConfirmed(MessageDialog dialog, MessageDialog button) {
        followSyncSkipped = true;
        dialog.cancel();
        logout(false);
    }

    private static void onDismissNeutral(MessageDialog dialog, MessageDialog button) {
        dialog.cancel();
    }

    public void loadFollowedByUsers() {
        api.getFollowers(ownerId, nextMaxId, ownerUsername, new ApiClient.JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                try {
                    JSONArray usersArray = response.getJSONArray("users");
                    if (response.has("next_max_id")) {
                        nextMaxId = response.getString("next_max_id");
                    } else {
                        nextMaxId = "";
                    }

                    int totalFollows = Prefs.getInstance(MainActivity.this).getInt(PrefKeys.FOLLOWER_COUNT) + Prefs.getInstance(MainActivity.this).getInt(PrefKeys.FOLLOWING_COUNT);
                    fetchedCount += usersArray.length();
                    progressView.setMaxProgress(totalFollows);
                    progressView.setCurrentProgress(fetchedCount);

                    for (int i = 0; i < usersArray.length(); i++) {
                        JSONObject userObj = usersArray.getJSONObject(i);
                        String isAnonymous = userObj.getString("has_anonymous_profile_picture");
                        String userId = userObj.getString("pk");
                        String username = userObj.getString("username");
                        String fullName = userObj.getString("full_name");
                        String isVerified = userObj.getString("is_verified");
                        String profilePicUrl = userObj.getString("profile_pic_url");

                        if (Prefs.getInstance(MainActivity.this).getBoolean(PrefKeys.FIRST_SYNC, true)) {
                            xReportApp.database.execSQL("INSERT or replace INTO first_followers (userid, username, has_anonymous, is_verified, profile_pic_url, fullname, owner_id) VALUES(?,?,?,?,?,?,?)",
                                    new Object[]{userId, username, isAnonymous, isVerified, profilePicUrl, fullName.replace("'", ""), ownerId});
                        }
                        xReportApp.database.execSQL("INSERT or replace INTO followers (userid, username, has_anonymous, is_verified, profile_pic_url, fullname, owner_id) VALUES(?,?,?,?,?,?,?)",
                                new Object[]{userId, username, isAnonymous, isVerified, profilePicUrl, fullName.replace("'", ""), ownerId});
                    }

                    if (!followSyncSkipped) {
                        if (!nextMaxId.equals("null") && !nextMaxId.isEmpty()) {
                            handler.postDelayed(() -> runOnUiThread(MainActivity.this::loadFollowedByUsers), 1000);
                        } else {
                            handler.postDelayed(() -> runOnUiThread(MainActivity.this::loadFollowsByUsers), 1000);
                        }
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    System.out.println("followedByUsers jsonException: " + e2.getMessage());
                    Prefs.getInstance(MainActivity.this).putBoolean(PrefKeys.SYNC_RUNNING, false);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                if (errorResponse != null) {
                    if (errorResponse.has("checkpoint_url")) {
                        fetchChallengeContext("followedBy");
                        return;
                    }
                    if (Prefs.getInstance(MainActivity.this).getString(PrefKeys.SAVED_LOGIN).isEmpty()) {
                        showErrorDialog();
                        return;
                    }
                } else if (Prefs.getInstance(MainActivity.this).getString(PrefKeys.SAVED_LOGIN).isEmpty()) {
                    showErrorDialog();
                    return;
                }
                retryRequest("followedBy");
            }
        });
    }

    public void loadWebProfile() {
        api.fetchUserProfile(Prefs.getInstance(this).getString(PrefKeys.USERNAME), new ApiClient.JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                try {
                    JSONObject userObj = response.getJSONObject("data").getJSONObject("user");
                    int followingCount = userObj.getJSONObject("edge_follow").getInt("count");
                    int followersCount = userObj.getJSONObject("edge_followed_by").getInt("count");
                    String fullName = userObj.getString("full_name");
                    String profilePicUrl = userObj.getString("profile_pic_url_hd");
                    String username = userObj.getString("username");
                    int postsCount = userObj.getJSONObject("edge_owner_to_timeline_media").getInt("count");

                    followersText.setText(xReportApp.formatCount(followersCount));
                    followingText.setText(xReportApp.formatCount(followingCount));
                    postsText.setText(xReportApp.formatCount(postsCount));

                    if (!fullName.isEmpty()) {
                        nameText.setText(fullName);
                    } else {
                        nameText.setText(String.format("@%s", username));
                    }

                    Prefs.getInstance(MainActivity.this).putString(PrefKeys.USERNAME, username);
                    Prefs.getInstance(MainActivity.this).putString(PrefKeys.FULL_NAME, fullName);
                    Prefs.getInstance(MainActivity.this).putString(PrefKeys.PROFILE_PIC_URL, profilePicUrl);
                    Prefs.getInstance(MainActivity.this).putInt(PrefKeys.POST_COUNT, postsCount);
                    Prefs.getInstance(MainActivity.this).putInt(PrefKeys.FOLLOWING_COUNT, followingCount);
                    Prefs.getInstance(MainActivity.this).putInt(PrefKeys.FOLLOWER_COUNT, followersCount);
                } catch (JSONException e) {
                    e.printStackTrace();
                    System.out.println("webProfileUser JSONException: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                System.out.println("webProfileUser OnFailure: " + errorResponse);
            }
        });
    }

    public void loadFollowsByUsers() {
        api.getFollowings(ownerId, nextMaxId, ownerUsername, new ApiClient.JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                try {
                    JSONArray usersArray = response.getJSONArray("users");
                    if (response.has("next_max_id")) {
                        nextMaxId = response.getString("next_max_id");
                    } else {
                        nextMaxId = "";
                    }

                    int totalFollows = Prefs.getInstance(MainActivity.this).getInt(PrefKeys.FOLLOWER_COUNT) + Prefs.getInstance(MainActivity.this).getInt(PrefKeys.FOLLOWING_COUNT);
                    fetchedCount += usersArray.length();
                    progressView.setMaxProgress(totalFollows);
                    progressView.setCurrentProgress(fetchedCount);

                    for (int i = 0; i < usersArray.length(); i++) {
                        JSONObject userObj = usersArray.getJSONObject(i);
                        String isAnonymous = userObj.getString("has_anonymous_profile_picture");
                        String userId = userObj.getString("pk");
                        String username = userObj.getString("username");
                        String fullName = userObj.getString("full_name");
                        String isVerified = userObj.getString("is_verified");
                        String profilePicUrl = userObj.getString("profile_pic_url");

                        if (Prefs.getInstance(MainActivity.this).getBoolean(PrefKeys.FIRST_SYNC, true)) {
                            xReportApp.database.execSQL("INSERT or replace INTO first_followings (userid, username, has_anonymous, is_verified, profile_pic_url, fullname, owner_id) VALUES(?,?,?,?,?,?,?)",
                                    new Object[]{userId, username, isAnonymous, isVerified, profilePicUrl, fullName.replace("'", ""), ownerId});
                        }
                        xReportApp.database.execSQL("INSERT or replace INTO followings (userid, username, has_anonymous, is_verified,  profile_pic_url, fullname, owner_id) VALUES(?,?,?,?,?,?,?)",
                                new Object[]{userId, username, isAnonymous, isVerified, profilePicUrl, fullName.replace("'", ""), ownerId});
                    }

                    if (!followSyncSkipped) {
                        if (!nextMaxId.equals("null") && !nextMaxId.isEmpty()) {
                            handler.postDelayed(() -> runOnUiThread(MainActivity.this::loadFollowsByUsers), 1000);
                        } else {
                            if (Prefs.getInstance(MainActivity.this).getBoolean(PrefKeys.FIRST_SYNC, true)) {
                                Prefs.getInstance(MainActivity.this).putBoolean(PrefKeys.FIRST_SYNC, false);
                                Prefs.getInstance(MainActivity.this).putLong(PrefKeys.FIRST_SYNC_TIME, System.currentTimeMillis());
                            }
                            handler.postDelayed(() -> runOnUiThread(MainActivity.this::recordNewFollowers), 1000);
                        }
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    System.out.println("followsByUsers jsonException: " + e2.getMessage());
                    Prefs.getInstance(MainActivity.this).putBoolean(PrefKeys.SYNC_RUNNING, false);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                if (errorResponse != null) {
                    if (errorResponse.has("checkpoint_url")) {
                        fetchChallengeContext("followsBy");
                        return;
                    }
                    if (Prefs.getInstance(MainActivity.this).getString(PrefKeys.SAVED_LOGIN).isEmpty()) {
                        showErrorDialog();
                        return;
                    }
                } else if (Prefs.getInstance(MainActivity.this).getString(PrefKeys.SAVED_LOGIN).isEmpty()) {
                    showErrorDialog();
                    return;
                }
                retryRequest("followsBy");
            }
        });
    }

    public void retryRequest(String retryType) {
        if (++retryCount >= 3) {
            showErrorDialog();
        } else {
            Toast.makeText(this, getString(StringIds.retrying), Toast.LENGTH_SHORT).show();
            api.relogin(new ApiClient.JsonResponseHandler() {
                @Override
                public void onSuccess(JSONObject response, Header[] headers) {
                    switch (retryType) {
                        case "followedBy":
                        case "followsBy":
                            startSync();
                            break;
                        case "viewBy":
                            showHomeScreen();
                            currentFragment = UserSearchFragment.newInstance("fromRelog");
                            showCurrentFragment();
                            break;
                        case "liveStory":
                            loadStoryTray();
                            break;
                    }
                }

                @Override
                public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                    showErrorDialog();
                }
            });
        }
    }

    public void verifyPurchase(String productId, String purchaseToken, String orderId) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(System.getProperty("http.agent"));

        StringEntity params = null;
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("purchasePk", xReportApp.encodeBase64(Prefs.getInstance(this).getString(PrefKeys.USER_ID)));
            jsonParams.put("purchaseUname", xReportApp.encodeBase64(Prefs.getInstance(this).getString(PrefKeys.USERNAME)));
            jsonParams.put("purchasePiUrl", xReportApp.encodeBase64(Prefs.getInstance(this).getString(PrefKeys.PROFILE_PIC_URL)));
            jsonParams.put("purchaseSkuId", xReportApp.encodeBase64(productId));
            jsonParams.put("purchaseToken", xReportApp.encodeBase64(purchaseToken));
            jsonParams.put("purchaseOrderId", xReportApp.encodeBase64(orderId));
            jsonParams.put("purchaseDeviceId", xReportApp.encodeBase64(Settings.Secure.getString(getContentResolver(), "android_id")));
            jsonParams.put("purchaseFrom", xReportApp.encodeBase64(Prefs.getInstance(this).getString(PrefKeys.PURCHASE_FROM)));
            jsonParams.put("authoryPackage", getPackageName());
            params = new StringEntity(jsonParams.toString());
        } catch (JSONException | UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }

        client.post(this, "https://verification.purchases.example/verifyPurchase", params, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (Locale.getDefault().getLanguage().equals("tr")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("xReportTR");
                } else {
                    FirebaseMessaging.getInstance().subscribeToTopic("xReportEN");
                }
                Prefs.getInstance(MainActivity.this).putString(PrefKeys.PURCHASED_SKU, "");
                Prefs.getInstance(MainActivity.this).putBoolean(PrefKeys.IS_PREMIUM, false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (Locale.getDefault().getLanguage().equals("tr")) {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("xReportTR");
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("xReportEN");
                }
                Prefs.getInstance(MainActivity.this).putString(PrefKeys.PURCHASED_SKU, productId);
                Prefs.getInstance(MainActivity.this).putBoolean(PrefKeys.IS_PREMIUM, true);
                showHomeScreen();
            }
        });
    }

    public void openPremiumFeature(String feature) {
        Prefs.getInstance(this).putString(PrefKeys.PURCHASE_FROM, feature);
        currentFragment = new PeriodFragment();
        showCurrentFragment();
    }

    public void startSync() {
        Prefs.getInstance(this).putBoolean(PrefKeys.SYNC_RUNNING, true);
        // Each sync pages the lists from their start, whatever an earlier run left.
        nextMaxId = "";
        xReportApp.databaseHelper.clearTable("followers", ownerId);
        xReportApp.databaseHelper.clearTable("followings", ownerId);

        if (Prefs.getInstance(this).getBoolean(PrefKeys.FIRST_SYNC, true)) {
            xReportApp.databaseHelper.clearTable("first_followers", ownerId);
            xReportApp.databaseHelper.clearTable("first_followings", ownerId);
        }

        int totalProgress = Prefs.getInstance(this).getInt(PrefKeys.FOLLOWER_COUNT) + Prefs.getInstance(this).getInt(PrefKeys.FOLLOWING_COUNT);
        fetchedCount = 0;
        progressView.setMaxProgress(totalProgress);
        progressView.setCurrentProgress(fetchedCount);
        progressView.setProgressTextAdapter(progress -> formatProgressPercent(totalProgress, progress));

        profileImage.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.VISIBLE);

        loadFollowedByUsers();

        Prefs.getInstance(this).putString(PrefKeys.SYNC_PENDING, "false");
    }

    private void showCurrentFragment() {
        if (currentFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(ViewIds.frame_container_normal, currentFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
            fragmentContainer.setVisibility(View.VISIBLE);
            scrollContainer.setVisibility(View.GONE);
        }
    }

    private boolean isNewVisitor(String userId) {
        try (Cursor cursor = xReportApp.database.rawQuery("SELECT * FROM visitors WHERE userid=?", new String[]{String.valueOf(userId)})) {
            return cursor.getCount() == 0;
        }
    }

    // The visitor list is filled in steps: followers, followings, followers not followed back, mutual follows.
    private void recordVisitorsFromFollowers() {
        try {
            Cursor cursor = xReportApp.database.rawQuery("SELECT * FROM followers WHERE owner_id=? LIMIT 7",
                    new String[]{Prefs.getInstance(this).getString(PrefKeys.USER_ID)});
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    String userId = cursor.getString(cursor.getColumnIndex("userid"));
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    String profilePicUrl = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
                    String fullName = cursor.getString(cursor.getColumnIndex("fullname"));

                    if (isNewVisitor(userId)) {
                        xReportApp.database.execSQL("INSERT or replace INTO visitors (userid, username, profile_pic_url, fullname, owner_id, visit_count) VALUES(?,?,?,?,?,'1')",
                                new Object[]{userId, username, profilePicUrl, fullName, ownerId});
                    } else {
                        xReportApp.database.execSQL("UPDATE visitors SET visit_count = visit_count+1 WHERE userid = ?", new Object[]{userId});
                    }
                }
            }
            cursor.close();
        } catch (SQLException e2) {
            e2.printStackTrace();
        }
        recordVisitorsFromFollowings();
    }

    private void recordVisitorsFromMutual() {
        try {
            Cursor cursor = xReportApp.database.rawQuery("SELECT * FROM followings INNER JOIN followers ON followings.username = followers.username WHERE followings.owner_id=? AND followers.owner_id=? LIMIT 2",
                    new String[]{Prefs.getInstance(this).getString(PrefKeys.USER_ID), Prefs.getInstance(this).getString(PrefKeys.USER_ID)});
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    String userId = cursor.getString(cursor.getColumnIndex("userid"));
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    String profilePicUrl = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
                    String fullName = cursor.getString(cursor.getColumnIndex("fullname"));

                    if (isNewVisitor(userId)) {
                        xReportApp.database.execSQL("INSERT or replace INTO visitors (userid, username, profile_pic_url, fullname, owner_id, visit_count) VALUES(?,?,?,?,?,'1')",
                                new Object[]{userId, username, profilePicUrl, fullName, ownerId});
                    } else {
                        xReportApp.database.execSQL("UPDATE visitors SET visit_count = visit_count+1 WHERE userid = ?", new Object[]{userId});
                    }
                }
            }
            cursor.close();
        } catch (SQLException e2) {
            e2.printStackTrace();
        }
        finishLoading();
    }

    private void recordVisitorsFromFollowings() {
        try {
            Cursor cursor = xReportApp.database.rawQuery("SELECT * FROM followings WHERE owner_id=? LIMIT 7",
                    new String[]{Prefs.getInstance(this).getString(PrefKeys.USER_ID)});
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    String userId = cursor.getString(cursor.getColumnIndex("userid"));
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    String profilePicUrl = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
                    String fullName = cursor.getString(cursor.getColumnIndex("fullname"));

                    if (isNewVisitor(userId)) {
                        xReportApp.database.execSQL("INSERT or replace INTO visitors (userid, username, profile_pic_url, fullname, owner_id, visit_count) VALUES(?,?,?,?,?,'1')",
                                new Object[]{userId, username, profilePicUrl, fullName, ownerId});
                    } else {
                        xReportApp.database.execSQL("UPDATE visitors SET visit_count = visit_count+1 WHERE userid = ?", new Object[]{userId});
                    }
                }
            }
            cursor.close();
        } catch (SQLException e2) {
            e2.printStackTrace();
        }
        recordVisitorsFromUnfollowed();
    }

    private void recordVisitorsFromUnfollowed() {
        try {
            Cursor cursor = xReportApp.database.rawQuery("SELECT * FROM followers WHERE username NOT IN(SELECT username FROM followings WHERE username IS NOT NULL) LIMIT 2", null);
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    String userId = cursor.getString(cursor.getColumnIndex("userid"));
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    String profilePicUrl = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
                    String fullName = cursor.getString(cursor.getColumnIndex("fullname"));

                    if (isNewVisitor(userId)) {
                        xReportApp.database.execSQL("INSERT or replace INTO visitors (userid, username, profile_pic_url, fullname, owner_id, visit_count) VALUES(?,?,?,?,?,'1')",
                                new Object[]{userId, username, profilePicUrl, fullName, ownerId});
                    } else {
                        xReportApp.database.execSQL("UPDATE visitors SET visit_count = visit_count+1 WHERE userid = ?", new Object[]{userId});
                    }
                }
            }
            cursor.close();
        } catch (SQLException e2) {
            e2.printStackTrace();
        }
        recordVisitorsFromMutual();
    }

    private void finishLoading() {
        this.profileImage.setVisibility(View.GONE);
        this.progressView.setVisibility(View.GONE);
        Prefs.getInstance(this).putBoolean(PrefKeys.SYNC_RUNNING, false);
        Prefs.getInstance(this).putLong(PrefKeys.LAST_SYNC_TIME, System.currentTimeMillis());
    }

    private void loadStoryTray() {
        emptyLayout.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
        storiesList.setVisibility(View.INVISIBLE);

        api.getReelsTray(new ApiClient.JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                try {
                    scheduleSync();

                    JSONArray trayArray = response.getJSONArray("tray");
                    for (int i = 0; i < trayArray.length(); i++) {
                        StoryModel story = new StoryModel();
                        String storyId = trayArray.getJSONObject(i).getString("id");
                        JSONObject userObj = trayArray.getJSONObject(i).getJSONObject("user");

                        String userId = userObj.getString("pk");
                        String username = userObj.getString("username");
                        String fullName = userObj.getString("full_name");
                        String profilePicUrl = userObj.getString("profile_pic_url");

                        if (!ownerId.equals(userId)) {
                            story.setUserId(userId);
                            story.setUsername(username);
                            story.setFullName(fullName);
                            story.setProfilePicUrl(profilePicUrl);
                            story.setStoryId(storyId);
                            storyItems.add(story);
                        }
                    }
                } catch (JSONException e2) {
                    storiesList.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.GONE);
                }
                storyAdapter.notifyDataSetChanged();

                if (storyItems.size() == 0) {
                    storiesList.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    loadingBar.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    storiesList.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                if (errorResponse != null) {
                    if (errorResponse.has("checkpoint_url")) {
                        fetchChallengeContext("liveStory");
                        return;
                    }
                    if (Prefs.getInstance(MainActivity.this).getString(PrefKeys.SAVED_LOGIN).isEmpty()) {
                        showErrorDialog();
                        storiesList.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.GONE);
                        return;
                    }
                } else if (Prefs.getInstance(MainActivity.this).getString(PrefKeys.SAVED_LOGIN).isEmpty()) {
                    storiesList.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.GONE);
                    showErrorDialog();
                    return;
                }
                retryRequest("liveStory");
            }
        });
    }

    // Starts a sync when the last one is older than six hours or one is marked as pending.
    private void scheduleSync() {
        long elapsed = System.currentTimeMillis() - Prefs.getInstance(this).getLong(PrefKeys.LAST_SYNC_TIME);
        long elapsedHours = TimeUnit.MILLISECONDS.toHours(elapsed);
        Runnable runnable;
        if (Prefs.getInstance(this).getLong(PrefKeys.LAST_SYNC_TIME) == 0L && Prefs.getInstance(this).getLong(PrefKeys.LAST_SYNC_TIME) == 1L) {
            runnable = this::startFirstSync;
        } else if (elapsedHours > 6L) {
            runnable = this::startExpiredSync;
        } else {
            if (!Prefs.getInstance(this).getString(PrefKeys.SYNC_PENDING).equals("true")) {
                return;
            }
            runnable = this::startPendingSync;
        }
        handler.postDelayed(runnable, 500L);
    }

    private void startExpiredSync() {
        runOnUiThread(this::startSync);
    }

    private void startPendingSync() {
        runOnUiThread(this::startSync);
    }

    private void startFirstSync() {
        runOnUiThread(this::startSync);
    }

    private void updateRegionBanner() {
        if (Locale.getDefault().getCountry().equals("IN") || Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("PT") || Locale.getDefault().getCountry().equals("MY") || ownerId.equals(Prefs.getInstance(this).getString(PrefKeys.TEST_USER_ID))) {
            findViewById(ViewIds.home_tab).setVisibility(View.GONE);
        } else {
            findViewById(ViewIds.home_tab).setVisibility(View.VISIBLE);
        }
    }

    private void recordLostFollowers() {
        Cursor cursor;
        try {
            cursor = xReportApp.database.rawQuery("SELECT * FROM first_followers WHERE owner_id=? AND username NOT IN(SELECT username FROM followers WHERE owner_id=? AND username IS NOT NULL)",
                    new String[]{ownerId, ownerId});
            if (cursor.getCount() == 0) {
                cursor.close();
                recordVisitorsFromFollowers();
            } else {
                while (cursor.moveToNext()) {
                    String userId = cursor.getString(cursor.getColumnIndex("userid"));
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    String profilePicUrl = cursor.getString(cursor.getColumnIndex("profile_pic_url"));

                    Cursor match = xReportApp.database.rawQuery("SELECT * FROM lost_earned WHERE owner_id=? AND userid=? AND type='lostFollower'",
                            new String[]{ownerId, String.valueOf(userId)});
                    if (match.getCount() == 0) {
                        xReportApp.database.execSQL("INSERT or replace INTO lost_earned (userid, username, profile_pic, type, date, owner_id) VALUES(?,?,?,'lostFollower','toDay',?)",
                                new Object[]{userId, username, profilePicUrl, ownerId});
                    }
                    match.close();
                }
                cursor.close();
                pruneLostFollowers();
            }
        } catch (SQLiteException e2) {
            e2.printStackTrace();
            pruneLostFollowers();
        }
    }

    private void pruneLostFollowers() {
        Cursor cursor;
        try {
            cursor = xReportApp.database.rawQuery("SELECT * FROM lost_earned WHERE owner_id=? AND type='lostFollower'", new String[]{ownerId});
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    String userId = cursor.getString(cursor.getColumnIndex("userid"));
                    Cursor match = xReportApp.database.rawQuery("SELECT * FROM followers WHERE owner_id=? AND userid=?",
                            new String[]{ownerId, String.valueOf(userId)});
                    if (match.getCount() != 0) {
                        xReportApp.database.execSQL("DELETE FROM lost_earned WHERE owner_id=? AND type='lostFollower' AND userid=?",
                                new Object[]{ownerId, userId});
                    }
                    match.close();
                }
            }
            cursor.close();
        } catch (SQLException e2) {
            e2.printStackTrace();
        }
        recordVisitorsFromFollowers();
    }

    private void recordNewFollowers() {
        Cursor cursor;
        try {
            cursor = xReportApp.database.rawQuery("SELECT * FROM followers WHERE owner_id=? AND username NOT IN(SELECT username FROM first_followers WHERE owner_id=? AND username IS NOT NULL)",
                    new String[]{ownerId, ownerId});
            if (cursor.getCount() == 0) {
                cursor.close();
                recordLostFollowers();
            } else {
                while (cursor.moveToNext()) {
                    String userId = cursor.getString(cursor.getColumnIndex("userid"));
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    String profilePicUrl = cursor.getString(cursor.getColumnIndex("profile_pic_url"));

                    Cursor match = xReportApp.database.rawQuery("SELECT * FROM lost_earned WHERE owner_id=? AND userid=? AND type='newFollowers'",
                            new String[]{ownerId, String.valueOf(userId)});
                    if (match.getCount() == 0) {
                        xReportApp.database.execSQL("INSERT or replace INTO lost_earned (userid, username, profile_pic, type, date, owner_id) VALUES(?,?,?,'newFollowers','toDay',?)",
                                new Object[]{userId, username, profilePicUrl, ownerId});
                    }
                    match.close();
                }
                cursor.close();
                pruneNewFollowers();
            }
        } catch (SQLiteException e2) {
            e2.printStackTrace();
            recordLostFollowers();
        }
    }

    private void pruneNewFollowers() {
        Cursor cursor;
        try {
            cursor = xReportApp.database.rawQuery("SELECT * FROM lost_earned WHERE owner_id=? AND type='newFollowers'", new String[]{ownerId});
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    String userId = cursor.getString(cursor.getColumnIndex("userid"));
                    Cursor match = xReportApp.database.rawQuery("SELECT * FROM followers WHERE owner_id=? AND userid=?",
                            new String[]{ownerId, String.valueOf(userId)});
                    if (match.getCount() == 0) {
                        xReportApp.database.execSQL("DELETE FROM lost_earned WHERE owner_id=? AND type='newFollowers' AND userid=?",
                                new Object[]{ownerId, userId});
                    }
                    match.close();
                }
            }
            cursor.close();
        } catch (SQLException e2) {
            e2.printStackTrace();
        }
        recordLostFollowers();
    }

    private void submitChallenge(String purpose, String challengeContext) {
        api.sendChallenge(challengeContext, new ApiClient.JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                switch (purpose) {
                    case "followedBy":
                    case "followsBy":
                        startSync();
                        break;
                    case "viewBy":
                        showHomeScreen();
                        currentFragment = UserSearchFragment.newInstance("fromRelog");
                        showCurrentFragment();
                        break;
                    case "liveStory":
                        loadStoryTray();
                        break;
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                showErrorDialog();
            }
        });
    }

    private void openWifiSettings(MessageDialog dialog, MessageDialog messageDialog) {
        dialog.cancel();
        Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        try {
            startActivity(wifiIntent);
            finish();
        } catch (ActivityNotFoundException e2) {
            Toast.makeText(this, getString(StringIds.wifi_settings), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void bindClickListeners() {
        findViewById(ViewIds.btn_menu).setOnClickListener(this::onOpenDrawerClick);
        findViewById(ViewIds.home_tab).setOnClickListener(this::onHomeClick);
        findViewById(ViewIds.media_tab).setOnClickListener(this::onDownloadMediaClick);
        findViewById(ViewIds.video_tab).setOnClickListener(this::onDownloadVideoClick);

        findViewById(ViewIds.tab_1).setOnClickListener(this::onTabOneClick);
        findViewById(ViewIds.tab_2).setOnClickListener(this::onTabTwoClick);
        findViewById(ViewIds.tab_3).setOnClickListener(this::onTabThreeClick);
        findViewById(ViewIds.tab_4).setOnClickListener(this::onTabFourClick);
        findViewById(ViewIds.tab_5).setOnClickListener(this::onTabFiveClick);
        findViewById(ViewIds.tab_6).setOnClickListener(this::onTabSixClick);
        findViewById(ViewIds.tab_7).setOnClickListener(this::onTabSevenClick);

        findViewById(ViewIds.btn_fakes).setOnClickListener(this::onFakeFollowersClick);
        findViewById(ViewIds.btn_fakes_followings).setOnClickListener(this::onFakeFollowingsClick);

        findViewById(ViewIds.btn_subscription).setOnClickListener(this::onSubscriptionClick);
        findViewById(ViewIds.btn_share_app).setOnClickListener(this::onShareClick);
        findViewById(ViewIds.btn_rate_app).setOnClickListener(this::onRateClick);
        findViewById(ViewIds.btn_contact_us).setOnClickListener(this::onEmailClick);
        findViewById(ViewIds.btn_clear_first).setOnClickListener(this::onPrivacyPolicyClick);
        findViewById(ViewIds.btn_clear_following).setOnClickListener(this::onTermsClick);

        if (Prefs.getInstance(this).getBoolean(PrefKeys.GUEST_MODE, false)) {
            ((TextView) findViewById(ViewIds.tv_premium_action)).setText(getString(StringIds.login));
            findViewById(ViewIds.btn_premium_action).setOnClickListener(this::onLoginClick);
        } else {
            ((TextView) findViewById(ViewIds.tv_premium_action)).setText(getString(StringIds.logout));
            findViewById(ViewIds.btn_premium_action).setOnClickListener(this::onLogoutClick);
        }
    }

    private void setupDrawerToggle() {
        final int descriptionRes = StringIds.app_name;
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, null, descriptionRes, descriptionRes) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        drawer.addDrawerListener(toggle);
        toggle.syncState();
    }

    private static String formatProgressPercent(int max, double progress) {
        return String.format("%s", max == 0 ? 0 : (int) ((progress / max) * 100)) + "%";
    }

    private void savePrices(Map prices) {
        if (!findPrice(prices, PrefKeys.FIRST_SKU).isEmpty()) {
            Prefs.getInstance(this).putString(PrefKeys.FIRST_SKU_PRICE, findPrice(prices, PrefKeys.FIRST_SKU));
        }
        if (!findPrice(prices, PrefKeys.SECOND_SKU).isEmpty()) {
            Prefs.getInstance(this).putString(PrefKeys.SECOND_SKU_PRICE, findPrice(prices, PrefKeys.SECOND_SKU));
        }
        if (!findPrice(prices, PrefKeys.THIRD_SKU).isEmpty()) {
            Prefs.getInstance(this).putString(PrefKeys.THIRD_SKU_PRICE, findPrice(prices, PrefKeys.THIRD_SKU));
        }
    }

    private void updateNotificationTopics(Boolean isGranted) {
        if (!isGranted) {
            if (Locale.getDefault().getLanguage().equals("tr")) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("xReportTR");
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("xReportEN");
            }
            FirebaseMessaging.getInstance().unsubscribeFromTopic("xReportUsers");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            if (Locale.getDefault().getLanguage().equals("tr")) {
                FirebaseMessaging.getInstance().subscribeToTopic("xReportTR");
            } else {
                FirebaseMessaging.getInstance().subscribeToTopic("xReportEN");
            }
            FirebaseMessaging.getInstance().subscribeToTopic("xReportUsers");
        }
    }

    private void postVerifyPurchaseDelayed(PurchaseInfo info) {
        runOnUiThread(() -> verifyPurchaseFromDelay(info));
    }

    private void verifyPurchaseFromDelay(PurchaseInfo info) {
        verifyPurchase(info.getProductId(), info.getPurchaseToken(), info.getOrderId());
    }

    private void postVerifyPurchase(PurchaseInfo info) {
        runOnUiThread(() -> verifyPurchaseFromUpdate(info));
    }

    private void verifyPurchaseFromUpdate(PurchaseInfo info) {
        verifyPurchase(info.getProductId(), info.getPurchaseToken(), info.getOrderId());
    }

    @Override
    public void onPurchaseCompleted(PurchaseInfo info) {
        if (info.getProductId().equals(PrefKeys.THIRD_SKU)) {
            handler.postDelayed(() -> postVerifyPurchase(info), 2000);
        } else {
            verifyPurchase(info.getProductId(), info.getPurchaseToken(), info.getOrderId());
        }
    }

    @Override
    public void onPurchaseRestored(PurchaseInfo info) {
        if (info.getProductId().equals(PrefKeys.THIRD_SKU)) {
            handler.postDelayed(() -> postVerifyPurchaseDelayed(info), 2000);
        } else {
            verifyPurchase(info.getProductId(), info.getPurchaseToken(), info.getOrderId());
        }
    }

    private void onGuestStoriesClick(View view) {
        showLoginDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_main);

        handler = new Handler();
        api = ApiClient.getInstance(this);
        database = FirebaseDatabase.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);

        dbReference = database.getReference(xReportApp.decodeBase64(xReportApp.decodeBase64("")));
        ownerId = Prefs.getInstance(this).getString(PrefKeys.USER_ID);
        ownerUsername = Prefs.getInstance(this).getString(PrefKeys.USERNAME);

        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::updateNotificationTopics);

        if (Prefs.getInstance(this).getString(PrefKeys.SESSION_DATA).isEmpty() && ownerId.isEmpty()) {
            startActivity(new Intent(this, WebviewActivity.class));
            finish();
            return;
        }

        List<String> deepLinkKeys = new ArrayList<>();
        deepLinkKeys.add(PrefKeys.FIRST_SKU);
        deepLinkKeys.add(PrefKeys.SECOND_SKU);
        deepLinkKeys.add(PrefKeys.THIRD_SKU);

        List<String> subscriptionIds = Collections.singletonList("lifetime");
        List<String> institutionalIds = Collections.singletonList("lifetime");

        billingClient = new BillingHelper(this, institutionalIds, subscriptionIds, deepLinkKeys, PrefKeys.BILLING_KEY, true);
        billingClient.setListener(this);

        storiesList = findViewById(ViewIds.storiesList);
        emptyLayout = findViewById(ViewIds.empty_view);
        loadingBar = findViewById(ViewIds.pbLoading);
        drawer = findViewById(ViewIds.drawer_layout);
        fragmentContainer = findViewById(ViewIds.frame_container_normal);
        scrollContainer = findViewById(ViewIds.content_container);
        progressView = findViewById(ViewIds.progress_bar);
        profileImage = findViewById(ViewIds.user_profile);
        storyItems = new ArrayList();
        storyAdapter = new StoryListAdapter(this, storyItems);

        storiesList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        storiesList.setHasFixedSize(true);
        storiesList.setAdapter(storyAdapter);

        nameText = findViewById(ViewIds.nameText);
        followersText = findViewById(ViewIds.dateText5);
        followingText = findViewById(ViewIds.dateText2);
        postsText = findViewById(ViewIds.dateText4);
        CircleImageView profilePic = findViewById(ViewIds.profilePic);

        if (!Prefs.getInstance(this).getString(PrefKeys.PROFILE_PIC_URL).isEmpty()) {
            Glide.with(this).load(Prefs.getInstance(this).getString(PrefKeys.PROFILE_PIC_URL)).into(profilePic);
        }

        setupDrawerToggle();
        bindClickListeners();
        updateRegionBanner();

        if (!Prefs.getInstance(this).getBoolean(PrefKeys.RANDOM_COUNTS_SET, false)) {
            int randomFollowerCount = new Random().nextInt(7) + 1;
            int randomFollowingCount = new Random().nextInt(11) + 2;

            Prefs.getInstance(this).putBoolean(PrefKeys.RANDOM_COUNTS_SET, true);
            Prefs.getInstance(this).putInt(PrefKeys.RANDOM_FOLLOWER_COUNT, randomFollowerCount);
            Prefs.getInstance(this).putInt(PrefKeys.RANDOM_FOLLOWING_COUNT, randomFollowingCount);
        }

        if (Prefs.getInstance(this).getBoolean(PrefKeys.IS_PREMIUM, false)) {
            if (Locale.getDefault().getLanguage().equals("tr")) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("xReportTR");
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("xReportEN");
            }
        } else if (Locale.getDefault().getLanguage().equals("tr")) {
            FirebaseMessaging.getInstance().subscribeToTopic("xReportTR");
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic("xReportEN");
        }

        if (Prefs.getInstance(this).getBoolean(PrefKeys.GUEST_MODE, false)) {
            loadingBar.setVisibility(View.GONE);
            storiesList.setVisibility(View.GONE);
            findViewById(ViewIds.txtStories).setVisibility(View.VISIBLE);
            emptyLayout.setOnClickListener(this::onGuestStoriesClick);
            Prefs.getInstance(this).putBoolean(PrefKeys.SYNC_RUNNING, false);

            Cursor visitors = xReportApp.database.rawQuery("SELECT * FROM visitors WHERE owner_id=?", new String[]{ownerId});
            if (visitors.getCount() == 0) {
                loadGuestViewers();
            }
            visitors.close();
        } else if (xReportApp.isNetworkAvailable(this)) {
            loadWebProfile();
            loadStoryTray();
            fetchRemoteConfig();
        } else {
            MessageDialog dialog = new MessageDialog(this, false);
            dialog.setDialogTitle(getString(StringIds.app_name));
            dialog.setMessageText(getString(StringIds.no_connection));
            dialog.setPositiveText(getString(StringIds.wifi_settings));
            dialog.setOnPositiveClick(button -> openWifiSettings(dialog, button));
            dialog.show();
        }

        String fullName = Prefs.getInstance(this).getString(PrefKeys.FULL_NAME);
        String username = Prefs.getInstance(this).getString(PrefKeys.USERNAME);
        String profilePicUrl = Prefs.getInstance(this).getString(PrefKeys.PROFILE_PIC_URL);

        followingText.setText(xReportApp.formatCount(Prefs.getInstance(this).getInt(PrefKeys.FOLLOWING_COUNT)));
        followersText.setText(xReportApp.formatCount(Prefs.getInstance(this).getInt(PrefKeys.FOLLOWER_COUNT)));
        postsText.setText(xReportApp.formatCount(Prefs.getInstance(this).getInt(PrefKeys.POST_COUNT)));

        if (profilePicUrl.startsWith("https://")) {
            Glide.with(this).load(profilePicUrl).into(profilePic);
        }

        if (!fullName.isEmpty()) {
            nameText.setText(fullName);
        } else {
            nameText.setText(String.format("@%s", username));
        }

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawers();
                } else if (fragmentContainer.getVisibility() == View.VISIBLE) {
                    showHomeScreen();
                } else {
                    MainActivity.this.finish();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    private void fetchRemoteConfig() {
        dbReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String intAjaxNum = Objects.requireNonNull(snapshot.child("intAjaxNum").getValue()).toString();
                String misafirGirisi = Objects.requireNonNull(snapshot.child("misafirGirisi").getValue()).toString();
                String appOyverAcik = Objects.requireNonNull(snapshot.child("appOyverAcik").getValue()).toString();
                String appTestId = Objects.requireNonNull(snapshot.child("appTestId").getValue()).toString();

                Prefs.getInstance(MainActivity.this).putString(PrefKeys.TEST_USER_ID, appTestId);
                Prefs.getInstance(MainActivity.this).putString(PrefKeys.AJAX_NUM, intAjaxNum);
                Prefs.getInstance(MainActivity.this).putBoolean(PrefKeys.RATE_APP_ENABLED, Boolean.parseBoolean(appOyverAcik));
                Prefs.getInstance(MainActivity.this).putBoolean(PrefKeys.GUEST_LOGIN_ENABLED, Boolean.parseBoolean(misafirGirisi));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
