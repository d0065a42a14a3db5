package app.fragments;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import app.base.BaseStoryFragment;

import res.LayoutIds;
import res.ViewIds;

/**
 * One video page of a story sequence in HikayeActivity. Taps and the end of playback move between
 * stories through that activity.
 */
public class StoryVideoFragment extends BaseStoryFragment {

    // Views
    private View leftTapArea;
    private View rightTapArea;
    private ProgressBar progressBar;
    private ImageView thumbnail;

    /**
     * Taken from the "first_video" argument. Only this page starts playing on its own when
     * created; other pages start when they become visible through setMenuVisibility.
     */
    private boolean firstVideo;

    private VideoView videoView;
    private String videoUrl;


    @Override
    protected void onInit() {
    }

    @Override
    protected int getLayoutResId() {
        return LayoutIds.fragment_video;
    }

    @Override
    protected boolean usesToolbar() {
        return false;
    }

    @Override
    protected void initViews(View v) {
        // Initialize views
        thumbnail = v.findViewById(ViewIds.thumbnail);
        rightTapArea = v.findViewById(ViewIds.rightTapArea);
        leftTapArea = v.findViewById(ViewIds.leftTapArea);
        videoView = v.findViewById(ViewIds.videoView);
        progressBar = v.findViewById(ViewIds.loadingAnimation);

        // Get the values
        Bundle b = getArguments();
        if (b != null) {
            videoUrl = b.getString("url");
            firstVideo = b.getBoolean("first_video");
        }
    }

    /**
     * onViewCreated has already filled the view fields and read the arguments, so videoUrl and
     * firstVideo are set here.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Update the visibility for views
        thumbnail.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);

        // Initialize the video
        if (firstVideo) {
            // Start the video playing if this is the first video
            videoView.setVideoPath(videoUrl);
            videoView.setOnCompletionListener(this::onFirstVideoEnded);
            videoView.start();
        } else if (videoView != null) {
            // Stop the video if it's playing
            if (videoView.isPlaying())
                videoView.stopPlayback();
        }

        // Set the taps
        leftTapArea.setOnClickListener(this::onLeftTapped);
        rightTapArea.setOnClickListener(this::onRightTapped);
    }


    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // A visibility change restarts or stops playback. This call can arrive before the view
        // exists, while videoView is still null, which is why the first page starts itself in
        // onActivityCreated.
        super.setMenuVisibility(menuVisible);

        if (menuVisible) {
            // Set the video url if the video has been initialized
            if (videoView != null) {
                videoView.setVideoPath(videoUrl);
                videoView.setOnCompletionListener(this::onVideoEnded);
                videoView.start();
            }
        } else {
            // Stop the video when it's time to deactivate it
            if (videoView != null && videoView.isPlaying())
                videoView.stopPlayback();
        }
    }

    // ==============================
    // Click Listeners
    // ==============================

    private void onFirstVideoEnded(MediaPlayer mediaPlayer) {
        showNextStory();
    }

    /**
     * Tap handlers go through showPreviousStory/showNextStory, which move HikayeActivity's pager
     * unless a subclass hosted elsewhere overrides them.
     */
    private void onLeftTapped(View v) {
        showPreviousStory();
    }

    private void onRightTapped(View v) {
        showNextStory();
    }

    private void onVideoEnded(MediaPlayer mediaPlayer) {
        showNextStory();
    }
}
