/*
 * Shows one user's stories full screen. onCreate reads the user and story details from the
 * launching Intent, shows the username and avatar, and loadStories fetches the reel through
 * ApiClient. Each item becomes a StoryModel. buildStoryFragments turns each model into a video or
 * image fragment in the fragments list, which was handed to the pager adapter in onCreate, and the
 * adapter is then notified. On an empty reel, a parse error or a failed request the activity shows
 * a toast and closes.
 */
package com.fenvevik.xreport;

import app.fragments.StoryMediaFragment;
import app.fragments.StoryVideoFragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.adapter.FragmentListPagerAdapter;

import com.fenvevik.xreport.utilis.CircleImageView;
import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import model.StoryModel;

public class HikayeActivity extends AppCompatActivity {

    private ViewPager storyPager;
    /**
     * Given to the pager adapter in onCreate while still empty; it is filled only after the
     * stories load.
     */
    private List fragments;
    private FragmentListPagerAdapter storyAdapter;
    private ProgressBar progressBar;
    /**
     * Holds StoryModel objects; index i here matches pager page i, which the wrap-around
     * navigation relies on.
     */
    private ArrayList storyItems;
    private ApiClient apiClient;
    FirebaseAnalytics analytics;
    String userId, fullName, username, profileUrl, storyId;

    /**
     * Expects the path reels, then the story id, then items. Any missing key or wrong type throws
     * JSONException, which hides the spinner and closes the screen through the catch block.
     */
    private void loadStories(final String storyId) {
        progressBar.setVisibility(View.VISIBLE);
        apiClient.fetchStory(storyId, new ApiClient.JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                try {
                    JSONObject reel = response.getJSONObject("reels").getJSONObject(storyId);
                    JSONArray items = reel.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        StoryModel storymodel = new StoryModel();
                        JSONObject item = items.getJSONObject(i);
                        // Every item, video or not, takes the URL of the first entry in
                        // image_versions2.candidates; a missing entry aborts the whole load.
                        storymodel.setImageUrl(item.getJSONObject("image_versions2").getJSONArray("candidates").getJSONObject(0).getString("url"));

                        // "2" marks a video story, "1" an image story
                        String type = "1";
                        if (item.has("video_versions")) {
                            // Only the first video version is used.
                            storymodel.setVideoUrl(item.getJSONArray("video_versions").getJSONObject(0).getString("url"));
                            type = "2";
                        }
                        storymodel.setType(type);
                        storyItems.add(storymodel);
                    }
                    // An empty items array still parses without error, so this check is what
                    // closes the screen for a reel with no stories.
                    if (storyItems.size() != 0) {
                        buildStoryFragments();
                        storyAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(HikayeActivity.this, getString(R.string.story_empty), Toast.LENGTH_LONG).show();
                        finish();
                    }
                    progressBar.setVisibility(View.GONE);
                } catch (JSONException e) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(HikayeActivity.this, getString(R.string.could_not_load_error) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error, JSONObject response) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(HikayeActivity.this, getString(R.string.could_not_load_error) + ": " + "OnFailure", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    /**
     * Appends to fragments without clearing it, so it is meant to run once per load. Video items
     * get their video URL and image items their image URL under the same "url" key.
     */
    private void buildStoryFragments() {
        for (int i = 0; i < storyItems.size(); i++) {
            if (((StoryModel) storyItems.get(i)).getType().equals("2")) {
                Fragment fragment = new StoryVideoFragment();
                fragments.add(fragment);
                Bundle bundle = new Bundle();
                bundle.putString("url", ((StoryModel) storyItems.get(i)).getVideoUrl());
                // true only when the very first story is a video; any other video gets false.
                bundle.putBoolean("first_video", i == 0);
                fragment.setArguments(bundle);
            } else {
                Fragment mediafragment = new StoryMediaFragment();
                fragments.add(mediafragment);
                Bundle bundle2 = new Bundle();
                bundle2.putString("url", ((StoryModel) storyItems.get(i)).getImageUrl());
                mediafragment.setArguments(bundle2);
            }
        }
    }

    private void onCloseClick(View view) {
        finish();
    }

    public void showNextStory() {
        int nextStoryIndex;
        // Wraps from the last page to the first. With 3 stories on page 2, the next page is 0;
        // otherwise it is the current page plus one.
        if (storyPager.getCurrentItem() == storyItems.size() - 1) {
            nextStoryIndex = 0;
        } else {
            nextStoryIndex = storyPager.getCurrentItem() + 1;
        }
        storyPager.setCurrentItem(nextStoryIndex);
    }

    public void showPreviousStory() {
        int previousStoryIndex;
        // Wraps from the first page to the last. With 3 stories on page 0, the previous page is 2.
        if (storyPager.getCurrentItem() == 0) {
            previousStoryIndex = storyItems.size() - 1;
        } else {
            previousStoryIndex = storyPager.getCurrentItem() - 1;
        }
        storyPager.setCurrentItem(previousStoryIndex);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes before
        // super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hikaye);

        fragments = new ArrayList();
        apiClient = ApiClient.getInstance(this);
        analytics = FirebaseAnalytics.getInstance(this);
        storyItems = new ArrayList();

        storyPager = findViewById(R.id.storyPager);
        progressBar = findViewById(R.id.storyProgress);
        TextView usernameText = findViewById(R.id.storyUsername);
        ImageView closeButton = findViewById(R.id.storyClose);
        CircleImageView profileImage = findViewById(R.id.storyProfile);
        TabLayout tabLayout = findViewById(R.id.storyTabLayout);

        storyAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);
        storyPager.setAdapter(storyAdapter);
        // true lets the tab indicators rebuild when the adapter changes, so they update once the
        // fragments are added after loading.
        tabLayout.setupWithViewPager(storyPager, true);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Runs after setContentView and hides the status bar while stories play.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (getIntent() != null) {
            userId = getIntent().getStringExtra("contentUserId");
            fullName = getIntent().getStringExtra("contentFullname");
            username = getIntent().getStringExtra("contentUsername");
            profileUrl = getIntent().getStringExtra("contentProfile");
            storyId = getIntent().getStringExtra("contentId");

            usernameText.setText(username);
            closeButton.setOnClickListener(this::onCloseClick);
            // The avatar is loaded only for http or https URLs; any other value leaves the image
            // view as the layout defines it.
            if (profileUrl.startsWith("https://") || profileUrl.startsWith("http://")) {
                Glide.with(this).load(profileUrl).into(profileImage);
            }
            loadStories(storyId);
        } else {
            Toast.makeText(this, getString(R.string.story_empty), Toast.LENGTH_LONG).show();
            finish();
        }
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

}
