/*
 * Lists followers of the current account whose username does not appear among that account's
 * followings. onCreateView binds a FollowingAdapter to the followers list, clears it, sets the
 * title, runs the query and registers the close button. loadFollowersNotFollowedBack fills the
 * list and then calls updateEmptyState, which shows the empty panel or the count. This screen
 * looks up no progress bar, and the empty state is also applied when the query throws a
 * SQLiteException.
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

public class FollowersNotFollowedBackFragment extends Fragment {
    /**
     * Shared with the adapter, which renders whatever this list holds when notified.
     */
    private final ArrayList followers = new ArrayList<>();
    private RecyclerView recyclerView;
    private FollowingAdapter adapter;

    /**
     * The host must be a MainActivity for this cast to succeed.
     */
    private void onCloseClicked(View v) { ((MainActivity) requireContext()).showHomeScreen(); }

    private static void onEmptyButtonClicked(Context context, View v) { ((MainActivity) context).showHomeScreen(); }

    /**
     * This screen holds no progress bar, so only the empty panel or the count is updated.
     */
    private void updateEmptyState(View root, Context context) {
        // The count label is set only when rows exist; in the empty case it keeps its layout text.
        TextView countText = root.findViewById(ViewIds.countText);
        if (followers.size() == 0) {
            Button emptyBtn = root.findViewById(ViewIds.emptyButton);
            TextView emptyTitle = root.findViewById(ViewIds.emptyMessage);
            LinearLayout emptyState = root.findViewById(ViewIds.emptyLayout);
            recyclerView.setVisibility(View.GONE);
            emptyState.setVisibility(View.VISIBLE);
            emptyTitle.setText(context.getString(StringIds.noFollowersNotFollowedBack));
            emptyBtn.setOnClickListener(v -> onEmptyButtonClicked(context, v));
        } else {
            countText.setText(xReportApp.formatCount(followers.size()));
        }
    }

    private void loadFollowersNotFollowedBack(View root, Context context) {
        try {
            // Both placeholders get the same account id, so the subquery looks only at this
            // account's followings. IS NOT NULL matters because NOT IN against a list containing
            // NULL matches no row. Example: followers alice and bob, followings bob, returns only
            // alice.
            Cursor cursor = xReportApp.database
                    .rawQuery("SELECT * FROM followers WHERE owner_id=?" +
                            " AND username NOT IN(SELECT username FROM followings WHERE owner_id=?" +
                            " AND username IS NOT NULL) ",
                            new String[]{
                                    String.valueOf(Prefs.getInstance(context).getString(PrefKeys.accountId)),
                                    String.valueOf(Prefs.getInstance(context).getString(PrefKeys.accountId))});
            while (cursor.moveToNext()) {
                UserItem item = new UserItem();
                item.setUserId(cursor.getString(cursor.getColumnIndex("userid")));
                item.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                item.setHasAnonymous(cursor.getString(cursor.getColumnIndex("has_anonymous")));
                item.setFullName(cursor.getString(cursor.getColumnIndex("fullname")));
                item.setProfilePicUrl(cursor.getString(cursor.getColumnIndex("profile_pic_url")));
                followers.add(item);
            }

            cursor.close();
            // The adapter is notified only when at least one row was added.
            if (followers.size() != 0) {
                adapter.notifyDataSetChanged();
            }

            updateEmptyState(root, context);
        } catch (SQLiteException e) {
            // On a SQLiteException the empty panel or the count is still shown, based on whatever
            // rows were added before the failure.
            updateEmptyState(root, context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle saved) {
        View root = inflater.inflate(LayoutIds.userListFragment, vg, false);
        recyclerView = root.findViewById(ViewIds.recyclerView);
        // The adapter is created before loading, so it holds the list reference that the query
        // fills.
        adapter = new FollowingAdapter(followers, requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext(),
                LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // The list is a field that persists across view recreation, so stale rows are cleared
        // before the new load.
        if (followers.size() != 0) {
            followers.clear();
        }

        TextView title = root.findViewById(ViewIds.titleText);
        String notFollowers = this.getString(StringIds.followersNotFollowedBackTitle);
        title.setText(notFollowers);
        // Runs after recyclerView and adapter are set, since the load and updateEmptyState use
        // both.
        loadFollowersNotFollowedBack(root, requireContext());
        root.findViewById(ViewIds.closeButton).setOnClickListener(v -> onCloseClicked(v));
        return root;
    }
}
