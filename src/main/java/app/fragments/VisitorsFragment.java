/*
 * Lists visitors of the current account from the visitors table, ordered by visit count.
 * onCreateView binds a ViewersAdapter to the visitors list, sets the title and calls loadVisitors.
 * That method clears the list, reads the rows newest id first, sorts them with
 * VisitCountComparator and then calls updateEmptyState. There is no try/catch here, so a
 * SQLiteException from the query propagates out of onCreateView.
 */
package app.fragments;

import android.content.Context;
import android.database.Cursor;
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

import app.adapter.ViewersAdapter;

import prefs.PrefKeys;
import prefs.Prefs;
import utils.VisitCountComparator;

public class VisitorsFragment extends Fragment {
    /**
     * Shared with the ViewersAdapter, which reads this list in its sorted order.
     */
    private final ArrayList visitors = new ArrayList<>();
    private RecyclerView recyclerView;
    private ViewersAdapter adapter;
    private ContentLoadingProgressBar progressBar;

    private void onCloseClicked(View v) { ((MainActivity) requireContext()).showHomeScreen(); }

    private static void onEmptyButtonClicked(Context context, View v) { ((MainActivity) context).showHomeScreen(); }

    /**
     * When nothing was loaded, the list is hidden and the empty panel shown; otherwise only the
     * count label is set. The progress bar is hidden on both paths.
     */
    private void updateEmptyState(View root, Context context) {
        // The count label is written only in the non-empty branch.
        TextView countText = root.findViewById(ViewIds.countText);
        if (visitors.size() == 0) {
            Button emptyBtn = root.findViewById(ViewIds.emptyButton);
            TextView emptyTitle = root.findViewById(ViewIds.emptyMessage);
            LinearLayout emptyState = root.findViewById(ViewIds.emptyLayout);
            recyclerView.setVisibility(View.GONE);
            emptyState.setVisibility(View.VISIBLE);
            emptyTitle.setText(context.getString(StringIds.noVisitors));
            emptyBtn.setOnClickListener(v -> onEmptyButtonClicked(context, v));
        } else {
            countText.setText(xReportApp.formatCount(visitors.size()));
        }
        progressBar.setVisibility(View.GONE);
    }

    private void loadVisitors(View root, Context context) {
        // ORDER BY id DESC sets the starting order. Because ArrayList.sort is stable, rows the
        // comparator ranks equal keep newest-first order.
        Cursor cursor = xReportApp.database
                .rawQuery("SELECT * FROM visitors  WHERE owner_id=? ORDER BY id DESC ",
                        new String[]{String.valueOf(Prefs.getInstance(context).getString(PrefKeys.accountId))});
        // With zero rows the loop and sort are skipped and the empty state is shown. A recreated
        // view starts from an empty list.
        visitors.clear();
        int count = cursor.getCount();
        if (count != 0) {
            while (cursor.moveToNext()) {
                UserItem model = new UserItem();
                model.setUserId(cursor.getString(cursor.getColumnIndex("userid")));
                model.setUsername(cursor.getString(cursor.getColumnIndex("username")));
                model.setFullName(cursor.getString(cursor.getColumnIndex("fullname")));
                model.setProfilePicUrl(cursor.getString(cursor.getColumnIndex("profile_pic_url")));
                // visit_count is read as an int, which is the value the comparator sorts on.
                model.setVisitCount(cursor.getInt(cursor.getColumnIndex("visit_count")));
                visitors.add(model);
            }

            if (visitors.size() != 0) {
                // Both calls run before the method returns, which is before the list binds any
                // rows, so the first rows drawn already follow the sorted order.
                adapter.notifyDataSetChanged();
                visitors.sort(new VisitCountComparator());
            }

        }
        cursor.close();

        updateEmptyState(root, context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle saved) {
        View root = inflater.inflate(LayoutIds.userListFragment, vg, false);
        recyclerView = root.findViewById(ViewIds.recyclerView);
        progressBar = root.findViewById(ViewIds.progressBar);
        // Receives the activity and a false flag along with the same list instance.
        adapter = new ViewersAdapter(visitors, requireActivity(), false);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        TextView title = root.findViewById(ViewIds.titleText);
        // This local name shadows the visitors field only inside onCreateView; loadVisitors still
        // works on the field.
        String visitors = VisitorsFragment.this.getString(StringIds.visitorsTitle);
        title.setText(visitors);
        VisitorsFragment visitorsFragment = VisitorsFragment.this;
        // The list is cleared and filled inside loadVisitors, so a recreated view starts from
        // fresh rows.
        loadVisitors(root, visitorsFragment.requireContext());
        root.findViewById(ViewIds.closeButton).setOnClickListener(VisitorsFragment.this::onCloseClicked);
        return root;
    }
}
