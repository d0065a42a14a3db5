/*
 * A page gets its layout from getLayoutResId, binds views in initViews and may override the
 * boolean hooks and onStoryShown. Moving to the next or previous page is passed up to the host
 * Activity. The only fixed order is inside onCreateView: inflate, then onInit, then initViews.
 */
package app.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.fenvevik.xreport.HikayeActivity;

/**
 * One page of a story viewer. onCreateView inflates the subclass's layout and runs onInit and
 * initViews before returning, so the views are set by the time onActivityCreated runs.
 */
public abstract class BaseStoryFragment extends Fragment {

    protected abstract int getLayoutResId();

    protected abstract void initViews(View root);

    /**
     * Runs before any view is bound, so state that initViews reads belongs here.
     */
    protected void onInit() {
    }

    /**
     * Both flags default to false, and subclasses return true to opt in.
     */
    protected boolean shouldAutoAdvance() {
        return false;
    }

    protected boolean usesToolbar() {
        return false;
    }

    protected void onStoryShown() {
    }

    /** Pages hosted elsewhere than HikayeActivity override these two. */
    protected void showNextStory() {
        ((HikayeActivity) requireActivity()).showNextStory();
    }

    protected void showPreviousStory() {
        ((HikayeActivity) requireActivity()).showPreviousStory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutResId(), container, false);
        onInit();
        initViews(root);
        return root;
    }
}
