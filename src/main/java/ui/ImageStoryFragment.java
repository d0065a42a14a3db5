/*
 * Connects the inherited image story page to its host: next and previous requests go to the
 * hosting StoriesActivity.
 */
package ui;

import app.fragments.StoryMediaFragment;

import com.fenvevik.xreport.StoriesActivity;

/**
 * StoriesActivity's image page: StoryMediaFragment moving through StoriesActivity.
 */
public class ImageStoryFragment extends StoryMediaFragment {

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
