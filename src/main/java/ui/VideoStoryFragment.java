/*
 * Connects the inherited video story page to its host: next and previous requests go to the
 * hosting StoriesActivity.
 */
package ui;

import app.fragments.StoryVideoFragment;

import com.fenvevik.xreport.StoriesActivity;

/**
 * StoriesActivity's video page: StoryVideoFragment moving through StoriesActivity.
 */
public class VideoStoryFragment extends StoryVideoFragment {

    /**
     * The cast throws ClassCastException under any other activity, and requireActivity throws if
     * the fragment is detached.
     */
    @Override
    protected void showNextStory() {
        ((StoriesActivity) requireActivity()).goToNextStory();
    }

    @Override
    protected void showPreviousStory() {
        ((StoriesActivity) requireActivity()).goToPreviousStory();
    }
}
