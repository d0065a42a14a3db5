/*
 * Lists users as tappable rows that open ProfilActivity for the tapped user. bindProfile resets
 * each row to a visible follow button with fixed text and background, shows the username and loads
 * the avatar from an https URL. The row click passes the bound position to openProfile.
 * openProfile reads that UserItem and sends its id, username, full name and picture URL as extras,
 * with each count set to "0" and the private flag set to true.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvevik.xreport.ProfilActivity;
import com.fenvevik.xreport.utilis.CircleImageView;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

import model.UserItem;

import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public class ProfileListAdapter extends RecyclerView.Adapter<ProfileListAdapter.ProfileHolder> {
    private final Context context;
    /**
     * Raw list read by position and cast to UserItem wherever a row needs data.
     */
    private final ArrayList items;

    static class ProfileHolder extends RecyclerView.ViewHolder {
        CircleImageView avatar;
        RelativeLayout container;
        TextView followButton;
        TextView fullName;
        ProgressBar progress;
        TextView userName;

        ProfileHolder(View inflate) {
            super(inflate);
            this.container = inflate.findViewById(ViewIds.userContainer);
            this.progress = inflate.findViewById(ViewIds.userProgress);
            this.avatar = inflate.findViewById(ViewIds.userAvatar);
            this.userName = inflate.findViewById(ViewIds.userName);
            this.fullName = inflate.findViewById(ViewIds.userFullName);
            // Uses the same itemUser layout as FollowingAdapter but looks up only one button, and
            // there is no database lookup for its state.
            this.followButton = inflate.findViewById(ViewIds.userFollowButton);
        }
    }

    public ProfileListAdapter(ArrayList userItemArrayList, Context context) {
        this.items = userItemArrayList;
        this.context = context;
    }

    /**
     * The item is read again by position when the row is tapped, so the extras reflect whatever
     * the list holds at that index at click time.
     */
    private void openProfile(int position, View v) {
        Intent profilIntent = new Intent(this.context, ProfilActivity.class);
        profilIntent.putExtra("userId", ((UserItem) this.items.get(position)).getUserId());
        profilIntent.putExtra("userName", ((UserItem) this.items.get(position)).getUsername());
        profilIntent.putExtra("fullName", ((UserItem) this.items.get(position)).getFullName());
        profilIntent.putExtra("profilePicture", ((UserItem) this.items.get(position)).getProfilePicUrl());
        // Follower, following and media counts go as the string "0", and profilePrivateStat is
        // always true, so ProfilActivity gets no real counts from this list.
        profilIntent.putExtra("edgeFollowers", "0");
        profilIntent.putExtra("edgeFollowings", "0");
        profilIntent.putExtra("edgeMediaCount", "0");
        profilIntent.putExtra("profilePrivateStat", true);
        this.context.startActivity(profilIntent);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(ProfileHolder holder, int i) {
        bindProfile(holder, i);
    }

    public void bindProfile(ProfileHolder holder, final int position) {
        if (this.items != null) {
            // Each row shows the follow button, and the spinner is hidden.
            holder.progress.setVisibility(View.GONE);
            holder.followButton.setVisibility(View.VISIBLE);
            holder.userName.setText(((UserItem) this.items.get(position)).getUsername());
            holder.followButton.setText(this.context.getResources().getString(StringIds.followButtonText));
            holder.followButton.setBackground(ResourcesCompat.getDrawable(this.context.getResources(), DrawableIds.followButtonBackground, null));
            if (((UserItem) this.items.get(position)).getFullName() != null) {
                ((UserItem) this.items.get(position)).getFullName().isEmpty();
            }
            // The full-name view is given the username, not getFullName.
            holder.fullName.setText(((UserItem) this.items.get(position)).getUsername());
            // Only URLs beginning with https load; any other value leaves the avatar view as it
            // was.
            if (!(((UserItem) this.items.get(position)).getProfilePicUrl() == null || !((UserItem) this.items.get(position)).getProfilePicUrl().startsWith("https"))) {
                Glide.with(this.context).load(((UserItem) this.items.get(position)).getProfilePicUrl()).into(holder.avatar);
            }
            // The listener captures position as a final value at bind time.
            holder.container.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ProfileListAdapter.this.openProfile(position, v);
                }
            });
        }
    }

    @Override
    public ProfileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ProfileHolder(LayoutInflater.from(this.context).inflate(LayoutIds.itemUser, parent, false));
    }
}
