/*
 * Shows a list of users in a RecyclerView, with a follow or unfollow control on each row, and
 * keeps a local followings table in step with friendship calls. bindFollowing fills a row from a
 * UserItem and queries the followings table by owner id and username to choose which control
 * shows. The two click handlers call ApiClient.updateFriendship and swap the controls when the
 * callback arrives. On success they also insert or delete the matching database row. Both handlers
 * share the app-wide friendshipRequestInProgress flag, which is set before a request and cleared
 * in each callback.
 */
package app.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvevik.xreport.utilis.CircleImageView;
import com.fenvevik.xreport.utilis.xReportApp;
import com.bumptech.glide.Glide;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONObject;

import model.UserItem;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import api.ApiClient;

import prefs.PrefKeys;
import prefs.Prefs;

public class FollowingAdapter extends RecyclerView.Adapter<FollowingAdapter.FollowingHolder> {
    private final ApiClient client;
    private final Context context;
    /**
     * Raw list read by position and cast to UserItem in bindFollowing, so an element of another
     * type fails there with a ClassCastException.
     */
    private final ArrayList items;

    static class FollowingHolder extends RecyclerView.ViewHolder {
        CircleImageView avatar;
        RelativeLayout container;
        TextView unfollowButton;
        TextView fullName;
        ProgressBar progress;
        TextView followButton;
        TextView userName;

        /**
         * Looks up each child view once per inflated row, so later binds reuse the references
         * instead of searching the view tree again.
         */
        FollowingHolder(View inflate) {
            super(inflate);
            this.container = inflate.findViewById(ViewIds.userContainer);
            this.progress = inflate.findViewById(ViewIds.userProgress);
            this.avatar = inflate.findViewById(ViewIds.userAvatar);
            this.userName = inflate.findViewById(ViewIds.userName);
            this.fullName = inflate.findViewById(ViewIds.userFullName);
            // The field unfollowButton takes the view with id userFollowButton, and followButton
            // takes userUnfollowButton; the rest of the adapter goes only by these field names.
            this.unfollowButton = inflate.findViewById(ViewIds.userFollowButton);
            this.followButton = inflate.findViewById(ViewIds.userUnfollowButton);
        }
    }

    public FollowingAdapter(ArrayList userItemArrayList, Context context) {
        this.context = context;
        // The client is fetched once here and used for every friendship request from this adapter.
        this.client = ApiClient.getInstance(context);
        this.items = userItemArrayList;
    }

    private void openInstagramProfile(UserItem item, View v) {
        Uri uri = Uri.parse("http://instagram.com/_u/" + item.getUsername());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.instagram.android");
        try {
            this.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/" + item.getUsername())));
        }
    }

    /**
     * xReportApp.friendshipRequestInProgress is a global busy flag. Only one friendship request
     * can be in flight across all rows and adapters, and later taps get a toast until a callback
     * clears it.
     */
    private void onUnfollowClick(final FollowingHolder viewHolder, final UserItem item, View v) {
        // Returning here leaves the row's buttons as they are, so a tap during another request
        // only shows the toast.
        if (xReportApp.friendshipRequestInProgress) {
            Toast.makeText(this.context, this.context.getResources().getString(StringIds.requestInProgress), Toast.LENGTH_SHORT).show();
            return;
        }
        // The flag is raised before the request is sent, so a second tap on any row is turned away
        // until onSuccess or onFailure lowers it.
        xReportApp.friendshipRequestInProgress = true;
        viewHolder.progress.setVisibility(View.VISIBLE);
        // Both buttons keep their space while the spinner shows.
        viewHolder.followButton.setVisibility(View.INVISIBLE);
        viewHolder.unfollowButton.setVisibility(View.INVISIBLE);
        // The "destroy" action asks the API to remove the friendship; only the callbacks below
        // change the row and the database.
        this.client.updateFriendship("destroy", item.getUserId(), item.getUsername(), new ApiClient.JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                // Each callback clears the flag first, so the busy state ends whatever the
                // outcome.
                xReportApp.friendshipRequestInProgress = false;
                viewHolder.progress.setVisibility(View.GONE);
                viewHolder.unfollowButton.setVisibility(View.INVISIBLE);
                // The user is no longer followed, so the follow control comes back.
                viewHolder.followButton.setVisibility(View.VISIBLE);
                try {
                    // Removes the local record for this owner and user id, so a later bind finds
                    // no row and shows the follow control. A SQLException is only printed, and the
                    // buttons have already switched by then.
                    xReportApp.database.execSQL("DELETE FROM followings WHERE owner_id = ? AND userid = ?",
                            new Object[]{String.valueOf(Prefs.getInstance(FollowingAdapter.this.context).getString(PrefKeys.OWNER_ID)), String.valueOf(item.getUserId())});
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                xReportApp.friendshipRequestInProgress = false;
                viewHolder.progress.setVisibility(View.GONE);
                viewHolder.followButton.setVisibility(View.INVISIBLE);
                // On failure, the unfollow control shows again.
                viewHolder.unfollowButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Uses the same busy-flag rule as onUnfollowClick.
     */
    private void onFollowClick(final FollowingHolder viewHolder, final UserItem item, View v) {
        if (xReportApp.friendshipRequestInProgress) {
            Toast.makeText(this.context, this.context.getResources().getString(StringIds.requestInProgress), Toast.LENGTH_SHORT).show();
            return;
        }
        xReportApp.friendshipRequestInProgress = true;
        viewHolder.progress.setVisibility(View.VISIBLE);
        viewHolder.followButton.setVisibility(View.INVISIBLE);
        viewHolder.unfollowButton.setVisibility(View.INVISIBLE);
        // The "create" action asks the API to add the friendship; the row stays in its spinner
        // state until a callback runs.
        this.client.updateFriendship("create", item.getUserId(), item.getUsername(), new ApiClient.JsonResponseHandler() {
            @Override
            public void onSuccess(JSONObject response, Header[] headers) {
                xReportApp.friendshipRequestInProgress = false;
                viewHolder.progress.setVisibility(View.GONE);
                viewHolder.followButton.setVisibility(View.INVISIBLE);
                // The user is followed now, so the unfollow control comes back.
                viewHolder.unfollowButton.setVisibility(View.VISIBLE);
                try {
                    // Stores the user's fields together with the owner id, so that bindFollowing,
                    // which looks rows up by owner_id and username, shows the unfollow control on
                    // the next bind.
                    xReportApp.database.execSQL("INSERT INTO followings (userid, username, has_anonymous, profile_pic_url, fullname, owner_id) VALUES (?, ?, ?, ?, ?, ?)",
                            new Object[]{String.valueOf(item.getUserId()), String.valueOf(item.getUsername()), String.valueOf(item.getHasAnonymous()),
                                    String.valueOf(item.getProfilePicUrl()), String.valueOf(item.getFullName()),
                                    String.valueOf(Prefs.getInstance(FollowingAdapter.this.context).getString(PrefKeys.OWNER_ID))});
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                xReportApp.friendshipRequestInProgress = false;
                viewHolder.progress.setVisibility(View.GONE);
                viewHolder.followButton.setVisibility(View.VISIBLE);
                // On failure, the follow control shows again.
                viewHolder.unfollowButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void bindFollowing(final FollowingHolder holder, int position) {
        final UserItem item = (UserItem) this.items.get(position);
        if (item != null) {
            if (item.getFullName() == null || item.getFullName().isEmpty()) {
                holder.fullName.setText(item.getUsername());
            } else {
                holder.fullName.setText(item.getFullName());
            }
            holder.userName.setText(String.format("@%s", item.getUsername()));
            // Only the row count is used: any match, including duplicate rows, counts as followed.
            // The cursor is closed right after the count is read.
            Cursor cursor = xReportApp.database.rawQuery("SELECT * FROM followings WHERE owner_id = ? AND username = ?",
                    new String[]{String.valueOf(Prefs.getInstance(this.context).getString(PrefKeys.OWNER_ID)), String.valueOf(item.getUsername())});
            // Only the matching button is made visible here, and the other is hidden, so a
            // recycled row shows one control.
            if (cursor.getCount() != 0) {
                holder.unfollowButton.setVisibility(View.VISIBLE);
                holder.followButton.setVisibility(View.INVISIBLE);
            } else {
                holder.followButton.setVisibility(View.VISIBLE);
                holder.unfollowButton.setVisibility(View.INVISIBLE);
            }
            cursor.close();
            // Listeners are set again on every bind, so they capture this item and holder rather
            // than those of an earlier bind.
            holder.unfollowButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    FollowingAdapter.this.onUnfollowClick(holder, item, v);
                }
            });
            holder.followButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    FollowingAdapter.this.onFollowClick(holder, item, v);
                }
            });
            // Loads the avatar only for non-null URLs starting with "https"; otherwise the row's
            // earlier picture is cleared.
            if (!(item.getProfilePicUrl() == null || !item.getProfilePicUrl().startsWith("https"))) {
                Glide.with(this.context).load(item.getProfilePicUrl()).into(holder.avatar);
            } else {
                Glide.with(this.context).clear(holder.avatar);
            }
            holder.avatar.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    FollowingAdapter.this.openInstagramProfile(item, v);
                }
            });
        }
    }

    @Override
    public FollowingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout params, but the row is not attached to it, because
        // RecyclerView attaches rows itself.
        return new FollowingHolder(LayoutInflater.from(this.context).inflate(LayoutIds.itemUser, parent, false));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(FollowingHolder holder, int i) {
        bindFollowing(holder, i);
    }
}
