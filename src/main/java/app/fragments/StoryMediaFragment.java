/*
 * Displays one story image, loaded from the "url" argument. initViews caches the views and the
 * URL, and it must run before onActivityCreated, which dereferences those fields.
 * onActivityCreated hides the video view, loads an http or https URL as a bitmap with Glide, and
 * wires the two tap areas to showPreviousStory and showNextStory. The anonymous Target drives
 * visibility: onLoadStarted hides the image and shows the spinner; success shows the bitmap and
 * hides the spinner. On failure the spinner is hidden and a toast is shown. shouldAutoAdvance
 * returns false, so stories here change only by tapping.
 */
package app.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import app.base.BaseStoryFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import res.ViewIds;
import res.LayoutIds;
import res.StringIds;

public class StoryMediaFragment extends BaseStoryFragment {
    /**
     * Tap regions that move to the previous and next story.
     */
    private View previousArea;
    private View nextArea;
    private VideoView videoView;
    private ImageView imageView;
    private String url;
    private ProgressBar progressBar;

    @Override
    protected void initViews(View root) {
        this.imageView = root.findViewById(ViewIds.storyImage);
        this.previousArea = root.findViewById(ViewIds.previousArea);
        this.nextArea = root.findViewById(ViewIds.nextArea);
        this.videoView = root.findViewById(ViewIds.storyVideo);
        this.progressBar = root.findViewById(ViewIds.storyProgress);
        // Without arguments url stays null, so a "url" argument must be supplied before
        // onActivityCreated calls startsWith on it.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            this.url = bundle.getString("url");
        }
    }


    private void onPreviousClicked(View v) { showPreviousStory(); }

    private void onNextClicked(View v) { showNextStory(); }

    @Override
    protected int getLayoutResId() { return LayoutIds.storyMediaFragment; }

    @Override
    protected boolean shouldAutoAdvance() { return false; }

    @Override
    protected void onStoryShown() { }

    @Override
    public void onActivityCreated(Bundle saved) {
        super.onActivityCreated(saved);
        // Only the image path is used here; the video view is always hidden.
        this.videoView.setVisibility(View.GONE);
        this.imageView.setVisibility(View.VISIBLE);
        // Only http and https URLs are loaded; any other value starts no request and leaves the
        // image view empty.
        if (this.url.startsWith("https://") || this.url.startsWith("http://")) {
            Glide.with(this.requireContext()).asBitmap().load(this.url).into(new Target<Bitmap>() {
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    this.showBitmap(resource, transition);
                }

                public void onLoadCleared(Drawable placeholder) {
                }

                // The image stays INVISIBLE, as onLoadStarted left it, and a long toast reports
                // the failure.
                public void onLoadFailed(Drawable errorDrawable) {
                    StoryMediaFragment.getProgressBar(StoryMediaFragment.this).setVisibility(View.GONE);
                    Toast.makeText(StoryMediaFragment.this.requireContext(),
                            StoryMediaFragment.this.getString(StringIds.storyLoadFailed),
                            Toast.LENGTH_LONG).show();
                }

                public void onLoadStarted(Drawable placeholder) {
                    // INVISIBLE keeps the image's space in the layout while loading, unlike GONE.
                    StoryMediaFragment.getImageView(StoryMediaFragment.this).setVisibility(View.INVISIBLE);
                    StoryMediaFragment.getProgressBar(StoryMediaFragment.this).setVisibility(View.VISIBLE);
                }

                // SIZE_ORIGINAL makes Glide decode at the source size instead of scaling to the
                // view.
                public void getSize(SizeReadyCallback cb) {
                    cb.onSizeReady(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                }

                public void removeCallback(SizeReadyCallback cb) {
                }

                // The request is not stored and getRequest returns null, so Glide finds no earlier
                // request on this target to reuse or clear.
                public void setRequest(Request request) {
                }

                public Request getRequest() {
                    return null;
                }

                // Lifecycle callbacks are ignored, so the target neither pauses nor releases
                // anything on its own.
                public void onStart() {
                }

                public void onStop() {
                }

                public void onDestroy() {
                }

                // The bitmap is set before the image is revealed, so the image view never shows
                // empty content; the transition is ignored.
                public void showBitmap(Bitmap bitmap, Transition<? super Bitmap> transition) {
                    StoryMediaFragment.getImageView(StoryMediaFragment.this).setImageBitmap(bitmap);
                    StoryMediaFragment.getProgressBar(StoryMediaFragment.this).setVisibility(View.GONE);
                    StoryMediaFragment.getImageView(StoryMediaFragment.this).setVisibility(View.VISIBLE);
                }
            });
        }

        // Tap handlers are set whether or not the load started.
        this.previousArea.setOnClickListener(StoryMediaFragment.this::onPreviousClicked);
        this.nextArea.setOnClickListener(StoryMediaFragment.this::onNextClicked);
    }

    /**
     * Static accessors that the anonymous Target uses to reach the fragment's views.
     */
    static ImageView getImageView(StoryMediaFragment fragment) { return fragment.imageView; }

    static ProgressBar getProgressBar(StoryMediaFragment fragment) { return fragment.progressBar; }
}
