/*
 * Shows media thumbnails in a RecyclerView and gates them on the stored premium flag and account
 * status, both read again on each bind. Without full access, bindMedia shows a blurred thumbnail
 * with the badge and title hidden and sets no click listener. With access, the plain thumbnail
 * loads, a badge marks items that have a video URL, and tapping the row calls openMedia. openMedia
 * hands either the video URL or the image URL to xReportApp.showMediaDialog.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import model.MediaItem;

import com.fenvevik.xreport.utilis.xReportApp;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

import res.DrawableIds;
import res.LayoutIds;
import res.ViewIds;

import com.bumptech.glide.request.RequestOptions;
import prefs.PrefKeys;
import prefs.Prefs;
import jp.wasabeef.glide.transformations.BlurTransformation;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaHolder> {
    private final Context context;
    /**
     * Raw list read by position and cast to MediaItem in bindMedia.
     */
    private final ArrayList items;

    static class MediaHolder extends RecyclerView.ViewHolder {
        ImageView badge;
        LinearLayout container;
        ImageView thumbnail;
        TextView title;

        MediaHolder(View inflate) {
            super(inflate);
            this.container = inflate.findViewById(ViewIds.mediaContainer);
            this.thumbnail = inflate.findViewById(ViewIds.mediaThumbnail);
            this.badge = inflate.findViewById(ViewIds.mediaBadge);
            this.title = inflate.findViewById(ViewIds.mediaTitle);
        }
    }

    public MediaAdapter(ArrayList mediaItemArrayList, Context context) {
        this.items = mediaItemArrayList;
        this.context = context;
    }

    /**
     * A non-empty video URL wins and is passed with true; otherwise the image URL is passed with
     * false.
     */
    private void openMedia(MediaItem item, View v) {
        if (item.getVideoUrl() == null || item.getVideoUrl().isEmpty()) {
            xReportApp.showMediaDialog(this.context, item.getImageUrl(), false);
        } else {
            xReportApp.showMediaDialog(this.context, item.getVideoUrl(), true);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(MediaHolder holder, int i) {
        bindMedia(holder, i);
    }


    public void bindMedia(MediaHolder holder, int position) {
        final MediaItem item = (MediaItem) this.items.get(position);
        if (item != null) {
            // A recycled holder drops the earlier item's thumbnail.
            Glide.with(this.context).clear(holder.thumbnail);
            // Without full access the thumbnail is shown blurred and cannot be opened
            if (!Prefs.getInstance(this.context).getBoolean(PrefKeys.PREMIUM, false) ||
                    !Prefs.getInstance(this.context).getString(PrefKeys.STATUS).equals(PrefKeys.STATUS_ACTIVE)) {
                // Either check failing lands here: for example, premium true with any status other
                // than STATUS_ACTIVE still gets the blur.
                holder.badge.setVisibility(View.GONE);
                holder.title.setVisibility(View.GONE);
                if (!(item.getImageUrl() == null || item.getImageUrl().isEmpty())) {
                    // BlurTransformation(25, 3) blurs with radius 25 after downsampling by 3. A
                    // null or empty image URL skips the load, so the thumbnail stays cleared.
                    Glide.with(this.context)
                            .load(item.getImageUrl())
                            .placeholder(ResourcesCompat.getDrawable(this.context.getResources(), DrawableIds.mediaPlaceholder, null))
                            .apply(RequestOptions.bitmapTransform(new BlurTransformation(25, 3)))
                            .into(holder.thumbnail);
                }
            } else {
                // The placeholder drawable shows until Glide delivers the image; a null or empty
                // URL skips the load and leaves the thumbnail cleared.
                if (!(item.getImageUrl() == null || item.getImageUrl().isEmpty())) {
                    Glide.with(this.context)
                            .load(item.getImageUrl())
                            .placeholder(ResourcesCompat.getDrawable(this.context.getResources(), DrawableIds.mediaPlaceholder, null))
                            .into(holder.thumbnail);
                }
                // Like openMedia, a null or empty video URL counts as an image.
                if (item.getVideoUrl() == null || item.getVideoUrl().isEmpty()) {
                    holder.badge.setVisibility(View.GONE);
                } else {
                    holder.badge.setVisibility(View.VISIBLE);
                }
                // Only this branch attaches the listener that opens the media dialog.
                holder.container.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        MediaAdapter.this.openMedia(item, v);
                    }
                });
            }
        }
    }

    @Override
    public MediaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MediaHolder(LayoutInflater.from(this.context).inflate(LayoutIds.itemMedia, parent, false));
    }
}
