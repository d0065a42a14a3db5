/*
 * Lists quality choices, one row per MediaItem, each labelled with the item's width and height.
 * bindQuality builds the text from the qualityLabel and fullQualityLabel strings, and isVideo
 * together with the row position chooses the format. The first row is marked as full quality, with
 * a trailing MOV for videos. In non-video lists, the second row gets the full-quality label with
 * "Full " removed.
 */
package app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import model.MediaItem;

import java.util.ArrayList;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public class VideoQualityAdapter extends RecyclerView.Adapter<VideoQualityAdapter.QualityHolder> {
    private final Context context;
    /**
     * Set in the constructor; it chooses between the video and the image label formats in
     * bindQuality.
     */
    private boolean isVideo;
    private final ArrayList items;

    static class QualityHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        TextView qualityText;

        QualityHolder(View inflate) {
            super(inflate);
            this.container = inflate.findViewById(ViewIds.qualityContainer);
            this.qualityText = inflate.findViewById(ViewIds.qualityText);
        }
    }

    public VideoQualityAdapter(Context context, ArrayList mediaItemArrayList, boolean isVideo) {
        this.context = context;
        this.isVideo = isVideo;
        this.items = mediaItemArrayList;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(QualityHolder holder, int i) {
        bindQuality(holder, i);
    }

    public void bindQuality(QualityHolder holder, int position) {
        if (this.items != null) {
            String str;
            TextView textView;
            // Video rows use two formats: position 0 gets four parts ending in MOV, and every
            // later row gets three. With label Q, full label F and a 1080 by 1920 item, row 0
            // reads "Q - 1080x1920 - F - MOV" and row 2 reads "Q - 1080x1920 ".
            if (this.isVideo) {
                textView = holder.qualityText;
                Resources resources = this.context.getResources();
                if (position == 0) {
                    Object[] objArr = new Object[4];
                    objArr[0] = resources.getString(StringIds.qualityLabel);
                    // %s prints an Integer as its decimal value, so width and height appear as
                    // plain numbers.
                    objArr[1] = Integer.valueOf(((MediaItem) this.items.get(position)).getWidth());
                    objArr[2] = Integer.valueOf(((MediaItem) this.items.get(position)).getHeight());
                    objArr[3] = this.context.getResources().getString(StringIds.fullQualityLabel);
                    str = String.format("%s - %sx%s - %s - MOV", objArr);
                } else {
                    Object[] objArr = new Object[3];
                    objArr[0] = resources.getString(StringIds.qualityLabel);
                    objArr[1] = Integer.valueOf(((MediaItem) this.items.get(position)).getWidth());
                    objArr[2] = Integer.valueOf(((MediaItem) this.items.get(position)).getHeight());
                    str = String.format("%s - %sx%s ", objArr);
                }
                textView.setText(str);
                // Returning here keeps the image formatting below from running for videos.
                return;
            }
            TextView textView2;
            String format;
            // Image rows have three cases: position 0 with the full label, position 1 with the
            // full label minus "Full ", and every later row with the size only.
            if (position == 0) {
                textView2 = holder.qualityText;
                Resources resources2 = this.context.getResources();
                Object[] objArr2 = new Object[4];
                objArr2[0] = resources2.getString(StringIds.qualityLabel);
                objArr2[1] = Integer.valueOf(((MediaItem) this.items.get(position)).getWidth());
                objArr2[2] = Integer.valueOf(((MediaItem) this.items.get(position)).getHeight());
                objArr2[3] = this.context.getResources().getString(StringIds.fullQualityLabel);
                format = String.format("%s - %sx%s - %s", objArr2);
            } else if (position == 1) {
                textView2 = holder.qualityText;
                Resources resources3 = this.context.getResources();
                Object[] objArr3 = new Object[4];
                objArr3[0] = resources3.getString(StringIds.qualityLabel);
                objArr3[1] = Integer.valueOf(((MediaItem) this.items.get(position)).getWidth());
                objArr3[2] = Integer.valueOf(((MediaItem) this.items.get(position)).getHeight());
                // replace removes each occurrence of "Full " including its trailing space, and a
                // label without that exact text passes unchanged; for example, a label reading
                // "Full size" would become "size".
                objArr3[3] = this.context.getResources().getString(StringIds.fullQualityLabel).replace("Full ", "");
                format = String.format("%s - %sx%s - %s", objArr3);
            } else {
                textView2 = holder.qualityText;
                Resources resources4 = this.context.getResources();
                Object[] objArr4 = new Object[3];
                objArr4[0] = resources4.getString(StringIds.qualityLabel);
                objArr4[1] = Integer.valueOf(((MediaItem) this.items.get(position)).getWidth());
                objArr4[2] = Integer.valueOf(((MediaItem) this.items.get(position)).getHeight());
                // The trailing space matches the video format for later rows.
                format = String.format("%s - %sx%s ", objArr4);
            }
            textView2.setText(format);
        }
    }

    @Override
    public QualityHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new QualityHolder(LayoutInflater.from(this.context).inflate(LayoutIds.itemQuality, parent, false));
    }
}
