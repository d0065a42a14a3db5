package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import model.UserItem;

import com.fenvevik.xreport.MainActivity;
import com.fenvevik.xreport.ProfilActivity;
import com.fenvevik.xreport.utilis.xReportApp;
import com.google.android.material.tabs.TabLayout;

import cz.msebera.android.httpclient.Header;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import api.ApiClient;

import prefs.PrefKeys;
import prefs.Prefs;

import app.adapter.ProfileListAdapter;
import listeners.RecyclerItemTouchListener;

/**
 * The users list is shared by both tabs. The adapter holds the same list, so clearing or filling
 * it changes what the list shows for search results and stored requests alike.
 */
public class UserSearchFragment extends Fragment {

    private ApiClient apiClient;

    private RecyclerView userList;

    private TextView emptyText;

    private LinearLayout verifyLayout;

    private EditText searchInput;

    private ArrayList users;

    private ContentLoadingProgressBar loader;

    /**
     * These static accessors give the anonymous callbacks below access to the private views and
     * the list.
     */
    static LinearLayout getVerifyLayout(UserSearchFragment fragment) {
        return fragment.verifyLayout;
    }

    static EditText getSearchInput(UserSearchFragment fragment) {
        return fragment.searchInput;
    }

    static TextView getEmptyText(UserSearchFragment fragment) {
        return fragment.emptyText;
    }

    static ArrayList getUsers(UserSearchFragment fragment) {
        return fragment.users;
    }

    static ContentLoadingProgressBar getLoader(UserSearchFragment fragment) {
        return fragment.loader;
    }

    static RecyclerView getUserList(UserSearchFragment fragment) {
        return fragment.userList;
    }

    private void onSearchFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            verifyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returning true consumes only the search action. Other editor actions return false and keep
     * their default handling.
     */
    private boolean onSearchEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId != EditorInfo.IME_ACTION_SEARCH) {
            return false;
        }
        if (searchInput.getText().toString().isEmpty()) {
            // A single-space message flags the field with the error marker and no visible text.
            searchInput.setError(" ");
        } else {
            viewBy(searchInput.getText().toString(), requireContext());
        }
        return true;
    }

    private void onSearchButtonClick(View view) {
        if (searchInput.getText().toString().isEmpty()) {
            searchInput.setError(" ");
        } else {
            viewBy(searchInput.getText().toString(), requireContext());
        }
    }

    private void onSearchImageClick(View view) {
        if (searchInput.getText().toString().isEmpty()) {
            searchInput.setError(" ");
        } else {
            viewBy(searchInput.getText().toString(), requireContext());
        }
    }

    public static UserSearchFragment newInstance(String param) {
        UserSearchFragment fragment = new UserSearchFragment();
        Bundle bundle = new Bundle();
        // This is stored as a Serializable but read back with getString, which works because the
        // value is a String.
        bundle.putSerializable("argParam", param);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void viewBy(String query, Context context) {
        System.out.println();
        // The query is kept in xReportApp.lastSearchQuery so that a recreated fragment with arguments
        // can replay the search. It is cleared again on an empty result or an error, so those are
        // not replayed.
        xReportApp.lastSearchQuery = query;
        userList.setVisibility(View.GONE);
        verifyLayout.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
        // The list is cleared before the request so that new results replace the previous tab's or
        // search's entries instead of appending to them.
        if (this.users.size() != 0) {
            this.users.clear();
        }
        apiClient.searchUsers(query, new ApiClient.JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                try {
                    JSONArray userArray = response.getJSONArray("users");
                    for (int i = 0; i < userArray.length(); i++) {
                        JSONObject entry = userArray.getJSONObject(i);
                        // Every field comes from the nested "user" object. A missing key throws
                        // and ends the whole loop in the catch block below.
                        String userId = entry.getJSONObject("user").getString("pk");
                        String userName = entry.getJSONObject("user").getString("username");
                        String fullName = entry.getJSONObject("user").getString("full_name");
                        boolean isPrivate = entry.getJSONObject("user").getBoolean("is_private");
                        String profilePicture = entry.getJSONObject("user").getString("profile_pic_url");
                        UserItem userItem = new UserItem();
                        userItem.setUserId(userId);
                        userItem.setUsername(userName);
                        userItem.setFullName(fullName);
                        userItem.setProfilePicUrl(profilePicture);
                        userItem.setPrivate(isPrivate);
                        UserSearchFragment.getUsers(UserSearchFragment.this).add(userItem);
                    }
                    UserSearchFragment.getUserList(UserSearchFragment.this).getAdapter().notifyDataSetChanged();
                    UserSearchFragment.getEmptyText(UserSearchFragment.this).setVisibility(View.GONE);
                    UserSearchFragment.getLoader(UserSearchFragment.this).setVisibility(View.GONE);
                    if (UserSearchFragment.getUsers(UserSearchFragment.this).size() == 0) {
                        xReportApp.lastSearchQuery = "";
                        UserSearchFragment.getEmptyText(UserSearchFragment.this).setVisibility(View.VISIBLE);
                        UserSearchFragment.getEmptyText(UserSearchFragment.this).setText(context.getResources().getString(StringIds.no_results_text));
                    } else {
                        UserSearchFragment.getUserList(UserSearchFragment.this).setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    UserSearchFragment.getSearchInput(UserSearchFragment.this).getText().clear();
                    xReportApp.lastSearchQuery = "";
                    UserSearchFragment.getLoader(UserSearchFragment.this).setVisibility(View.GONE);
                    UserSearchFragment.getEmptyText(UserSearchFragment.this).setVisibility(View.VISIBLE);
                    TextView textView = UserSearchFragment.getEmptyText(UserSearchFragment.this);
                    textView.setText(MessageFormat.format("Error. Error Message: {0}", new Object[]{e.getMessage()}));
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error, JSONObject response) {
                UserSearchFragment.getSearchInput(UserSearchFragment.this).getText().clear();
                UserSearchFragment.getUserList(UserSearchFragment.this).setVisibility(View.GONE);
                UserSearchFragment.getLoader(UserSearchFragment.this).setVisibility(View.GONE);
                // A checkpoint takes precedence over the login check. A missing auth token sends
                // the user to login whether or not a body came back. Any other failure goes to the
                // generic error handler.
                if (response != null) {
                    if (response.has("checkpoint_url")) {
                        ((MainActivity) UserSearchFragment.this.getActivity()).fetchChallengeContext("viewBy");
                        return;
                    }
                    if (Prefs.getInstance(context).getString(PrefKeys.AUTH_TOKEN).isEmpty()) {
                        UserSearchFragment.getLoader(UserSearchFragment.this).setVisibility(View.GONE);
                        ((MainActivity) context).showErrorDialog();
                        return;
                    }
                } else if (Prefs.getInstance(context).getString(PrefKeys.AUTH_TOKEN).isEmpty()) {
                    UserSearchFragment.getLoader(UserSearchFragment.this).setVisibility(View.GONE);
                    ((MainActivity) context).showErrorDialog();
                    return;
                }
                ((MainActivity) context).retryRequest("viewBy");
            }
        });
    }

    private void sendFollowRequest(String userId, String userName) {
        apiClient.updateFriendship("create", userId, userName, new ApiClient.JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                try {
                    // Success only flips the row's text flag to 'true', which stops
                    // checkPendingRequest from sending again. Failures leave the flag unchanged,
                    // so the row stays eligible on the next loadRequests.
                    xReportApp.database.execSQL("UPDATE requests SET requested='true' WHERE user_id = ?", new Object[]{userId});
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error, JSONObject response) {
            }
        });
    }

    private void checkPendingRequest(String userId) {
        Cursor cursor = xReportApp.database.rawQuery("SELECT * FROM requests WHERE user_id=?", new String[]{userId});
        if (cursor.getCount() != 0) {
            try {
                while (cursor.moveToNext()) {
                    String userName = cursor.getString(cursor.getColumnIndex("username"));
                    long reqTime = cursor.getLong(cursor.getColumnIndex("req_time"));
                    String requested = cursor.getString(cursor.getColumnIndex("requested"));
                    // toHours truncates, so this fires only after four whole hours. For example,
                    // 3h59m gives 3 and is skipped, while 4h00m gives 4 and sends.
                    if (TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - reqTime) > 3) {
                        // A null flag counts as not yet sent, the same as the text "false".
                        if (requested == null || requested.equals("false")) {
                            sendFollowRequest(userId, userName);
                        }
                    }
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(LayoutIds.fragment_users_search, viewGroup, false);
        this.apiClient = ApiClient.getInstance(requireContext());
        // The list is created here and handed to the adapter below, so the adapter and the
        // callbacks always share this one instance.
        this.users = new ArrayList();
        this.emptyText = inflate.findViewById(ViewIds.searchListEmptyText);
        this.userList = inflate.findViewById(ViewIds.searchUserList);
        this.loader = inflate.findViewById(ViewIds.viewByLoader);
        this.verifyLayout = inflate.findViewById(ViewIds.verifyLayout);
        RelativeLayout relativeLayout = inflate.findViewById(ViewIds.usersSearchContentLayout);
        Bundle arguments = getArguments();
        // The last search is replayed only when the fragment was built through newInstance and a
        // query is still stored.
        if (arguments != null && arguments.getString("argParam") != null && !xReportApp.lastSearchQuery.isEmpty()) {
            viewBy(xReportApp.lastSearchQuery, requireContext());
        }
        UserSearchFragment fragment = this;
        EditText editText = inflate.findViewById(ViewIds.searchUserBar);
        this.searchInput = editText;
        editText.setOnFocusChangeListener((view, hasFocus) -> fragment.onSearchFocusChanged(view, hasFocus));
        this.searchInput.setOnEditorActionListener((textView, actionId, keyEvent) -> fragment.onSearchEditorAction(textView, actionId, keyEvent));
        ProfileListAdapter profileListAdapter = new ProfileListAdapter(this.users, requireContext());
        // setHasFixedSize is safe because list contents do
        // not change the RecyclerView's own size.
        this.userList.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false));
        this.userList.setHasFixedSize(true);
        this.userList.setAdapter(profileListAdapter);
        this.userList.addOnItemTouchListener(new RecyclerItemTouchListener(requireContext(), this.userList, new RecyclerItemTouchListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(UserSearchFragment.this.requireContext(), ProfilActivity.class);
                // The position indexes the shared list, so a click opens whichever entry the
                // current tab filled in.
                intent.putExtra("userId", ((UserItem) UserSearchFragment.getUsers(UserSearchFragment.this).get(position)).getUserId());
                intent.putExtra("userName", ((UserItem) UserSearchFragment.getUsers(UserSearchFragment.this).get(position)).getUsername());
                intent.putExtra("fullName", ((UserItem) UserSearchFragment.getUsers(UserSearchFragment.this).get(position)).getFullName());
                intent.putExtra("profilePicture", ((UserItem) UserSearchFragment.getUsers(UserSearchFragment.this).get(position)).getProfilePicUrl());
                // Search and request entries carry no counts, so zeros and a private flag are
                // passed instead.
                intent.putExtra("edgeFollowers", "0");
                intent.putExtra("edgeFollowings", "0");
                intent.putExtra("edgeMediaCount", "0");
                intent.putExtra("profilePrivateStat", true);
                UserSearchFragment.this.startActivity(intent);
            }

            @Override
            public void onLongItemClick(View view, int position) {
            }
        }));
        TabLayout tabLayout = inflate.findViewById(ViewIds.toolbarTabs);
        tabLayout.addTab(tabLayout.newTab().setText(getString(StringIds.profile_text)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(StringIds.requests_text)));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 is the search view and starts with an empty list. Tab 1 hides the search
                // content and fills the list from stored requests.
                if (tab.getPosition() == 0) {
                    if (UserSearchFragment.getUsers(UserSearchFragment.this).size() != 0) {
                        UserSearchFragment.getUsers(UserSearchFragment.this).clear();
                        UserSearchFragment.getUserList(UserSearchFragment.this).getAdapter().notifyDataSetChanged();
                    }
                    UserSearchFragment.getEmptyText(UserSearchFragment.this).setVisibility(View.GONE);
                    UserSearchFragment.getUserList(UserSearchFragment.this).setVisibility(View.VISIBLE);
                    relativeLayout.setVisibility(View.VISIBLE);
                } else if (tab.getPosition() == 1) {
                    UserSearchFragment.getEmptyText(UserSearchFragment.this).setVisibility(View.GONE);
                    UserSearchFragment.getVerifyLayout(UserSearchFragment.this).setVisibility(View.GONE);
                    relativeLayout.setVisibility(View.GONE);
                    UserSearchFragment.this.loadRequests();
                }
            }
        });
        inflate.findViewById(ViewIds.searchButton).setOnClickListener(view -> fragment.onSearchButtonClick(view));
        inflate.findViewById(ViewIds.searchImg).setOnClickListener(view -> fragment.onSearchImageClick(view));
        this.verifyLayout.setOnClickListener(view -> fragment.onVerifyClick(view));
        inflate.findViewById(ViewIds.menuIcon).setOnClickListener(view -> fragment.onMenuClick(view));
        return inflate;
    }

    private void onVerifyClick(View view) {
        ((MainActivity) getActivity()).startVerification(PrefKeys.VERIFY_MODE);
        Prefs.getInstance(requireContext()).putString(PrefKeys.VERIFY_ORIGIN, "ViewBy");
    }

    private void onMenuClick(View view) {
        ((MainActivity) requireContext()).showHomeScreen();
    }

    public void loadRequests() {
        if (this.users.size() != 0) {
            this.users.clear();
        }
        this.userList.setVisibility(View.VISIBLE);
        // This separate count query only decides the empty state. The rows themselves are read by
        // the second query below.
        Cursor countQuery = xReportApp.database.rawQuery("SELECT * FROM requests WHERE owner_id=? ", new String[]{Prefs.getInstance(requireContext()).getString(PrefKeys.USER_ID)});
        int count = countQuery.getCount();
        countQuery.close();
        if (count == 0) {
            this.emptyText.setText(requireContext().getResources().getString(StringIds.no_requests_text));
            this.emptyText.setVisibility(View.VISIBLE);
        } else {
            try {
                // Only rows owned by the signed-in user ID are listed.
                Cursor cursor = xReportApp.database.rawQuery("SELECT * FROM requests WHERE owner_id=? ", new String[]{Prefs.getInstance(requireContext()).getString(PrefKeys.USER_ID)});
                while (cursor.moveToNext()) {
                    UserItem userItem = new UserItem();
                    String userId = cursor.getString(cursor.getColumnIndex("user_id"));
                    String userName = cursor.getString(cursor.getColumnIndex("username"));
                    String fullName = cursor.getString(cursor.getColumnIndex("fullname"));
                    String profilePic = cursor.getString(cursor.getColumnIndex("profile_pic"));
                    // Listing a row may also send its follow request, once the row is old enough
                    // and not yet marked as requested.
                    checkPendingRequest(userId);
                    userItem.setUserId(userId);
                    userItem.setUsername(userName);
                    userItem.setFullName(fullName);
                    userItem.setProfilePicUrl(profilePic);
                    this.users.add(userItem);
                }
                cursor.close();
            } catch (SQLiteException ignored) {
            }
        }
        this.userList.getAdapter().notifyDataSetChanged();
    }
}
