/*
 * Shows one user's stories as full-screen, swipeable pages. onCreate connects a ViewPager to a
 * FragmentListPagerAdapter that shares the fragments list, reads the user fields from the Intent
 * extras, shows the username and avatar, and calls loadStories with contentId. loadStories fetches
 * the reels through ApiClient and adds one StoryModel per item to stories. createFragments then
 * builds one fragment per story in the same order, so stories, fragments and pager pages share
 * indexes. A parse error, a failed request or an empty result shows a toast and finishes the
 * activity.
 */
package com.fenvevik.xreport;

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

import com.fenvevik.xreport.utilis.CircleImageView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.FragmentListPagerAdapter;

import api.ApiClient;

import cz.msebera.android.httpclient.Header;

import ui.ImageStoryFragment;
import ui.VideoStoryFragment;

import model.StoryModel;

public class StoriesActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private FragmentListPagerAdapter adapter;
    /**
     * Shared with the adapter; createFragments appends to this list in place, so
     * adapter.notifyDataSetChanged must follow before the new pages appear.
     */
    private List<Fragment> fragments;
    /**
     * One entry per pager page; its size is the page count that goToNextStory and
     * goToPreviousStory wrap around.
     */
    private ArrayList<StoryModel> stories;
    private ApiClient requestClient;
    private ProgressBar progressBar;
    FirebaseAnalytics analytics;
    /**
     * Set from the Intent extras in onCreate; contentId picks whose stories loadStories fetches.
     */
    String contentId, contentUserId,contentFullname,contentUsername,contentProfile;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        // A window feature has to be requested before setContentView adds content, or the
        // framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stories);
        fragments = new ArrayList<>();
        requestClient = ApiClient.getInstance(this);
        analytics = FirebaseAnalytics.getInstance(this);
        stories = new ArrayList<>();
        viewPager = findViewById(R.id.trayViewPager);
        progressBar = findViewById(R.id.trayProgress);
        TextView username = findViewById(R.id.trayUsername);
        ImageView imgClose = findViewById(R.id.trayImgClose);
        CircleImageView profilePic = findViewById(R.id.trayProfilePic);
        adapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = findViewById(R.id.trayTabLayout);
        // With autoRefresh set to true, the tabs rebuild when the adapter is notified after
        // loading, because the fragment list is still empty at this point.
        tabLayout.setupWithViewPager(viewPager, true);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (getIntent() != null) {
            contentUserId = getIntent().getStringExtra("contentUserId");
            contentFullname = getIntent().getStringExtra("contentFullname");
            contentUsername = getIntent().getStringExtra("contentUsername");
            contentProfile = getIntent().getStringExtra("contentProfile");
            contentId = getIntent().getStringExtra("contentId");
            username.setText(contentUsername);


            //fotograf
            imgClose.setOnClickListener(this::onCloseClick);
            String profile = contentProfile;
            // Only http or https addresses are handed to Picasso; any other value leaves the
            // avatar as it is in the layout.
            boolean isWebUrl = profile.startsWith("https://") || profile.startsWith("http://");
            if (isWebUrl) {
                Picasso.get().load(profile).into(profilePic);
            }


            loadStories(contentId);
        } else {
            Toast.makeText(StoriesActivity.this, getString(R.string.storieanalyze_ndt), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void loadStories(String user_id) {
        // The spinner stays visible until a success or failure callback hides it.
        progressBar.setVisibility(View.VISIBLE);
        requestClient.fetchReels(user_id, new ApiClient.JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                try {
                    // Only the first reels_media entry is read; a missing key or an empty array
                    // throws JSONException, which the catch below turns into a toast and finish.
                    JSONArray data = response.getJSONObject("data").getJSONArray("reels_media").getJSONObject(0).getJSONArray("items");
                    for (int i = 0; i < data.length(); i++) {
                        StoryModel story = new StoryModel();
                        String type = data.getJSONObject(i).getString("__typename");
                        JSONObject object = data.getJSONObject(i);

                        // Video items take the first video_resources src and video_duration and
                        // get type "2"; every other typename is treated as an image that uses
                        // display_url, with type "1".
                        if (type.equals("GraphStoryVideo")) {
                            String videoUrl = object.getJSONArray("video_resources").getJSONObject(0).getString("src");
                            int videoDuration = data.getJSONObject(i).getInt("video_duration");
                            story.setVideoUrl(videoUrl);
                            story.setType("2");
                            story.setVideoDuration(videoDuration);
                        } else {
                            story.setImageUrl(data.getJSONObject(i).getString("display_url"));
                            story.setType("1");
                        }
                        stories.add(story);
                    }
                    // An items array with no entries leaves stories empty, so the activity closes
                    // instead of showing an empty pager.
                    if(stories.size() == 0)
                    {
                        Toast.makeText(StoriesActivity.this,getString(R.string.storieanalyze_ndt),Toast.LENGTH_LONG).show();
                        finish();
                    }else {
                        // Fragments are appended first and the adapter is notified afterwards, so
                        // the pager and tabs read the complete list.
                        createFragments();
                        adapter.notifyDataSetChanged();
                    }

                    progressBar.setVisibility(View.GONE);
                } catch (JSONException e) {
                    progressBar.setVisibility(View.GONE);
                    // The exception text is appended to the error message, for example "…: No
                    // value for data".
                    Toast.makeText(StoriesActivity.this, getString(R.string.storie_load_error)+": "+e.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject response) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(StoriesActivity.this, getString(R.string.storie_load_error)+ ": OnFailure", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    private void createFragments() {
        for (int i = 0; i < stories.size(); i++) {
            // Type "2" stories become video pages and all others become image pages; both receive
            // their address under the "url" argument key.
            if (stories.get(i).getType().equals("2")) {
                Fragment fragment = new VideoStoryFragment();
                fragments.add(fragment);
                Bundle b = new Bundle();
                b.putString("url", stories.get(i).getVideoUrl());
                // Only the video at index 0 is the first video.
                b.putBoolean("first_video", i == 0);
                fragment.setArguments(b);
            } else {
                Fragment fragment = new ImageStoryFragment();
                fragments.add(fragment);
                Bundle b = new Bundle();
                b.putString("url", stories.get(i).getImageUrl());
                fragment.setArguments(b);
            }
        }
    }


    private void onCloseClick(View view) {
        this.finish();
    }

    /**
     * Wraps from the last page to the first; with 3 stories, page 2 goes to 0 and page 1 goes to
     * 2.
     */
    public void goToNextStory() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() == stories.size() - 1 ? 0 : viewPager.getCurrentItem() + 1);
    }

    public void goToPreviousStory() {
        // Wraps from the first page to the last; with 3 stories, page 0 gives (3) - 1 = 2, and
        // page 2 gives 1.
        viewPager.setCurrentItem((viewPager.getCurrentItem() != 0 ? viewPager.getCurrentItem() : stories.size()) - 1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
