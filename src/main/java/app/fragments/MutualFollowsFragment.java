/*
 * Lists the users who appear in both the followings and the followers tables for the current
 * account, read from the app's SQLite database in one join and shown through FollowingAdapter.
 * onCreateView wires the list, loadMutualFollows fills users, and updateEmptyState hides the
 * loading bar and shows either the count or an empty placeholder whose button returns home.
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

/**
 * A simple {@link Fragment} subclass that lists the users who both follow and are followed by the
 * current account.
 */
public class MutualFollowsFragment extends Fragment {

    /**
     * Created with the fragment instance rather than the view, so it outlives a recreated view;
     * onCreateView empties it before loading again so rows are not doubled.
     */
    private final ArrayList<UserItem> users = new ArrayList<>();
    private ContentLoadingProgressBar loadingBar;
    private RecyclerView recyclerView;
    private FollowingAdapter adapter;

    public MutualFollowsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_mutual_follows, container, false);

        View backButton = view.findViewById(ViewIds.back_button);

        TextView titleText = view.findViewById(ViewIds.title_text);
        recyclerView = view.findViewById(ViewIds.users_list);
        loadingBar = view.findViewById(ViewIds.loading_bar);

        // The adapter is attached before loadMutualFollows runs, so the notifyDataSetChanged
        // issued after loading reaches this RecyclerView.
        adapter = new FollowingAdapter(users, requireContext());
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        if ((users.size() != 0)) {
            users.clear();
        }

        titleText.setText(getString(StringIds.mutual_follows_title));

        // The query runs synchronously inside onCreateView, before the view is returned.
        loadMutualFollows(view, requireContext());
        backButton.setOnClickListener(v -> onMainButtonClick(v));
        return view;
    }

    private void onMainButtonClick(View view) {
        ((MainActivity) requireContext()).showHomeScreen();
    }

    private void loadMutualFollows(View view, Context context) {
        try {
            // Joins on username and filters both tables by the stored USER_ID, so a row appears
            // only when that owner has the user in both lists. SELECT * returns both tables'
            // columns, and "username" holds the same value on both sides because of the join.
            Cursor cursor = xReportApp.database.rawQuery("SELECT * FROM followings INNER JOIN followers ON followings.username = followers.username WHERE followings.owner_id=" + Prefs.getInstance(context).getString(PrefKeys.USER_ID) + " " + "AND followers.owner_id=" + Prefs.getInstance(context).getString(PrefKeys.USER_ID) + " ", null);

            while (cursor.moveToNext()) {
                UserItem user = new UserItem();
                user.setUserId(cursor.getString(cursor.getColumnIndex("userid")));
                user.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                user.setHasAnonymous(cursor.getString(cursor.getColumnIndex("has_anonymous")));
                user.setFullName(cursor.getString(cursor.getColumnIndex("fullname")));
                user.setProfilePicUrl(cursor.getString(cursor.getColumnIndex("profile_pic_url")));
                users.add(user);
            }

            cursor.close();

            // With no rows, no notification is sent; updateEmptyState then swaps the list for the
            // placeholder.
            if ((users.size() != 0)) {
                adapter.notifyDataSetChanged();
            }

            updateEmptyState(view, context);
        } catch (SQLiteException e) {
            // The trace is printed and updateEmptyState is skipped for this load.
            e.printStackTrace();
        }
    }

    /**
     * With no rows, hides the list, shows the placeholder text and wires its button to the home
     * screen; otherwise writes the row count through xReportApp.formatCount. The loading bar is
     * hidden in both cases.
     */
    private void updateEmptyState(View view, Context context) {
        TextView usersCountText = view.findViewById(ViewIds.users_count);

        if ((users.size() == 0)) {
            Button followingBtn = view.findViewById(ViewIds.following_button);
            TextView placeholderText = view.findViewById(ViewIds.placeholder_text);
            LinearLayout placeholderLayout = view.findViewById(ViewIds.empty_layout);

            recyclerView.setVisibility(View.GONE);
            placeholderLayout.setVisibility(View.VISIBLE);
            placeholderText.setText(context.getString(StringIds.no_mutual_follows));

            followingBtn.setOnClickListener(v -> navigateToMain(context, v));
        } else {
            usersCountText.setText(xReportApp.formatCount(users.size()));
        }

        loadingBar.setVisibility(View.GONE);
    }

    /**
     * The context must be the MainActivity host for the cast.
     */
    private static void navigateToMain(Context context, View v) {
        ((MainActivity) context).showHomeScreen();
    }
}
