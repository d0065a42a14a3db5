/*
 * Shows the stored list of followers marked as lost for the current owner account. onCreateView
 * inflates the layout and binds a vertical RecyclerView to a FollowingAdapter that shares the
 * followers list. It then calls loadLostFollowers, which reads rows of type lostFollower from the
 * local lost_earned table into that same list. showEmptyState then either swaps the list for an
 * empty-state panel or writes the formatted count, and hides the progress bar in both cases. The
 * menu button and the empty-state button both return to the home screen through MainActivity.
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

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import app.adapter.FollowingAdapter;

import prefs.PrefKeys;
import prefs.Prefs;

public class LostFollowersFragment extends Fragment {

    private RecyclerView resultsList;
    private FollowingAdapter adapter;
    /**
     * Raw list passed by reference to the adapter, so rows added here appear once
     * notifyDataSetChanged runs; it is final and lives as long as the fragment, not the view.
     */
    private final ArrayList followers = new ArrayList();
    private ContentLoadingProgressBar progressBar;

    public LostFollowersFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_lost_followers, container, false);

        resultsList = view.findViewById(ViewIds.lost_followers_list);
        progressBar = view.findViewById(ViewIds.lost_followers_progress);

        adapter = new FollowingAdapter(followers, requireContext());
        resultsList.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false));
        resultsList.setHasFixedSize(true);
        resultsList.setAdapter(adapter);

        // The list survives a rebuilt view, so clearing it before loading keeps rows from an
        // earlier onCreateView from being shown twice.
        if (followers.size() != 0){
            followers.clear();
        }

        final TextView title = view.findViewById(ViewIds.lost_followers_title);
        title.setText(getString(StringIds.lost_followers_title));

        // The query runs synchronously on the calling thread, and the progress bar is only hidden
        // when it completes.
        loadLostFollowers(view, requireContext());

        view.findViewById(ViewIds.lost_followers_menu_button).setOnClickListener(this::onMenuClick);

        return view;

    }

    /**
     * The cast requires the host context to be a MainActivity; any other host throws
     * ClassCastException.
     */
    private void onMenuClick(View view) {
        ((MainActivity) requireContext()).showHomeScreen();
    }

    private void loadLostFollowers(View view, Context ctx) {
        // The owner id comes from preferences and filters rows to that owner and to type
        // lostFollower; try-with-resources closes the cursor on every exit path.
        try (Cursor followersRequest = xReportApp.database.rawQuery("SELECT * FROM lost_earned WHERE owner_id=? AND type='lostFollower' ", new String[]{String.valueOf(Prefs.getInstance(ctx).getString(PrefKeys.OWNER_ID))})) {

            while (followersRequest.moveToNext()){

                UserItem item = new UserItem();

                // getColumnIndex is looked up by name on each row, so these names must match the
                // columns of lost_earned.
                final String userID = followersRequest.getString(followersRequest.getColumnIndex("userid"));
                final String userName = followersRequest.getString(followersRequest.getColumnIndex("username"));
                final String profilePicture = followersRequest.getString(followersRequest.getColumnIndex("profile_pic"));

                item.setUserId(userID);
                item.setUsername(userName);
                item.setProfilePicUrl(profilePicture);

                followers.add(item);
            }
            followersRequest.close();

            // The adapter is notified only when rows were added; an empty result leaves it
            // untouched and showEmptyState handles the view.
            if (followers.size() != 0) {
                adapter.notifyDataSetChanged();
            }

            showEmptyState(view, ctx);

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * With zero rows it hides the list, shows the empty panel with its message and a button back
     * to home; otherwise it writes xReportApp.formatCount of the size, e.g. 12 rows gives
     * formatCount(12).
     */
    private void showEmptyState(View view, Context ctx) {
        TextView statusText = view.findViewById(ViewIds.lost_followers_count);
        if (followers.size() == 0) {
            Button button = view.findViewById(ViewIds.lost_followers_empty_button);
            TextView emptyText = view.findViewById(ViewIds.lost_followers_empty_text);
            LinearLayout layout = view.findViewById(ViewIds.lost_followers_empty_layout);

            resultsList.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
            emptyText.setText(ctx.getString(StringIds.no_lost_followers));

            button.setOnClickListener(this::onEmptyActionClick);

        } else {
            statusText.setText(xReportApp.formatCount(followers.size()));
        }
        progressBar.setVisibility(View.GONE);
    }

    private void onEmptyActionClick(View view) {
        ((MainActivity) requireActivity()).showHomeScreen();
    }

}
