/*
 * Lets the user pick one of three subscription periods and starts verification for the matching
 * plan through MainActivity. The choice is held in the period field as "three", "mouth" or "week".
 * Tapping a period card starts verification at once and repaints all three cards so only the
 * tapped one has the selected background, while the continue button starts verification again for
 * whichever period is stored. Card labels can be replaced by custom names from preferences, and
 * two seconds after the view is created the scroll view jumps to its bottom.
 */
package app.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.fenvevik.xreport.MainActivity;
import com.fenvevik.xreport.utilis.xReportApp;

import res.DrawableIds;
import res.LayoutIds;
import res.ViewIds;

import prefs.PrefKeys;
import prefs.Prefs;

public class PeriodFragment extends Fragment {

    /**
     * Defaults to the three-month plan, so pressing continue without tapping a card starts
     * PLAN_THREE_MONTHS; the month value is spelled "mouth" here and in applyPeriod, and the two
     * spellings must stay identical.
     */
    String period = "three";

    public PeriodFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_period, container, false);

        // A Handler built with no Looper binds to the calling thread's looper, which here is the
        // main thread.
        Handler delay = new Handler();
        NestedScrollView scrollView = view.findViewById(ViewIds.period_scroll);
        // After 2000 ms, scrollLater queues the actual scroll on the scroll view itself.
        delay.postDelayed(() -> scrollLater(scrollView), 2000);

        final LinearLayout threeMonthsLayout = view.findViewById(ViewIds.three_months_layout);
        final LinearLayout monthLayout = view.findViewById(ViewIds.month_layout);
        final LinearLayout weekLayout = view.findViewById(ViewIds.week_layout);
        ViewTreeObserver vto = threeMonthsLayout.getViewTreeObserver();

        // Adding a listener to an observer that is no longer alive throws IllegalStateException,
        // hence the check; the listener only removes itself on the first layout pass.
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Only the first layout pass is of interest.
                    threeMonthsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        // Each handler receives all three cards so it can mark one selected and reset the other
        // two.
        threeMonthsLayout.setOnClickListener(v -> selectThreeMonths(threeMonthsLayout, monthLayout, weekLayout, v));

        monthLayout.setOnClickListener(v -> selectMonth(threeMonthsLayout, monthLayout, weekLayout, v));

        weekLayout.setOnClickListener(v -> selectWeek(threeMonthsLayout, monthLayout, weekLayout, v));

        view.findViewById(ViewIds.period_continue).setOnClickListener(this::applyPeriod);

        view.findViewById(ViewIds.period_menu_button).setOnClickListener(this::openMenu);

        final TextView threeMonthsName = view.findViewById(ViewIds.three_months_name);
        final TextView mouthName = view.findViewById(ViewIds.month_name);
        final TextView weekName = view.findViewById(ViewIds.week_name);

        // isEmpty is called on these values, so Prefs.getString must return a non-null string for
        // these keys; an empty value keeps the label set in the layout.
        final String threeMonthsCustomName = Prefs.getInstance(requireContext()).getString(PrefKeys.THREE_MONTHS_NAME);
        final String mouthCustomName = Prefs.getInstance(requireContext()).getString(PrefKeys.MONTH_NAME);
        final String weekCustomName = Prefs.getInstance(requireContext()).getString(PrefKeys.WEEK_NAME);

        if (!threeMonthsCustomName.isEmpty()) threeMonthsName.setText(threeMonthsCustomName);

        if (!mouthCustomName.isEmpty()) mouthName.setText(mouthCustomName);

        if (!weekCustomName.isEmpty()) weekName.setText(weekCustomName);

        view.findViewById(ViewIds.period_info).setOnClickListener(this::showDialog);

        return view;

    }

    /**
     * fullScroll with FOCUS_DOWN moves to the bottom edge of the content.
     */
    private static void scrollToOffset(NestedScrollView scrollView) {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Posting to the view defers the scroll until the view's message queue runs it, after any
     * pending layout.
     */
    private static void scrollLater(NestedScrollView scrollView) {
        scrollView.post(() -> scrollToOffset(scrollView));
    }

    /**
     * Stores "three", starts verification for the three-month plan immediately, then gives this
     * card the selected background and the other two the plain one.
     */
    private void selectThreeMonths(LinearLayout threeMonthsLayout, LinearLayout monthLayout,
                                   LinearLayout weekLayout, View view) {
        period = "three";

        ((MainActivity) requireActivity()).startVerification(PrefKeys.PLAN_THREE_MONTHS);

        threeMonthsLayout.setBackground(ResourcesCompat.getDrawable(getResources(),
                DrawableIds.period_selected_background, null));
        monthLayout.setBackground(ResourcesCompat.getDrawable(getResources(), DrawableIds.period_background,
                null));
        weekLayout.setBackground(ResourcesCompat.getDrawable(getResources(), DrawableIds.period_background,
                null));
    }

    /**
     * Same pattern for the month plan, storing "mouth" so applyPeriod's case matches.
     */
    private void selectMonth(LinearLayout threeMonthsLayout, LinearLayout monthLayout,
                                   LinearLayout weekLayout, View view) {
        period = "mouth";

        ((MainActivity) requireActivity()).startVerification(PrefKeys.PLAN_MONTH);

        threeMonthsLayout.setBackground(ResourcesCompat.getDrawable(getResources(),DrawableIds.period_background,
                null));
        monthLayout.setBackground(ResourcesCompat.getDrawable(getResources(),
                DrawableIds.period_selected_background, null));
        weekLayout.setBackground(ResourcesCompat.getDrawable(getResources(),DrawableIds.period_background,
                null));
    }

    /**
     * Same pattern for the week plan, storing "week".
     */
    private void selectWeek(LinearLayout threeMonthsLayout, LinearLayout monthLayout,
                                   LinearLayout weekLayout, View view) {
        period = "week";

        ((MainActivity) requireActivity()).startVerification(PrefKeys.PLAN_WEEK);

        threeMonthsLayout.setBackground(ResourcesCompat.getDrawable(getResources(),DrawableIds.period_background,
                null));
        monthLayout.setBackground(ResourcesCompat.getDrawable(getResources(),DrawableIds.period_background,
                null));
        weekLayout.setBackground(ResourcesCompat.getDrawable(getResources(),
                DrawableIds.period_selected_background, null));
    }

    /**
     * Re-issues verification for the stored period; a value matching no case does nothing.
     */
    private void applyPeriod(View view) {
        switch (period) {
            case "three" -> ((MainActivity) requireActivity()).startVerification(PrefKeys.PLAN_THREE_MONTHS);
            case "week" -> ((MainActivity) requireActivity()).startVerification(PrefKeys.PLAN_WEEK);
            case "mouth" -> ((MainActivity) requireActivity()).startVerification(PrefKeys.PLAN_MONTH);
        }

    }

    private void openMenu(View view) {
        ((MainActivity) requireActivity()).showHomeScreen();

    }

    /**
     * Opens a web dialog over the activity using the URL constant PrefKeys.WEB_DIALOG_URL.
     */
    private void showDialog(View view) {
        xReportApp.showWebDialog(requireActivity(), PrefKeys.WEB_DIALOG_URL);
    }
}
