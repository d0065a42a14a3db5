/*
 * Shows the owner's rows from the blockers table in a list and rebuilds that table first. When the
 * view is created, users from the bundled test.json asset are inserted into blockers. Then the API
 * is asked for the profile of each lost_earned row: a response that has
 * graphql.user.profile_pic_url_hd deletes that user from blockers, and one missing any of those
 * keys inserts it. Each reply, success or failure, reloads the list from the shared
 * xReportApp.database and switches between the list and the empty layout. Rows are scoped by the
 * OWNER_ID preference.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import model.UserItem;

import com.fenvevik.xreport.MainActivity;
import com.fenvevik.xreport.utilis.xReportApp;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import app.adapter.ViewersAdapter;

import api.ApiClient;

import prefs.PrefKeys;
import prefs.Prefs;

public class BlockListFragment extends Fragment {

    /**
     * The adapter holds this list by reference, so loadBlockers clears and refills it in place and
     * the adapter sees the change only after notifyDataSetChanged.
     */
    private final ArrayList<UserItem> blockers = new ArrayList<>();

    private ViewersAdapter adapter;
    private ContentLoadingProgressBar progressBar;
    private RecyclerView recyclerView;
    private ApiClient api;

    /**
     * Matches on user_id alone with no owner filter, so a row stored under another owner also
     * counts as present. Used to skip duplicate inserts and to guard deletes.
     */
    private boolean hasBlockerRecord(String userid){

        SQLiteDatabase database = xReportApp.database;
        Cursor resultSet = database.rawQuery("SELECT * FROM blockers WHERE user_id=?", new String[]{String.valueOf(userid)});
        boolean found = resultSet.getCount() != 0;
        resultSet.close();

        return found;

    }

    private void checkUserProfile(String userid, String username, String profilePicUrl, Context context, View root){

        api.fetchUserProfile(username, new ApiClient.JsonResponseHandler() {

            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                try {
                    // A response missing graphql, user or profile_pic_url_hd throws here and jumps
                    // to the catch block, and that path is what records the user as a blocker.
                    JSONObject mainObject = response.getJSONObject("graphql"); // main object
                    JSONObject userObject = mainObject.getJSONObject("user"); // user object

                  String url =  userObject.getString("profile_pic_url_hd");

                    System.out.println(url);

                    // Profile still exists, remove from blockers
                    if(hasBlockerRecord(userid)){
                        SQLiteDatabase database = xReportApp.database;
                        // Deletes every row with this user_id, whatever its owner_id.
                        database.execSQL("DELETE FROM blockers WHERE user_id=?", new Object[]{String.valueOf(userid)});
                    }

                } catch (JSONException e) {
                    if(!hasBlockerRecord(userid)){
                        //Insert as record
                        String ownerId = Prefs.getInstance(context).getString(PrefKeys.OWNER_ID);
                        SQLiteDatabase database = xReportApp.database;
                        // The full name is stored as an empty string because the lost_earned row
                        // supplies none.
                        String insertSql = "INSERT or replace INTO blockers (user_id, username, fullname, profile_pic_url, owner_id) VALUES" +
                                "(?,?,'',?,?)";
                        database.execSQL(insertSql, new Object[]{String.valueOf(userid), String.valueOf(username),
                                String.valueOf(profilePicUrl), String.valueOf(ownerId)});
                    }
                }
                // Runs after either branch, so each reply reloads the whole list. With N
                // lost_earned rows the list is rebuilt N times, in the order the replies arrive.
                loadBlockers(root, context);
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                // A failed request leaves this user's blocker row as it was but still refreshes
                // the list, which also hides the progress bar.
                loadBlockers(root, context);
            }
        });

    }

    /**
     * Shows the progress bar, then starts one profile request per lost_earned row of the owner,
     * and each callback later calls loadBlockers. With no rows it loads directly so the bar is
     * still hidden. If the query throws SQLiteException, neither path runs and the bar stays
     * visible.
     */
    private void loadLostEarned(View root, Context context){

        progressBar.setVisibility(View.VISIBLE);

        try {
            SQLiteDatabase database = xReportApp.database;
            Cursor resultSet;
            String ownerId = Prefs.getInstance(requireActivity()).getString(PrefKeys.OWNER_ID);
            resultSet = database.rawQuery("SELECT * FROM lost_earned WHERE owner_id=?", new String[]{String.valueOf(ownerId)});
            if(resultSet.getCount() != 0){

                while (resultSet.moveToNext()) {
                    String userid = resultSet.getString(resultSet.getColumnIndex("userid"));
                    String username = resultSet.getString(resultSet.getColumnIndex("username"));
                    String profilePicUrl = resultSet.getString(resultSet.getColumnIndex("profile_pic"));

                    // The request is asynchronous, so this loop only starts the requests and
                    // finishes before any reply comes back.
                    checkUserProfile(userid,username,profilePicUrl, context, root);
                }
            }else{
                loadBlockers(root, context);
            }

            resultSet.close();

        } catch (SQLiteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the text of the test.json asset, or null if it cannot be opened or read.
     */
    public String readTestJson(){
        String json;
        try {
            InputStream is = requireContext().getAssets().open("test.json");

            // The buffer is sized from available() and filled by a single read call.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, StandardCharsets.UTF_8);

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }
    private void onBackClicked(View root){

        final MainActivity activity = (MainActivity) requireActivity();
        // Go back to home screen
        activity.showHomeScreen();

    }

    /**
     * The context must be a MainActivity, or the cast throws ClassCastException.
     */
    private static void navigateToMain(Context context, View root){
        //Back to MainActivity
        MainActivity activity = (MainActivity) context;

        activity.showHomeScreen();
    }

    /**
     * Called at the end of every loadBlockers. An empty list hides the list, shows the empty
     * layout with the try-again text and wires its button back to the home screen. Otherwise the
     * list is shown and the count is written, so 3 rows display "3". Both branches hide the
     * progress bar.
     */
    private void updateEmptyState(View root, Context context){
        TextView blockListCountTV = root.findViewById(ViewIds.blockListCountTV);
        if(blockers.size() == 0){
            Button nextScreenButton = root.findViewById(ViewIds.nextScreenButton);
            TextView messageText = root.findViewById(ViewIds.messageText);
            LinearLayout emptyListLayout = root.findViewById(ViewIds.emptyListLayout);
            recyclerView.setVisibility(View.GONE);
            emptyListLayout.setVisibility(View.VISIBLE);
            messageText.setText(context.getString(StringIds.try_again_text));

            nextScreenButton.setOnClickListener(clickedView -> navigateToMain(context, clickedView));
        }else{
            // A later answer with rows brings the list back from the empty state.
            recyclerView.setVisibility(View.VISIBLE);
            root.findViewById(ViewIds.emptyListLayout).setVisibility(View.GONE);
            blockListCountTV.setText(String.valueOf(blockers.size()));
        }

        progressBar.setVisibility(View.GONE);
    }

    /**
     * Reads employees[ACCOUNT_INDEX].data.user.edge_followed_by.edges from test.json and inserts
     * the first FETCH_LIMIT nodes that are not already stored. If edges has fewer entries than
     * FETCH_LIMIT, getJSONObject throws at the first missing index and the catch ends the loop,
     * but rows inserted before that stay.
     */
    private void seedRandomBlockers(Context context){
        Random random = new Random();

            // Seed blockers from the bundled test data
            JSONObject json;

            try {
                json = new JSONObject(readTestJson());
                JSONObject body = json.getJSONArray("employees").
                        getJSONObject(Prefs.getInstance(context).getInt(PrefKeys.ACCOUNT_INDEX)).
                        getJSONObject("data").getJSONObject("user").
                        getJSONObject("edge_followed_by");

                JSONArray nodesOfBlockers = body.getJSONArray("edges");

                // FETCH_LIMIT is read again from preferences on every pass.
                for (int i=0; i < Prefs.getInstance(context).getInt(PrefKeys.FETCH_LIMIT); i++){
                    JSONObject user = nodesOfBlockers.getJSONObject(i);

                    JSONObject userNode = user.getJSONObject("node");
                    String userid = userNode.getString("id");
                    String username = userNode.getString("username");
                    String fullName = userNode.getString("full_name");
                    String profilePicUrl = userNode.getString("profile_pic_url");

                    if(!hasBlockerRecord(userid)){
                        String ownerId = Prefs.getInstance(context).getString(PrefKeys.OWNER_ID);
                        SQLiteDatabase database = xReportApp.database;
                        String insertSql = "INSERT or replace INTO blockers (user_id, username, fullname, profile_pic_url, owner_id) VALUES" +
                                "(?,?,?,?,?)";
                        // nextInt(7) gives 0 to 6, so the appended digit is 1 to 7; for example
                        // "name" is stored as "name4".
                        database.execSQL(insertSql, new Object[]{userid, username + (random.nextInt(7) + 1), fullName,
                                profilePicUrl, String.valueOf(ownerId)});
                    }

                }


            } catch (JSONException e) {
                System.out.println("testRand JSONException: " + e.getMessage());
            }


    }

    /**
     * Rebuilds the blockers list from the owner's rows, notifies the adapter, then updates the
     * empty state, so the list and the count always reflect the table at the time of the call.
     */
    private void loadBlockers(View root, Context context){
        //Clear blockers list, if exists
        if (blockers.size() != 0) {
            blockers.clear();
        }

        SQLiteDatabase database = xReportApp.database;
        String ownerId = Prefs.getInstance(context).getString(PrefKeys.OWNER_ID);
        // ORDER BY id DESC puts the row with the highest id first.
        Cursor resultSet = database.rawQuery("SELECT * FROM blockers WHERE owner_id=? ORDER BY id DESC ", new String[]{String.valueOf(ownerId)});
        if(resultSet.getCount() != 0) {

            while (resultSet.moveToNext()){
                UserItem user = new UserItem();
                user.setUserId(resultSet.getString(resultSet.getColumnIndex("user_id")));
                user.setUsername(resultSet.getString(resultSet.getColumnIndex("username")));
                user.setFullName(resultSet.getString(resultSet.getColumnIndex("fullname")));
                user.setProfilePicUrl(resultSet.getString(resultSet.getColumnIndex("profile_pic_url")));

                blockers.add(user);
            }

        }
        resultSet.close();
        // A full refresh is used because the list is replaced wholesale rather than edited item by
        // item.
        adapter.notifyDataSetChanged();

        updateEmptyState(root, context);
    }

    /**
     * The adapter is bound to blockers before any load, so the later notifyDataSetChanged calls
     * reach it.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate the layout
        View root = inflater.inflate(LayoutIds.fragment_blocklist, container, false);

        // Initialize ApiClient
        api = ApiClient.getInstance(requireActivity());

        // Initialize views
        recyclerView = root.findViewById(ViewIds.blockListRV);
        progressBar = root.findViewById(ViewIds.progressBar);

        // Initialize and set adapter
        adapter = new ViewersAdapter(blockers, requireContext(), true);

        // Set layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        ((TextView)root.findViewById(ViewIds.toolbarTitle)).setText(getString(StringIds.unfollowers_title));


        //Clear blockers list, if exists
        if(blockers.size() != 0) {
            // The fragment instance can outlive its view, so the field may still hold rows from an
            // earlier view.
            blockers.clear();
        }

        // Seeding is synchronous and finishes before loadLostEarned runs, so the seeded rows are
        // covered by the hasBlockerRecord checks and appear in the first loadBlockers.
        seedRandomBlockers(requireActivity());
        // Check each user from lost_earned; profiles that fail to load are added to blockers
        loadLostEarned(root, requireActivity());

        //Listener for back navigation
        root.findViewById(ViewIds.toolbarBackBtn).setOnClickListener(this::onBackClicked);

        // Return the view
        return root;
    }

}
