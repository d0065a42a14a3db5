/*
 * Shows another user's profile screen, with the header filled from the launching intent's extras
 * and a three-column media grid filled by one of two remote loaders. The grid is gated by two
 * stored prefs, IS_PREMIUM and PURCHASED_SKU. When they do not match the premium SKU the locked
 * layout is shown, and premium users whose media cannot be shown get a row written to the local
 * requests table instead. The upgrade button starts a purchase through BillingHelper, and its
 * listener callbacks post the purchase details to a verification server whose reply sets or clears
 * those same prefs. onCreate must bind the views and create the adapter before any loader runs,
 * because every loader appends to the shared mediaItems list and notifies that adapter.
 */
package com.fenvevik.xreport;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MediaAdapter;

import model.MediaItem;

import com.fenvevik.xreport.utilis.CircleImageView;
import com.fenvevik.xreport.utilis.xReportApp;
import com.bumptech.glide.Glide;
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
import billing.PurchaseInfo;
import billing.PurchaseListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import api.ApiClient;

import prefs.PrefKeys;
import prefs.Prefs;

/**
 * Implements PurchaseListener so that BillingHelper can report loaded prices and completed or
 * pending purchases back to this screen, which then verifies them.
 */
public class ProfilActivity extends AppCompatActivity implements PurchaseListener {


    /**
     * These profile fields are copied from the intent extras in onCreate and later written as the
     * user data of a row in the requests table.
     */
    String userId = "";
    String userName = "";
    String fullName = "";
    String profilePicture = "";
    String followersCount = "";
    String followingsCount = "";
    String mediaCount = "";
    boolean privateProfile = false;

    private RecyclerView recyclerView;
    private MediaAdapter adapter;
    /**
     * This is the single list that the adapter renders. The loaders only append to it and never
     * clear it. loadTimelineMedia hands over to loadPostImages only when the list is still empty,
     * so the two never add items to the same grid.
     */
    private ArrayList mediaItems;

    /**
     * lockedLayout hides the media from non-premium users, statsLayout holds the three counts, and
     * followLayout holds the request button offered to premium users by loadPostImages.
     */
    private LinearLayout lockedLayout, statsLayout, followLayout;

    /**
     * Covers the screen from the moment a purchase is reported pending until the verification
     * server answers, whether that answer is success or failure.
     */
    private RelativeLayout overlayLayout;

    private ProgressBar progressBar;

    private ApiClient apiClient;

    FirebaseDatabase database;

    TextView fullNameText, followersCountText, followingsCountText, mediaCountText;


    /**
     * The node read once by syncRemoteSettings. The path is taken only after the string has passed
     * twice through xReportApp.decodeBase64.
     */
    private DatabaseReference dbReference;


    /**
     * Created in onCreate on the main thread, so runnables posted to it run there. It delays
     * premium-SKU verification by 2000 ms.
     */
    private Handler handler;
    private BillingHelper billingHelper;

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Starts the premium SKU purchase and stores "ProfilePage" as the purchase source, which
     * postPurchaseVerification later sends Base64-encoded as purchaseFrom.
     */
    private void onUpgradeClicked(View view) {
        billingHelper.launchPurchaseFlow(this, PrefKeys.PREMIUM_SKU);
        Prefs.getInstance(this).putString(PrefKeys.PURCHASE_FROM, "ProfilePage");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_profil);

        // The subscription list holds only the premium SKU, while the in-app and consumable lists
        // both hold "lifetime".
        List<String> sub_list = new ArrayList<>();
        sub_list.add(PrefKeys.PREMIUM_SKU);

        List<String> inapp_list = Collections.singletonList("lifetime");
        List<String> consumable_list = Collections.singletonList("lifetime");

        billingHelper = new BillingHelper(ProfilActivity.this, inapp_list, consumable_list, sub_list, PrefKeys.BILLING_KEY, true);
        billingHelper.setListener(ProfilActivity.this);

        handler = new Handler();
        apiClient = ApiClient.getInstance(this);

        mediaItems = new ArrayList<>();
        database = FirebaseDatabase.getInstance();
        recyclerView = findViewById(ViewIds.profile_recycler);
        mediaCountText  = findViewById(ViewIds.media_count_text);
        fullNameText  = findViewById(ViewIds.full_name_text);
        lockedLayout = findViewById(ViewIds.locked_layout);
        progressBar =  findViewById(ViewIds.progress_bar);
        statsLayout = findViewById(ViewIds.stats_layout);
        followLayout = findViewById(ViewIds.follow_layout);
        overlayLayout = findViewById(ViewIds.overlay_layout);
        followersCountText = findViewById(ViewIds.followers_count_text);
        followingsCountText = findViewById(ViewIds.followings_count_text);
        dbReference = database.getReference(xReportApp.decodeBase64(xReportApp.decodeBase64("")));

        CircleImageView profileImage = findViewById(ViewIds.profile_image);


        // Without extras the screen shows a toast and finishes. The back callback and the click
        // listeners below are still attached, because they sit outside this branch.
        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            userId = extras.getString("userId");
            userName = extras.getString("userName");
            fullName = extras.getString("fullName");
            profilePicture = extras.getString("profilePicture");
            followersCount = extras.getString("edgeFollowers");
            followingsCount = extras.getString("edgeFollowings");
            mediaCount = extras.getString("edgeMediaCount");
            privateProfile = extras.getBoolean("profilePrivateStat");

            mediaCountText.setText(mediaCount);
            followersCountText.setText(followersCount);
            followingsCountText.setText(followingsCount);

            // For example, an empty fullName with userName "sample" shows "@sample".
            if(fullName.isEmpty()){
                fullNameText.setText(String.format("@%s",userName));
            }else{
                fullNameText.setText(fullName);
            }
            // Only URLs starting with "https" are loaded. Any other value leaves the image view as
            // it was inflated.
            if(profilePicture.startsWith("https")){
                Glide.with(ProfilActivity.this).load(profilePicture).into(profileImage);
            }

            // The adapter and layout manager have to exist before either loader runs, because
            // their callbacks call notifyDataSetChanged.
            adapter = new MediaAdapter(mediaItems,ProfilActivity.this);
            recyclerView.setLayoutManager(new GridLayoutManager(ProfilActivity.this,3));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);

            // Runs alongside the media load. Its result only updates prefs and does not change
            // this screen.
            syncRemoteSettings();

            // The LOAD_FROM_PROFILE pref chooses the loader. When true, loadProfileInfo reads
            // graphql.user and has no fallback. When false, loadTimelineMedia reads data.user and
            // falls back to loadPostImages.
            if (Prefs.getInstance(this).getBoolean(PrefKeys.LOAD_FROM_PROFILE, false)) {
                loadProfileInfo(userName);
            }else{
                loadTimelineMedia(userId,userName);
            }

            // The stats row is hidden only when both strings are exactly "0". For example, "0" and
            // "5" keep it shown. loadProfileInfo can show it again later.
            if(followersCount.equals("0") && followingsCount.equals("0")){
                statsLayout.setVisibility(View.GONE);
            }

        }else{
            Toast.makeText(ProfilActivity.this, getString(StringIds.profile_data_missing), Toast.LENGTH_LONG).show();
            finish();
        }

        // The system back action just finishes the screen, the same as the back button.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        findViewById(ViewIds.back_button).setOnClickListener(this::onBackClicked);

        findViewById(ViewIds.upgrade_button).setOnClickListener(this::onUpgradeClicked);
    }

    /**
     * Reads four children once and copies them into prefs. Two of them are stored as strings and
     * two as booleans. If the read is cancelled nothing is written, and earlier pref values stay
     * in place.
     */
    private void syncRemoteSettings() {

        dbReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // If a child is absent, requireNonNull throws NullPointerException inside the
                // callback, before any pref has been written.
                String intAjaxNum = Objects.requireNonNull(dataSnapshot.child("intAjaxNum").getValue()).toString();
                String misafirGirisi = Objects.requireNonNull(dataSnapshot.child("misafirGirisi").getValue()).toString();
                String appOyverAcik = Objects.requireNonNull(dataSnapshot.child("appOyverAcik").getValue()).toString();
                String appTestId = Objects.requireNonNull(dataSnapshot.child("appTestId").getValue()).toString();


                Prefs.getInstance(ProfilActivity.this).putString(PrefKeys.APP_TEST_ID, appTestId);
                Prefs.getInstance(ProfilActivity.this).putString(PrefKeys.INT_AJAX_NUM, intAjaxNum);
                // Boolean.parseBoolean returns true only for "true" in any letter case, so any
                // other stored value becomes false.
                Prefs.getInstance(ProfilActivity.this).putBoolean(PrefKeys.APP_OYVER_ACIK, Boolean.parseBoolean(appOyverAcik));
                Prefs.getInstance(ProfilActivity.this).putBoolean(PrefKeys.MISAFIR_GIRISI, Boolean.parseBoolean(misafirGirisi));


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

        });
    }
    /**
     * Returns true when the requests table has no row for this user id. The id is passed as a
     * bound argument, and the cursor is closed before the result is returned.
     */
    private boolean hasNoRequest(String userId) {
        Cursor cursor = xReportApp.database.rawQuery("SELECT * FROM requests WHERE user_id=?", new String[]{String.valueOf(userId)});
        boolean none = cursor.getCount() == 0;
        cursor.close();
        return none;
    }

    /**
     * This is the fallback loader. It asks the API for "postImages" and turns each
     * results[].picture into an image-only item. Once it has parsed the reply it applies the
     * premium gate below, which differs from the gate used by the other loaders.
     */
    private void loadPostImages(String userName) {

        recyclerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        apiClient.getMediaList(userName, "postImages", new ApiClient.JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response, cz.msebera.android.httpclient.Header[] headers) {

                System.out.println(response);

                try {
                    JSONArray itemsArray = response.getJSONArray("results");

                    // If a JSONException is thrown partway through, the items added so far stay in
                    // the list, but the grid is hidden and the error message is toasted.
                    for (int count = 0; count < itemsArray.length(); count++) {

                        JSONObject singleItem = itemsArray.getJSONObject(count);

                        MediaItem mediaItem = new MediaItem();

                        String post_display_url = singleItem.getString("picture");

                        mediaItem.setImageUrl(post_display_url);

                        mediaItems.add(mediaItem);

                    }

                    recyclerView.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    Toast.makeText(ProfilActivity.this,e.getMessage()+"",Toast.LENGTH_SHORT).show();
                    recyclerView.setVisibility(View.GONE);
                }


                // Premium requires both conditions: IS_PREMIUM is true and PURCHASED_SKU equals
                // the premium SKU. IS_PREMIUM alone does not pass this check.
                if(Prefs.getInstance(ProfilActivity.this).getBoolean(PrefKeys.IS_PREMIUM, false) && Prefs.getInstance(ProfilActivity.this).getString(PrefKeys.PURCHASED_SKU).equals(PrefKeys.PREMIUM_SKU)){
                    lockedLayout.setVisibility(View.GONE);
                    // For premium users this path hides the grid even when items were parsed, and
                    // offers a request instead.
                    recyclerView.setVisibility(View.GONE);
                    // With no earlier request for this user, the request button is revealed and
                    // wired. With an existing request, the screen toasts and closes at once.
                    if(hasNoRequest(userId)) {
                        followLayout.setVisibility(View.VISIBLE);
                        findViewById(ViewIds.request_button).setOnClickListener(view -> {
                            Toast.makeText(ProfilActivity.this, ProfilActivity.this.getResources().getString(StringIds.request_saved), Toast.LENGTH_LONG).show();
                            // Stores the request with requested set to "false", req_time as the
                            // current epoch milliseconds, and owner_id taken from the USER_PK
                            // pref. The screen then finishes.
                            xReportApp.database.execSQL("INSERT INTO requests (user_id, username, fullname, profile_pic, owner_id, req_time, requested) " +
                                    "VALUES (?, ?, ?, ?, ?, ?, ?)",
                                    new Object[]{String.valueOf(userId), String.valueOf(userName), String.valueOf(fullName),
                                            String.valueOf(profilePicture), String.valueOf(Prefs.getInstance(ProfilActivity.this).getString(PrefKeys.USER_PK)),
                                            String.valueOf(System.currentTimeMillis()), "false"});
                            finish();
                        });
                    }else{
                        Toast.makeText(ProfilActivity.this, ProfilActivity.this.getString(StringIds.request_already_exists), Toast.LENGTH_LONG).show();
                        finish();
                    }
                }else{
                    lockedLayout.setVisibility(View.VISIBLE);
                }

                progressBar.setVisibility(View.GONE);
            }

            // Hides the spinner and the grid. lockedLayout keeps whatever visibility it had, which
            // after loadTimelineMedia is hidden.
            @Override
            public void onFailure(int statusCode,Throwable throwable, JSONObject errorResponse) {
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
            }
        });
    }
    /**
     * The primary loader. It hides the lock, fetches the profile and walks
     * data.user.edge_owner_to_timeline_media.edges[].node. It falls back to loadPostImages when no
     * items result, and also when the fetch fails for non-premium users.
     */
    private void loadTimelineMedia(String userId, String userName) {

        lockedLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        apiClient.fetchUserProfile(userName, new ApiClient.JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response, cz.msebera.android.httpclient.Header[] headers) {

                try {
                    JSONArray itemsArray = response.getJSONObject("data").getJSONObject("user").getJSONObject("edge_owner_to_timeline_media").getJSONArray("edges");

                    for (int count = 0; count < itemsArray.length(); count++) {
                        MediaItem mediaItem = new MediaItem();
                        JSONObject jsonObject = itemsArray.getJSONObject(count).getJSONObject("node");
                        String post_display_url = jsonObject.getString("display_url");
                        String shortcode = jsonObject.getString("shortcode");
                        mediaItem.setImageUrl(post_display_url);
                        mediaItem.setShortcode(shortcode);
                        // Every item gets this fixed 720 by 1080 size, whatever the real media
                        // size is.
                        mediaItem.setWidth(720);
                        mediaItem.setHeight(1080);
                        // The video URL is set only when the node has video_url. Otherwise the
                        // item carries just the image and the shortcode.
                        if (jsonObject.has("video_url")) {
                            String post_video_url = jsonObject.getString("video_url");
                            mediaItem.setVideoUrl(post_video_url);
                        }
                        mediaItems.add(mediaItem);
                        // The grid becomes visible once the first item is added. With zero edges
                        // it keeps its previous visibility.
                        recyclerView.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    recyclerView.setVisibility(View.GONE);
                }

                // The list is empty when there were no edges or when parsing failed before the
                // first item. loadPostImages then takes over the spinner and the lock, and the
                // return skips the gate below.
                if(mediaItems.size() == 0){
                    loadPostImages(userName);
                    return;
                }

                if(Prefs.getInstance(ProfilActivity.this).getBoolean(PrefKeys.IS_PREMIUM, false) && Prefs.getInstance(ProfilActivity.this).getString(PrefKeys.PURCHASED_SKU).equals(PrefKeys.PREMIUM_SKU)){
                    lockedLayout.setVisibility(View.GONE);
                }else{
                    lockedLayout.setVisibility(View.VISIBLE);
                }

                progressBar.setVisibility(View.GONE);

            }

            @Override
            public void onFailure(int statusCode,Throwable throwable, JSONObject errorResponse) {
                // A failed fetch ends differently by status. Premium users get a request recorded
                // if none exists, and the screen closes either way. Everyone else falls back to
                // loadPostImages.
                progressBar.setVisibility(View.GONE);
                if(Prefs.getInstance(ProfilActivity.this).getBoolean(PrefKeys.IS_PREMIUM, false) && Prefs.getInstance(ProfilActivity.this).getString(PrefKeys.PURCHASED_SKU).equals(PrefKeys.PREMIUM_SKU)){
                    if(hasNoRequest(ProfilActivity.this.userId)){
                        Toast.makeText(ProfilActivity.this, ProfilActivity.this.getResources().getString(StringIds.request_saved), Toast.LENGTH_LONG).show();
                        // Writes the same row as the request button in loadPostImages, but it is
                        // saved straight away without waiting for a tap.
                        xReportApp.database.execSQL("INSERT INTO requests (user_id, username, fullname, profile_pic, owner_id, req_time, requested) " +
                                        "VALUES (?, ?, ?, ?, ?, ?, ?)",
                                new Object[]{String.valueOf(ProfilActivity.this.userId), String.valueOf(ProfilActivity.this.userName),
                                        String.valueOf(ProfilActivity.this.fullName), String.valueOf(ProfilActivity.this.profilePicture),
                                        String.valueOf(Prefs.getInstance(ProfilActivity.this).getString(PrefKeys.USER_PK)),
                                        String.valueOf(System.currentTimeMillis()), "false"});
                    }else{
                        Toast.makeText(ProfilActivity.this, ProfilActivity.this.getString(StringIds.request_already_exists), Toast.LENGTH_LONG).show();
                    }
                    finish();
                }else {
                    loadPostImages(userName);
                }
            }
        });
    }

    /**
     * Prices are not used on this screen.
     */
    @Override
    public void onPricesLoaded(Map skuDetailsMap) {

    }

    @Override
    public void onPurchaseCompleted(final PurchaseInfo purchaseInfo) {
        // The premium SKU is verified after a short delay
        if(purchaseInfo.getProductId().equals(PrefKeys.PREMIUM_SKU)){
            handler.postDelayed(() -> {
                reverifyPurchaseLater(purchaseInfo);
            }, 2000);
        }else{
            postPurchaseVerification(purchaseInfo.getProductId(),purchaseInfo.getPurchaseToken(), purchaseInfo.getOrderId());
        }
    }

    /**
     * The handler already runs on the main thread, so runOnUiThread carries out the task
     * immediately rather than queueing it.
     */
    private void reverifyPurchaseLater(PurchaseInfo purchaseInfo) {
        runOnUiThread(() -> {
            reverifyPurchaseTask(purchaseInfo);
        });
    }

    private void reverifyPurchaseTask(PurchaseInfo purchaseInfo) {
        postPurchaseVerification(purchaseInfo.getProductId(),purchaseInfo.getPurchaseToken(), purchaseInfo.getOrderId());
    }

    @Override
    public void onPurchasePending(final PurchaseInfo purchaseInfo) {
        // The overlay is shown before verification and is hidden only in the response callbacks of
        // postPurchaseVerification.
        overlayLayout.setVisibility(View.VISIBLE);
        if(purchaseInfo.getProductId().equals(PrefKeys.PREMIUM_SKU)){
            handler.postDelayed(() -> {
                verifyPurchaseLater(purchaseInfo);
            }, 2000);
        }else{
            postPurchaseVerification(purchaseInfo.getProductId(),purchaseInfo.getPurchaseToken(), purchaseInfo.getOrderId());
        }
    }

    private void verifyPurchaseLater(PurchaseInfo purchaseInfo) {
        runOnUiThread(() ->{
            verifyPurchaseTask(purchaseInfo);
        });
    }

    private void verifyPurchaseTask(PurchaseInfo purchaseInfo) {

        postPurchaseVerification(purchaseInfo.getProductId(),purchaseInfo.getPurchaseToken(), purchaseInfo.getOrderId());
    }

    /**
     * Builds a JSON body in which every field except authoryPackage goes through
     * xReportApp.encodeBase64. The fields are the stored user pk, user name, profile picture URL
     * and purchase source, plus the SKU, token, order id and the device's ANDROID_ID. The body is
     * posted as application/json. Success grants premium and closes the screen, while failure
     * revokes premium and leaves the screen open.
     */
    public void postPurchaseVerification(String sku, String purchaseToken, String orderId) {
        AsyncHttpClient client = new AsyncHttpClient();
        // The user agent is the JVM's http.agent system property.
        client.setUserAgent(System.getProperty("http.agent"));
        StringEntity entity = null;
        JSONObject post_values = new JSONObject();
        try {
            post_values.put("purchasePk", xReportApp.encodeBase64(Prefs.getInstance(this).getString(PrefKeys.USER_PK)));
            post_values.put("purchaseUname", xReportApp.encodeBase64(Prefs.getInstance(this).getString(PrefKeys.USER_NAME)));
            post_values.put("purchasePiUrl", xReportApp.encodeBase64(Prefs.getInstance(this).getString(PrefKeys.PROFILE_PIC_URL)));
            post_values.put("purchaseSkuId", xReportApp.encodeBase64(sku));
            post_values.put("purchaseToken", xReportApp.encodeBase64(purchaseToken));
            post_values.put("purchaseOrderId", xReportApp.encodeBase64(orderId));
            post_values.put("purchaseDeviceId", xReportApp.encodeBase64(android.provider.Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID)));
            post_values.put("purchaseFrom", xReportApp.encodeBase64(Prefs.getInstance(this).getString(PrefKeys.PURCHASE_FROM)));
            post_values.put("authoryPackage", this.getPackageName());
            entity = new StringEntity(post_values.toString());


        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        client.post(this, "https://verification.purchase-check.example/verifyPurchase", entity, "application/json", new JsonHttpResponseHandler() {


            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                overlayLayout.setVisibility(View.GONE);
                // A language code of "tr" picks the xReportTR topic, and any other language picks
                // xReportEN. The failure branch makes the same choice when it unsubscribes.
                if (Locale.getDefault().getLanguage().equals("tr")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("xReportTR");
                } else {
                    FirebaseMessaging.getInstance().subscribeToTopic("xReportEN");
                }
                // These two prefs are exactly what the premium checks in the three loaders read.
                Prefs.getInstance(ProfilActivity.this).putString(PrefKeys.PURCHASED_SKU, sku);
                Prefs.getInstance(ProfilActivity.this).putBoolean(PrefKeys.IS_PREMIUM, true);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                overlayLayout.setVisibility(View.GONE);
                if (Locale.getDefault().getLanguage().equals("tr")) {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("xReportTR");
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("xReportEN");
                }
                // Any failure response from the client clears both prefs, so a user who was
                // premium before stops passing the premium check.
                Prefs.getInstance(ProfilActivity.this).putString(PrefKeys.PURCHASED_SKU, "");
                Prefs.getInstance(ProfilActivity.this).putBoolean(PrefKeys.IS_PREMIUM, false);
            }
        });
    }



    /**
     * Reads graphql.user from the profile reply. It updates the counts when edge_followed_by
     * exists and then appends image items, plus video URLs where present, without shortcodes or
     * sizes. It does not fall back to loadPostImages when nothing is found.
     */
    public void loadProfileInfo(String userName){
        progressBar.setVisibility(View.VISIBLE);
        apiClient.fetchUserProfile(userName, new ApiClient.JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                try {
                    JSONObject data = response.getJSONObject("graphql").getJSONObject("user");

                    // The presence of edge_followed_by gates all three counts. If edge_follow or
                    // the media count is missing, the JSONException is caught below and the grid
                    // is hidden.
                    if (data.has("edge_followed_by")) {
                        String followingsCount = data.getJSONObject("edge_follow").getString("count");
                        String followerCount = data.getJSONObject("edge_followed_by").getString("count");
                        String mediaCount = data.getJSONObject("edge_owner_to_timeline_media").getString("count");
                        followingsCountText.setText(followingsCount);
                        followersCountText.setText(followerCount);
                        mediaCountText.setText(mediaCount);
                        // Shows the stats row again, overriding the hide that onCreate applies for
                        // "0" and "0".
                        statsLayout.setVisibility(View.VISIBLE);
                    }

                    JSONArray itemsArray = data.getJSONObject("edge_owner_to_timeline_media").getJSONArray("edges");

                    for (int count = 0; count < itemsArray.length(); count++) {

                        JSONObject jsonObject = itemsArray.getJSONObject(count).getJSONObject("node");
                        MediaItem mediaItem = new MediaItem();

                        String post_display_url = jsonObject.getString("display_url");
                        if (jsonObject.has("video_url")) {
                            mediaItem.setVideoUrl(jsonObject.getString("video_url"));
                        }

                        mediaItem.setImageUrl(post_display_url);

                        mediaItems.add(mediaItem);

                    }
                    // The adapter is notified only when the list is non-empty, but the grid is
                    // made visible in either case.
                    if(mediaItems.size()!=0) {
                        adapter.notifyDataSetChanged();
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    Toast.makeText(ProfilActivity.this,e.getMessage()+"",Toast.LENGTH_SHORT).show();
                    recyclerView.setVisibility(View.GONE);
                }

                // Applies the same two-pref premium gate as loadTimelineMedia. Here a premium user
                // keeps the grid, and everyone else sees the lock.
                if(Prefs.getInstance(ProfilActivity.this).getBoolean(PrefKeys.IS_PREMIUM, false) && Prefs.getInstance(ProfilActivity.this).getString(PrefKeys.PURCHASED_SKU).equals(PrefKeys.PREMIUM_SKU)){
                    lockedLayout.setVisibility(View.GONE);
                }else{
                    lockedLayout.setVisibility(View.VISIBLE);
                }

                progressBar .setVisibility(View.GONE);
            }
            @Override
            public void onFailure(int statusCode,Throwable throwable, JSONObject errorResponse) {
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
