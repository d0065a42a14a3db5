/*
 * Lists the current account's followings whose username is missing from that account's followers.
 * onCreateView binds a FollowingAdapter to the followings list, clears it, sets the title and then
 * calls loadFollowingsNotFollowedBack. The query fills the list and notifies the adapter.
 * updateEmptyState runs after the try block on both success and SQLiteException, so the progress
 * bar is hidden either way. Close and empty buttons return to MainActivity's home screen.
 */
package app.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import model.UserItem;

import com.fenvevik.xreport.MainActivity;
import com.fenvevik.xreport.utilis.xReportApp;

import java.util.ArrayList;

import res.ViewIds;
import res.LayoutIds;
import res.StringIds;

import app.adapter.FollowingAdapter;

import prefs.PrefKeys;
import prefs.Prefs;

public class FollowingsNotFollowedBackFragment extends Fragment {
    /**
     * Shared with the adapter; rows are appended here and the adapter is then notified.
     */
    private final ArrayList followings = new ArrayList<>();
    private RecyclerView recyclerView;
    private FollowingAdapter adapter;
    /**
     * Must be assigned before loading, since updateEmptyState always calls setVisibility on it.
     */
    private ContentLoadingProgressBar progressBar;

    private void onCloseClicked(View v) { ((MainActivity) requireContext()).showHomeScreen(); }

    /**
     * Uses the hosting activity rather than a captured context; the host must be a MainActivity.
     */
    private void onEmptyButtonClicked(View v) { ((MainActivity) requireActivity()).showHomeScreen(); }

    /**
     * With no rows, hides the list and shows the empty panel with a home button; otherwise writes
     * the formatted count. In both cases it then hides the progress bar.
     */
    private void updateEmptyState(View root, Context context) {
        TextView countText = root.findViewById(ViewIds.countText);
        if (followings.size() == 0) {
            Button emptyBtn = root.findViewById(ViewIds.emptyButton);
            TextView emptyTitle = root.findViewById(ViewIds.emptyMessage);
            LinearLayout emptyState = root.findViewById(ViewIds.emptyLayout);
            recyclerView.setVisibility(View.GONE);
            emptyState.setVisibility(View.VISIBLE);
            emptyTitle.setText(context.getString(StringIds.noFollowingsNotFollowedBack));
            emptyBtn.setOnClickListener(v -> onEmptyButtonClicked(v));
        } else {
            countText.setText(xReportApp.formatCount(followings.size()));
        }

        progressBar.setVisibility(View.GONE);
    }

    private void loadFollowingsNotFollowedBack(View root, Context context) {
        try {
            // The same account id fills both placeholders. IS NOT NULL keeps a NULL follower
            // username from making NOT IN false for every row. Example: followings alice and
            // carol, followers carol, returns alice.
            Cursor cursor = xReportApp.database
                    .rawQuery("SELECT * FROM followings WHERE owner_id=?" +
                            " AND username NOT IN(SELECT username FROM followers WHERE owner_id=?" +
                            " AND username IS NOT NULL) ",
                            new String[]{
                                    String.valueOf(Prefs.getInstance(context).getString(PrefKeys.accountId)),
                                    String.valueOf(Prefs.getInstance(context).getString(PrefKeys.accountId))});
            while (cursor.moveToNext()) {
                UserItem model = new UserItem();
                model.setUserId(cursor.getString(cursor.getColumnIndex("userid")));
                model.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                model.setHasAnonymous(cursor.getString(cursor.getColumnIndex("has_anonymous")));
                model.setFullName(cursor.getString(cursor.getColumnIndex("fullname")));
                model.setProfilePicUrl(cursor.getString(cursor.getColumnIndex("profile_pic_url")));
                followings.add(model);
            }

            cursor.close();
            // The adapter is notified only when rows were added; an empty result leaves it
            // untouched.
            if (followings.size() != 0) {
                adapter.notifyDataSetChanged();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        // Placed outside the try, so it also runs after a SQLiteException and always hides the
        // progress bar.
        updateEmptyState(root, context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle saved) {
        View root = inflater.inflate(LayoutIds.userListFragment, vg, false);
        recyclerView = root.findViewById(ViewIds.recyclerView);
        // Assigned before the load for the same reason: updateEmptyState dereferences it
        // unconditionally.
        progressBar = root.findViewById(ViewIds.progressBar);
        adapter = new FollowingAdapter(followings, requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext(),
                LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // Clears rows kept from an earlier view of this same fragment instance, so they are not
        // duplicated.
        if (followings.size() != 0) {
            followings.clear();
        }

        TextView title = root.findViewById(ViewIds.titleText);
        String notFollowings = FollowingsNotFollowedBackFragment.this.getString(StringIds.followingsNotFollowedBackTitle);
        title.setText(notFollowings);
        FollowingsNotFollowedBackFragment followingsNotFollowedBackFragment = FollowingsNotFollowedBackFragment.this;
        // Runs after every view field is assigned; the list is filled before the view is returned.
        loadFollowingsNotFollowedBack(root, followingsNotFollowedBackFragment.requireContext());
        root.findViewById(ViewIds.closeButton).setOnClickListener(FollowingsNotFollowedBackFragment.this::onCloseClicked);
        return root;
    }
}
