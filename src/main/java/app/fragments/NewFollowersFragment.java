/*
 * Lists rows of the lost_earned table whose type is 'newFollowers' for the current account.
 * onCreateView binds a FollowingAdapter to the newFollowers list, clears it, sets the title and
 * calls loadNewFollowers. That method reads each row into a UserItem, notifies the adapter and
 * calls updateEmptyState to show the empty panel or the count and hide the progress bar. Only the
 * user id, username and picture are filled on each item.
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

public class NewFollowersFragment extends Fragment {
    /**
     * Shared with the adapter by reference and filled in place by loadNewFollowers.
     */
    private final ArrayList newFollowers = new ArrayList<>();
    private RecyclerView recyclerView;
    private FollowingAdapter adapter;
    private ContentLoadingProgressBar progressBar;

    private void onCloseClicked(View v) { ((MainActivity) requireContext()).showHomeScreen(); }

    private static void onEmptyButtonClicked(Context context, View v) { ((MainActivity) context).showHomeScreen(); }

    /**
     * Shows the empty panel or the count, then hides the progress bar.
     */
    private void updateEmptyState(View root, Context context) {
        // The empty button returns to MainActivity's home screen through the captured context.
        TextView countText = root.findViewById(ViewIds.countText);
        if (newFollowers.size() == 0) {
            Button emptyBtn = root.findViewById(ViewIds.emptyButton);
            TextView emptyTitle = root.findViewById(ViewIds.emptyMessage);
            LinearLayout emptyState = root.findViewById(ViewIds.emptyLayout);
            recyclerView.setVisibility(View.GONE);
            emptyState.setVisibility(View.VISIBLE);
            emptyTitle.setText(context.getString(StringIds.noNewFollowers));
            emptyBtn.setOnClickListener(v -> onEmptyButtonClicked(context, v));
        } else {
            countText.setText(xReportApp.formatCount(newFollowers.size()));
        }
        progressBar.setVisibility(View.GONE);
    }

    private void loadNewFollowers(View root, Context context) {
        try {
            // The type filter is a literal in the SQL; only the account id is bound as a
            // parameter.
            Cursor cursor = xReportApp.database
                    .rawQuery("SELECT * FROM lost_earned WHERE owner_id=? AND type='newFollowers' ",
                            new String[]{String.valueOf(Prefs.getInstance(context).getString(PrefKeys.accountId))});
            while (cursor.moveToNext()) {
                UserItem item = new UserItem();
                item.setUserId(cursor.getString(cursor.getColumnIndex("userid")));
                item.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                // This table's picture column is profile_pic; full name and the anonymous flag are
                // not read, so those fields stay unset on these items.
                item.setProfilePicUrl(cursor.getString(cursor.getColumnIndex("profile_pic")));
                newFollowers.add(item);
            }

            cursor.close();
            // The adapter is notified only when at least one row was added.
            if (newFollowers.size() != 0) {
                adapter.notifyDataSetChanged();
            }

            // Reached only when the query succeeds; after a SQLiteException the progress bar is
            // not hidden and the empty panel is not shown.
            updateEmptyState(root, context);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle saved) {
        View root = inflater.inflate(LayoutIds.userListFragment, vg, false);
        recyclerView = root.findViewById(ViewIds.recyclerView);
        // Assigned before loading, because updateEmptyState calls setVisibility on it without a
        // null check.
        progressBar = root.findViewById(ViewIds.progressBar);
        adapter = new FollowingAdapter(newFollowers, this.requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(this.requireContext(),
                RecyclerView.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // Rows kept from an earlier view of this same instance are dropped here, so the reload
        // does not duplicate them.
        if (newFollowers.size() != 0) {
            newFollowers.clear();
        }

        TextView title = root.findViewById(ViewIds.titleText);
        String followers_string = NewFollowersFragment.this.getString(StringIds.newFollowersTitle);
        title.setText(followers_string);
        NewFollowersFragment followersFragment = NewFollowersFragment.this;
        // Loads synchronously while building the view, so the list is populated before
        // onCreateView returns.
        loadNewFollowers(root, followersFragment.requireContext());
        root.findViewById(ViewIds.closeButton).setOnClickListener(NewFollowersFragment.this::onCloseClicked);
        return root;
    }
}
