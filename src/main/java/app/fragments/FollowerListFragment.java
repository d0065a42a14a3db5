/*
 * Fills a follower list from one of two sources, chosen by the USE_LOCAL_DATA preference. When it
 * is true, a "profilePics" media list is requested from the API and placeholder items are built
 * from the returned picture URLs. If that request fails, the followers table is read instead. When
 * it is false, followers is read directly and followings is used if followers gives no rows. Every
 * path appends to the one items list that the adapter holds.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import model.UserItem;

import com.fenvevik.xreport.MainActivity;
import com.fenvevik.xreport.utilis.xReportApp;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import res.LayoutIds;
import res.ViewIds;

import app.adapter.ViewersAdapter;

import api.ApiClient;

import prefs.PrefKeys;
import prefs.Prefs;

public class FollowerListFragment extends Fragment {

    /**
     * Nothing in this class ever clears the list, so each load appends to what is already there.
     */
    private final ArrayList<UserItem> items = new ArrayList<>();

    private ApiClient api;
    private ViewersAdapter adapter;

    /**
     * Requests "profilePics" with the stored API_KEY and builds FETCH_LIMIT items from
     * results[i].picture, each with a fixed id, username and full name. A results array shorter
     * than FETCH_LIMIT gives one item per result. A failed request falls back to the database.
     */
    private void fetchProfilePics(Context context){
        api.getMediaList(Prefs.getInstance(context).getString(PrefKeys.API_KEY), "profilePics", new ApiClient.JsonResponseHandler() {

            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                try {

                    JSONArray results = response.getJSONArray("results");

                    for (int i=0; i < Prefs.getInstance(context).getInt(PrefKeys.FETCH_LIMIT) && i < results.length(); i++){
                        String profilePicUrl = results.getJSONObject(i).getString("picture");

                        UserItem user = new UserItem();
                        user.setUserId("123456789");
                        user.setUsername("123456789");
                        user.setFullName("123456789101112");
                        user.setProfilePicUrl(profilePicUrl);

                        items.add(user);
                    }

                    // A JSONException partway through the loop skips this notify, though items
                    // added before the error stay in the list.
                    if(items.size() != 0) {
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                // loadFollowers fills items synchronously, possibly from followings, so this
                // single notify shows the result.
                loadFollowers(context);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void returnToMain(View root){

        final MainActivity activity = (MainActivity) requireActivity();
        // Go back to home screen
        activity.showHomeScreen();

    }

    /**
     * Reads up to FETCH_LIMIT rows from followers with no owner filter. The limit is joined into
     * the SQL text inside quotes, for example LIMIT '20'. Only this table supplies has_anonymous.
     */
    private void loadFollowers(Context context) {
        int fetchLimit = Prefs.getInstance(context).getInt(PrefKeys.FETCH_LIMIT);

        try {
            SQLiteDatabase database = xReportApp.database;
            Cursor resultSet = database.rawQuery("SELECT * FROM followers LIMIT '"+ fetchLimit+"'", null);

            while (resultSet.moveToNext()) {
                UserItem user = new UserItem();
                user.setUserId(resultSet.getString(resultSet.getColumnIndex("userid")));
                user.setUsername(resultSet.getString(resultSet.getColumnIndex("username")));
                user.setHasAnonymous(resultSet.getString(resultSet.getColumnIndex("has_anonymous")));
                user.setFullName(resultSet.getString(resultSet.getColumnIndex("fullname")));
                user.setProfilePicUrl(resultSet.getString(resultSet.getColumnIndex("profile_pic_url")));

                items.add(user);

            }
            resultSet.close();


            // Fall back to followings when there are no followers
            if(items.size() == 0){
                // The check covers the whole items list, so items added before this call also
                // prevent the fallback.
                loadFollowings(context);
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reading as loadFollowers but from the followings table, so has_anonymous stays unset on
     * these items.
     */
    private void loadFollowings(Context context) {
        int fetchLimit = Prefs.getInstance(context).getInt(PrefKeys.FETCH_LIMIT);

        try {
            SQLiteDatabase database = xReportApp.database;
            Cursor resultSet = database.rawQuery("SELECT * FROM followings LIMIT '"+fetchLimit+"'", null);

            while (resultSet.moveToNext()) {
                UserItem user = new UserItem();
                user.setUserId(resultSet.getString(resultSet.getColumnIndex("userid")));
                user.setUsername(resultSet.getString(resultSet.getColumnIndex("username")));
                user.setFullName(resultSet.getString(resultSet.getColumnIndex("fullname")));
                user.setProfilePicUrl(resultSet.getString(resultSet.getColumnIndex("profile_pic_url")));

                items.add(user);

            }
            resultSet.close();

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate the layout
        View view = inflater.inflate(LayoutIds.fragment_followerlist, container, false);

        // Initialize ApiClient
        api = ApiClient.getInstance(requireActivity());

        // Initialize views
        RecyclerView recyclerView = view.findViewById(ViewIds.followerListRV);

        // Initialize and set adapter
        adapter = new ViewersAdapter(items, requireContext(), true);


        // Set layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // A true value takes the API path and a false or missing value reads the database.
        if(Prefs.getInstance(requireActivity()).getBoolean(PrefKeys.USE_LOCAL_DATA, false)){
            fetchProfilePics(requireActivity());
        }else{
            // This fills items synchronously before the view is first laid out, so no notify call
            // follows it.
            loadFollowers(requireActivity());
        }


        //Listener for back navigation
        view.findViewById(ViewIds.followerListBackBtn).setOnClickListener(this::returnToMain);

        // Return the view
        return view;
    }

}
