/*
 * Shows the current account's followers or followings whose has_anonymous column is 'true', read
 * from the local SQLite database. onCreateView reads the "argParam" argument to pick the table,
 * binds a FollowingAdapter to the users list, sets the title, and then loads rows before returning
 * the view. The adapter holds the same list instance, so rows that loadAnonymousUsers appends
 * become visible after notifyDataSetChanged. updateEmptyState then shows either the empty panel or
 * the row count. The close and empty buttons both cast their context to MainActivity, so the host
 * must be that activity.
 */
package app.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import java.util.Objects;

import res.ViewIds;
import res.LayoutIds;
import res.StringIds;

import app.adapter.FollowingAdapter;

import prefs.PrefKeys;
import prefs.Prefs;

public class AnonymousUsersFragment extends Fragment {
    /**
     * Shared with the adapter by reference, so it is filled in place and never replaced.
     */
    private final ArrayList users = new ArrayList<>();

    private RecyclerView recyclerView;
    private FollowingAdapter adapter;
    private ContentLoadingProgressBar progressBar;
    /**
     * Set in onCreateView before loading; true reads the followers table, false reads the
     * followings table.
     */
    private boolean showFollowers;

    private void loadAnonymousUsers(View root, Context context) {
        try {
            Cursor cursor;
            SQLiteDatabase database;
            String sql;
            // Both branches use the same database and query; only the table name differs.
            if (showFollowers) {
                database = xReportApp.database;
                sql = "SELECT * FROM followers WHERE has_anonymous='true' AND owner_id=? ";
            } else {
                database = xReportApp.database;
                sql = "SELECT * FROM followings WHERE has_anonymous='true' AND owner_id=? ";
            }
            // The account id from Prefs is bound to the single ? placeholder rather than joined
            // into the SQL text.
            cursor = database.rawQuery(sql,
                    new String[]{String.valueOf(Prefs.getInstance(context).getString(PrefKeys.accountId))});

            // Each row becomes one UserItem, with every column looked up by name.
            while (cursor.moveToNext()) {
                UserItem item = new UserItem();
                item.setUserId(cursor.getString(cursor.getColumnIndex("userid")));
                item.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                item.setHasAnonymous(cursor.getString(cursor.getColumnIndex("has_anonymous")));
                item.setFullName(cursor.getString(cursor.getColumnIndex("fullname")));
                item.setProfilePicUrl(cursor.getString(cursor.getColumnIndex("profile_pic_url")));
                users.add(item);
            }

            cursor.close();
            if (users.size() != 0) {
                adapter.notifyDataSetChanged();
            }

            // Runs only if the query succeeds; after a SQLiteException only the stack trace is
            // printed, so the progress bar and the empty panel are left as they were.
            updateEmptyState(root, context);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }


    /**
     * A host that is not a MainActivity causes a ClassCastException here.
     */
    private void onCloseClicked(View v) { ((MainActivity) requireContext()).showHomeScreen(); }

    private static void onEmptyButtonClicked(Context context, View v) { ((MainActivity) context).showHomeScreen(); }

    /**
     * The String stored under "argParam" is read back with getString in onCreateView; an exact
     * "followers" selects that table.
     */
    public static AnonymousUsersFragment newInstance(String param) {
        AnonymousUsersFragment fragment = new AnonymousUsersFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("argParam", param);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The progress bar is hidden on both paths.
     */
    private void updateEmptyState(View root, Context context) {
        // In the empty case the count label is left unchanged and the list is hidden behind the
        // empty panel, whose button returns to the home screen.
        TextView countText = root.findViewById(ViewIds.countText);
        if (users.size() == 0) {
            Button emptyBtn = root.findViewById(ViewIds.emptyButton);
            TextView emptyTitle = root.findViewById(ViewIds.emptyMessage);
            LinearLayout emptyState = root.findViewById(ViewIds.emptyLayout);
            recyclerView.setVisibility(View.GONE);
            emptyState.setVisibility(View.VISIBLE);
            emptyTitle.setText(context.getString(StringIds.noAnonymousUsers));
            emptyBtn.setOnClickListener(v -> onEmptyButtonClicked(context, v));
        } else {
            countText.setText(xReportApp.formatCount(users.size()));
        }

        progressBar.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle saved) {
        View root = inflater.inflate(LayoutIds.userListFragment, vg, false);
        Bundle bundle = this.getArguments();
        // "followers" lists anonymous followers, anything else anonymous followings
        if (bundle != null && bundle.getString("argParam") != null) {
            String userType = bundle.getString("argParam");
            // The if has already ruled out null; the match is exact and case-sensitive, so
            // "Followers" would select followings.
            this.showFollowers = Objects.requireNonNull(userType).equals("followers");
        } else {
            this.showFollowers = false;
        }

        recyclerView = root.findViewById(ViewIds.recyclerView);
        progressBar = root.findViewById(ViewIds.progressBar);
        // Built before loading so it already holds the list that loadAnonymousUsers fills.
        adapter = new FollowingAdapter(users, this.requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(this.requireContext(),
                LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // users is an instance field, so if onCreateView runs again on the same fragment the old
        // rows are still there; clearing first keeps each row from appearing twice.
        if (users.size() != 0) {
            users.clear();
        }

        TextView title = root.findViewById(ViewIds.titleText);
        String anonymous = AnonymousUsersFragment.this.getString(
                showFollowers ? StringIds.anonymousFollowersTitle : StringIds.anonymousFollowingsTitle);
        title.setText(anonymous);
        AnonymousUsersFragment anonymousUsersFragment = AnonymousUsersFragment.this;
        // Must come after recyclerView and progressBar are assigned, because updateEmptyState
        // dereferences both.
        loadAnonymousUsers(root, anonymousUsersFragment.requireContext());
        root.findViewById(ViewIds.closeButton).setOnClickListener(AnonymousUsersFragment.this::onCloseClicked);
        return root;
    }
}
