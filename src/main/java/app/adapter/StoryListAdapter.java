package app.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvevik.xreport.HikayeActivity;
import com.fenvevik.xreport.MainActivity;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

import model.StoryModel;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import prefs.PrefKeys;
import prefs.Prefs;

public class StoryListAdapter extends RecyclerView.Adapter<StoryListAdapter.StoryHolder> {
    /**
     * Held as an AppCompatActivity so it can start activities and, in the non-premium path, be
     * cast to MainActivity.
     */
    private final AppCompatActivity activity;
    private final ArrayList items;

    static class StoryHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        ImageView thumbnail;

        StoryHolder(View inflate) {
            super(inflate);
            this.container = inflate.findViewById(ViewIds.storyContainer);
            this.thumbnail = inflate.findViewById(ViewIds.storyThumbnail);
        }
    }

    public StoryListAdapter(AppCompatActivity activity, ArrayList storyModelArrayList) {
        this.activity = activity;
        this.items = storyModelArrayList;
    }

    /**
     * RESTRICTED is checked first, so a restricted user sees only the restricted message even when
     * PREMIUM is set. The premium branch returns before the toast; the other two branches end at
     * the shared Toast.makeText.
     */
    private void onStoryClick(int i, View v) {
        String message;
        if (Prefs.getInstance(this.activity).getBoolean(PrefKeys.RESTRICTED, false)) {
            message = this.activity.getString(StringIds.restrictedMessage);
        } else if (Prefs.getInstance(this.activity).getBoolean(PrefKeys.PREMIUM, false)) {
            Intent profilIntent = new Intent(this.activity, HikayeActivity.class);
            profilIntent.putExtra("contentUserId", ((StoryModel) this.items.get(i)).getUserId());
            profilIntent.putExtra("contentUsername", ((StoryModel) this.items.get(i)).getUsername());
            profilIntent.putExtra("contentFullname", ((StoryModel) this.items.get(i)).getFullName());
            profilIntent.putExtra("contentProfile", ((StoryModel) this.items.get(i)).getProfilePicUrl());
            profilIntent.putExtra("contentId", ((StoryModel) this.items.get(i)).getStoryId());
            profilIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.activity.startActivity(profilIntent);
            return;
        } else {
            ((MainActivity) this.activity).openPremiumFeature("SecretStories");
            message = this.activity.getResources().getString(StringIds.premiumRequired);
        }
        Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(StoryHolder holder, int i) {
        bindStory(holder, i);
    }

    public void bindStory(StoryHolder holder, final int position) {
        // The URL must be non-null, since startsWith is called on it directly; a URL with another
        // scheme leaves the thumbnail unloaded.
        if (((StoryModel) this.items.get(position)).getProfilePicUrl().startsWith("http://") || ((StoryModel) this.items.get(position)).getProfilePicUrl().startsWith("https://")) {
            Glide.with(this.activity).load(((StoryModel) this.items.get(position)).getProfilePicUrl()).into(holder.thumbnail);
        }
        // position is captured at bind time and read back from items in onStoryClick.
        holder.thumbnail.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                StoryListAdapter.this.onStoryClick(position, v);
            }
        });
    }

    @Override
    public StoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StoryHolder(LayoutInflater.from(this.activity).inflate(LayoutIds.itemStory, parent, false));
    }
}
