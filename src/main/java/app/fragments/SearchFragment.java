/*
 * Offers two tabs: a search tab that looks up one profile by username through ApiClient and shows
 * it in a card, and a requests tab that lists rows from the local requests table for the current
 * owner. A successful search fills the card's fields and rebinds its close and open buttons inside
 * the callback, so those buttons always act on the latest result. Loading the requests tab also
 * checks each listed user's stored requests and, past three hours, asks ApiClient to create the
 * friendship again. Subscription state from preferences decides whether the upgrade banner and the
 * guest view action are shown.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvevik.xreport.MainActivity;
import com.fenvevik.xreport.ProfilActivity;
import com.fenvevik.xreport.utilis.CircleImageView;
import com.fenvevik.xreport.utilis.xReportApp;
import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;

import cz.msebera.android.httpclient.Header;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.ProfileListAdapter;
import listeners.RecyclerItemTouchListener;
import model.UserItem;
import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;
import api.ApiClient;
import prefs.PrefKeys;
import prefs.Prefs;

public class SearchFragment extends Fragment {

    private TextView statusText;
    private CircleImageView profileImage;
    private EditText searchInput;
    private ContentLoadingProgressBar progressBar;
    private LinearLayout profileCard, actionLayout;
    private TextView fullNameText, profileLink, closeButton;
    private TextView followingCountText, followersCountText;
    private RecyclerView resultsList;
    /**
     * Raw list shared with ProfileListAdapter and read by position in the item click handler, so
     * list indexes and adapter positions must stay in step.
     */
    private ArrayList users;
    private ApiClient api;

    public SearchFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_search, container, false);

        api = ApiClient.getInstance(requireContext());
        users = new ArrayList();
        statusText = view.findViewById(ViewIds.search_status);
        resultsList = view.findViewById(ViewIds.requests_list);
        fullNameText = view.findViewById(ViewIds.profile_full_name);
        progressBar = view.findViewById(ViewIds.search_progress);
        profileCard = view.findViewById(ViewIds.profile_card);
        closeButton = view.findViewById(ViewIds.profile_close);
        profileLink = view.findViewById(ViewIds.profile_open);
        followingCountText = view.findViewById(ViewIds.profile_following);
        actionLayout = view.findViewById(ViewIds.guest_view_layout);
        profileImage = view.findViewById(ViewIds.profile_image);
        followersCountText = view.findViewById(ViewIds.profile_followers);
        RelativeLayout searchLayout = view.findViewById(ViewIds.search_layout);

        searchInput = view.findViewById(ViewIds.search_input);

        searchInput.setOnFocusChangeListener(this::onSearchFocusChanged);
        searchInput.setOnEditorActionListener(this::onSearchEditorAction);

        ProfileListAdapter listAdapter = new ProfileListAdapter(users, requireContext());
        resultsList.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false));
        resultsList.setHasFixedSize(true);
        resultsList.setAdapter(listAdapter);

        // Row taps open ProfilActivity for users.get(i); the list only holds requests-tab rows,
        // which carry no counts.
        resultsList.addOnItemTouchListener(new RecyclerItemTouchListener(requireContext(), resultsList, new RecyclerItemTouchListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int i) {
                Intent intent = new Intent(requireContext(), ProfilActivity.class);
                intent.putExtra("userId", ((UserItem) users.get(i)).getUserId());
                intent.putExtra("userName", ((UserItem) users.get(i)).getUsername());
                intent.putExtra("fullName", ((UserItem) users.get(i)).getFullName());
                intent.putExtra("profilePicture", ((UserItem) users.get(i)).getProfilePicUrl());
                // The requests table gives no counts here, so zeros are sent as strings and the
                // profile is always flagged private, unlike the search card which passes real
                // values.
                intent.putExtra("edgeFollowers", "0");
                intent.putExtra("edgeFollowings", "0");
                intent.putExtra("edgeMediaCount", "0");
                intent.putExtra("profilePrivateStat", true);
                startActivity(intent);
            }

            @Override
            public void onLongItemClick(View view, int i) {

            }
        }));

        TabLayout layout = view.findViewById(ViewIds.search_tabs);
        layout.addTab(layout.newTab().setText(getString(StringIds.tab_search)));
        layout.addTab(layout.newTab().setText(getString(StringIds.tab_requests)));

        layout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                // Positions follow the addTab order above: 0 is search, 1 is requests.
                if (tab.getPosition() == 0){
                    resultsList.setVisibility(View.GONE);
                    statusText.setVisibility(View.GONE);
                    searchLayout.setVisibility(View.VISIBLE);

                } else if (tab.getPosition() == 1){
                    statusText.setVisibility(View.GONE);
                    actionLayout.setVisibility(View.GONE);
                    searchLayout.setVisibility(View.GONE);
                    // Every selection of the requests tab reloads the list from the database and
                    // may send network calls for old requests.
                    loadRequests();
                }

            }

            @Override
            public void onTabReselected(final TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {

            }
        });

        view.findViewById(ViewIds.search_button).setOnClickListener(this::onSearchClick);

        view.findViewById(ViewIds.search_icon).setOnClickListener(this::onSearchIconClick);

        // Change visible view depending on status
        if (Prefs.getInstance(requireContext()).getBoolean(PrefKeys.IS_SUBSCRIBED, false)) {
            view.findViewById(ViewIds.upgrade_banner).setVisibility(View.GONE);
            // Three-month subscribers get the guest view action hidden and other subscribed plans
            // show it; without a subscription the visibility from the layout is kept, and
            // getString must return non-null for equals to be called.
            if (Prefs.getInstance(requireContext()).getString(PrefKeys.CURRENT_PLAN).equals(PrefKeys.PLAN_THREE_MONTHS)) {
                actionLayout.setVisibility(View.GONE);
            } else {
                actionLayout.setVisibility(View.VISIBLE);
            }
        }

        // Guest view starts three-month verification instead of opening a profile.
        actionLayout.setOnClickListener(this::onGuestViewClick);

        view.findViewById(ViewIds.search_menu_button).setOnClickListener(this::onMenuClick);

        return view;
    }

    /**
     * Gaining focus hides the guest action and the previous profile card while the user types;
     * losing focus changes nothing.
     */
    private void onSearchFocusChanged(View view, boolean focused) {
        if (focused) {
            actionLayout.setVisibility(View.GONE);
            profileCard.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only for the search IME action, consuming it; other actions return false so
     * default handling continues. An empty query marks the field with a one-space error instead of
     * searching.
     */
    private boolean onSearchEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (searchInput.getText().toString().isEmpty()) {
                searchInput.setError(" ");
            } else {
                searchUser(searchInput.getText().toString(), requireContext());
            }

            return true;
        }

        return false;
    }

    /**
     * Same empty check as the editor action, so the button and keyboard behave alike.
     */
    private void onSearchClick(View view) {
        if (searchInput.getText().toString().isEmpty()) {
            searchInput.setError(" ");
        } else {
            searchUser(searchInput.getText().toString(), requireContext());
        }
    }

    /**
     * The icon runs the identical check and search as the search button.
     */
    private void onSearchIconClick(View view) {
        if (searchInput.getText().toString().isEmpty()) {
            searchInput.setError(" ");
        } else {
            searchUser(searchInput.getText().toString(), requireContext());
        }
    }

    /**
     * Starts three-month verification and then records ViewByGuest as VIEW_SOURCE; the preference
     * is written after startVerification returns.
     */
    private void onGuestViewClick(View view) {
        ((MainActivity) requireActivity()).startVerification(PrefKeys.PLAN_THREE_MONTHS);
        Prefs.getInstance(requireContext()).putString(PrefKeys.VIEW_SOURCE, "ViewByGuest");
    }

    /**
     * The cast requires the host context to be a MainActivity.
     */
    private void onMenuClick(View view) {
        ((MainActivity) requireContext()).showHomeScreen();
    }

    /**
     * Hides every result view and shows only the progress bar; the callbacks decide what appears
     * next.
     */
    private void searchUser(String userName, Context ctx) {
        resultsList.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        actionLayout.setVisibility(View.GONE);
        profileCard.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        api.fetchUserProfile(userName, new ApiClient.JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response, Header[] headers) {

                JSONObject userJson;
                try {
                    // Reads graphql.user from the response; a missing key or wrong type anywhere
                    // below throws JSONException and goes to the error branch, leaving the card
                    // hidden.
                    userJson = response.getJSONObject("graphql").getJSONObject("user");
                    final String userID = userJson.getString("id");
                    final boolean privateProfile = userJson.getBoolean("is_private");

                    // Follower and following counts come from edge_followed_by.count and
                    // edge_follow.count, and uploads from edge_owner_to_timeline_media.count.
                    final int followers = userJson.getJSONObject("edge_followed_by").getInt("count");
                    final int following = userJson.getJSONObject("edge_follow").getInt("count");

                    final String fullName = userJson.getString("full_name");
                    final String profileImage = userJson.getString("profile_pic_url_hd");
                    final String userName = userJson.getString("username");
                    final int uploads = userJson.getJSONObject("edge_owner_to_timeline_media").getInt("count");

                    // An empty, blank or literal "null" name falls back to the handle, e.g.
                    // username alice shows @alice.
                    if (fullName.isEmpty() || fullName.equals("null") || fullName.isBlank()) {
                        fullNameText.setText(MessageFormat.format("@{0}", userName));
                    } else {
                        fullNameText.setText(fullName);
                    }

                   // Only URLs starting with https are loaded, otherwise the image view keeps its
                   // previous picture; the local String profileImage shadows the field, hence
                   // SearchFragment.this.profileImage as the target, and requireNonNull throws if
                   // the placeholder drawable cannot be resolved.
                   if (profileImage.startsWith("https")) {
                        Glide.with(ctx).load(profileImage).placeholder(
                                Objects.requireNonNull(ResourcesCompat.getDrawable(ctx.getResources(),
                                        DrawableIds.profile_placeholder, null))).into(SearchFragment.this.profileImage);
                    }

                     followingCountText.setText(String.valueOf(following));
                     followersCountText.setText(String.valueOf(followers));

                     // Both listeners are replaced on every successful search, so they capture
                     // only the latest profile's values; closing clears the query and hides the
                     // card.
                     closeButton.setOnClickListener(view -> {
                         searchInput.getText().clear();
                         progressBar.setVisibility(View.GONE);
                         profileCard.setVisibility(View.GONE);
                     });

                     // Passes the real counts as strings and the real private flag, then resets
                     // the input and hides the card.
                     profileLink.setOnClickListener(view -> {
                         Intent intent = new Intent(ctx, ProfilActivity.class);
                         intent.putExtra("userId", userID);
                         intent.putExtra("userName", userName);
                         intent.putExtra("fullName", fullName);
                         intent.putExtra("profilePicture", profileImage);
                         intent.putExtra("edgeFollowers", String.valueOf(followers));
                         intent.putExtra("edgeFollowings", String.valueOf(following));
                         intent.putExtra("edgeMediaCount", String.valueOf(uploads));
                         intent.putExtra("profilePrivateStat", privateProfile);
                         startActivity(intent);

                         searchInput.getText().clear();
                         progressBar.setVisibility(View.GONE);
                         profileCard.setVisibility(View.GONE);
                     });

                    statusText.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    profileCard.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    // On a parse error the query is cleared and the raw exception message is shown
                    // in the status text.
                    searchInput.getText().clear();

                    progressBar.setVisibility(View.GONE);
                    statusText.setVisibility(View.VISIBLE);
                    profileCard.setVisibility(View.GONE);

                    statusText.setText(MessageFormat.format("Error. Error Message: {0}", new Object[]{e.getMessage()}));

                }

            }

            @Override
            public void onFailure(int statusCode, Throwable error, JSONObject response) {
                // Any request failure clears the query and shows the generic search_error text.
                searchInput.getText().clear();
                progressBar.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                profileCard.setVisibility(View.GONE);
                statusText.setText(ctx.getResources().getString(StringIds.search_error));
            }

        });
    }

    /**
     * Rebuilds users from the requests table: it clears the list, runs a count query, and when
     * rows exist runs the same query again to read them. The adapter is notified at the end in
     * every case, so an empty result still removes old rows from the screen.
     */
    public void loadRequests() {
        if (users.size() != 0) {
            users.clear();
        }

        resultsList.setVisibility(View.VISIBLE);
        profileCard.setVisibility(View.GONE);

        // The Recycle lint warning is suppressed because this cursor is closed by hand after the
        // if/else instead of by try-with-resources.
        @SuppressLint("Recycle") Cursor request = xReportApp.database.rawQuery("SELECT * FROM requests WHERE owner_id=? ", new String[]{String.valueOf(Prefs.getInstance(requireContext()).getString(PrefKeys.OWNER_ID))});

        if (request.getCount() == 0) {
            statusText.setText(requireContext().getResources().getString(StringIds.no_requests));
            statusText.setVisibility(View.VISIBLE);
        } else {

            try (Cursor cursor = xReportApp.database.rawQuery("SELECT * FROM requests WHERE owner_id=? ", new String[]{String.valueOf(Prefs.getInstance(requireContext()).getString(PrefKeys.OWNER_ID))})) {

                while (cursor.moveToNext()) {

                    UserItem item = new UserItem();

                    // These names must match the requests table columns user_id, username,
                    // fullname and profile_pic.
                    final String userId = cursor.getString(cursor.getColumnIndex("user_id"));
                    final String userName = cursor.getString(cursor.getColumnIndex("username"));
                    final String fullName = cursor.getString(cursor.getColumnIndex("fullname"));
                    final String profileImage = cursor.getString(cursor.getColumnIndex("profile_pic"));

                    // Called for each row before it is added; it opens its own cursor and may
                    // start a network call, all on the calling thread.
                    checkRequestStatus(userId);

                    item.setUserId(userId);
                    item.setUsername(userName);
                    item.setFullName(fullName);
                    item.setProfilePicUrl(profileImage);

                    users.add(item);

                }

            } catch (SQLiteException ignored) {

            }
        }
        // The first cursor is used only for its count and is closed here on both branches.
        request.close();
        resultsList.getAdapter().notifyDataSetChanged();
    }

    // Sends the request again for entries that are older than three hours.
    private void checkRequestStatus(String userId) {
        // Rows are matched by user_id alone, without owner_id, so every stored request for this
        // user is checked.
        Cursor request = xReportApp.database.rawQuery("SELECT * FROM requests WHERE user_id=?", new String[]{String.valueOf(userId)});
        if (request.getCount() == 0) {
            System.out.println("No user found for auths");
        } else {
            try (Cursor followersRequest = request) {

                while (followersRequest.moveToNext()) {

                    final String cachedUserName = followersRequest.getString(followersRequest.getColumnIndex("username"));
                    // Elapsed time is now minus req_time, both in epoch milliseconds; toHours
                    // truncates, so hours > 3 needs at least four full hours, e.g. 3h59m gives 3
                    // and is skipped while 4h01m gives 4 and resends.
                    final long cachedTime = followersRequest.getLong(followersRequest.getColumnIndex("req_time"));
                    final long current = System.currentTimeMillis() - cachedTime;

                    long hours = TimeUnit.MILLISECONDS.toHours(current);

                    if (hours > 3) {
                        createAuth(userId, cachedUserName);
                    } else {
                        System.out.println("Status still in progress for: " + userId);
                    }

                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends updateFriendship with action "create"; both outcomes are only printed and nothing here
     * touches the requests table.
     */
    private void createAuth(String userId, String userName) {
        api.updateFriendship("create", userId, userName, new ApiClient.JsonResponseHandler() {

            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                System.out.println("Auths onSuccess");
            }

            @Override
            public void onFailure(int statusCode, Throwable error, JSONObject response) {
                System.out.println("Auths OnFailure: " + response);
            }

        });

    }
}
