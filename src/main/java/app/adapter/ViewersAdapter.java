/*
 * Binds user items into list rows and decides, for each row, whether to show the real handle, name
 * and picture or to mask them with asterisks and a blurred picture. The decision depends on
 * preference flags, the blockers mode passed in and the row position. Each bind also sets a
 * matching click action: open the user's profile, show an unlock dialog, or ask the hosting
 * activity to open a premium feature and show a toast. Preferences are read again on every bind,
 * so a changed flag takes effect as rows are rebound.
 */
package app.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvevik.xreport.MainActivity;
import com.fenvevik.xreport.utilis.CircleImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import jp.wasabeef.glide.transformations.BlurTransformation;
import model.UserItem;
import prefs.PrefKeys;
import prefs.Prefs;
import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Objects;

public class ViewersAdapter extends RecyclerView.Adapter<ViewersAdapter.ViewHolder> {

    /**
     * Used for inflation, resources, image loading, preferences and starting activities; the
     * locked click paths and the dialog path cast it to MainActivity.
     */
    private final Context context;
    /**
     * Read directly by getItemCount and onBindViewHolder, so changes to it appear only after the
     * matching RecyclerView notify call.
     */
    private final ArrayList<UserItem> items;
    /**
     * When true, status shows the hidden label instead of a count, and the position-0 premium
     * branch is skipped, so every row that is not unlocked takes the last masked branch.
     */
    private final boolean blockersMode;

    /**
     * Looks up the row's views once, when the row is created, so each bind reuses them instead of
     * searching the view tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView usernameView;
        TextView nameView;
        TextView statusView;
        RelativeLayout container;
        ProgressBar progressBar;
        CircleImageView avatar;

        ViewHolder(View v) {
            super(v);
            container = v.findViewById(ViewIds.ITEM_CONTAINER);
            progressBar = v.findViewById(ViewIds.PROGRESS_BAR);
            avatar = v.findViewById(ViewIds.AVATAR);
            usernameView = v.findViewById(ViewIds.USERNAME);
            nameView = v.findViewById(ViewIds.NAME);
            statusView = v.findViewById(ViewIds.STATUS);
        }
    }

    public ViewersAdapter(ArrayList<UserItem> items, Context context, boolean blockersMode) {
        this.items = items;
        this.context = context;
        this.blockersMode = blockersMode;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // attachToRoot is false because the list attaches the row itself; parent is still passed
        // so the row's layout parameters are resolved against it.
        View view = LayoutInflater.from(context).inflate(LayoutIds.ITEM_USER, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        UserItem item = items.get(position);
        // A recycled row drops the earlier user's picture and lock background.
        Glide.with(context).clear(holder.avatar);
        holder.statusView.setBackground(null);

        // The count is turned into text before formatting, so the format string must take a string
        // argument as %s does; a pattern like "%s followers" with count 12 gives "12 followers".
        String countStr = String.valueOf(item.getVisitCount());
        if (!blockersMode) {
            holder.statusView.setText(String.format(context.getResources().getString(StringIds.FOLLOWERS_COUNT_FORMAT), countStr));
        } else {
            holder.statusView.setText(context.getResources().getString(StringIds.HIDDEN_LABEL));
        }

        holder.statusView.setVisibility(View.VISIBLE);

        View.OnClickListener clickListener;
        // First branch: once the unlocked flag is set, every row in either mode shows the real
        // handle, the full name (or the username when the full name is null or empty) and the
        // picture, and a click opens the profile.
        if (Prefs.getInstance(context).getBoolean(PrefKeys.UNLOCKED_VIEWERS, false)) {
            holder.usernameView.setText(MessageFormat.format("@{0}", item.getUsername()));
            if (item.getFullName() != null && !item.getFullName().isEmpty()) {
                holder.nameView.setText(item.getFullName());
            } else {
                holder.nameView.setText(item.getUsername());
            }

            // Only URLs starting with "https" are loaded; any other URL leaves the avatar empty
            // because it was cleared above.
            if (item.getProfilePicUrl() != null && item.getProfilePicUrl().startsWith("https")) {
                Glide.with(context)
                        .load(item.getProfilePicUrl())
                        .into(holder.avatar);
            }

            clickListener = view -> openInstagramUser(item, view);
        } else if (!blockersMode && !Prefs.getInstance(context).getString(PrefKeys.TEST_USER_ID).equals(Prefs.getInstance(context).getString(PrefKeys.USER_ID))
                && Prefs.getInstance(context).getBoolean(PrefKeys.BLOCKERS_ENABLED, false)) {

            // Second branch: it applies only outside blockers mode, with blockers enabled, and
            // when the stored user id differs from the test user id; within it only the first row
            // can be revealed.
            if (position == 0) {
                // With premium active, the first row is shown in full, like the unlocked case.
                if (Prefs.getInstance(context).getBoolean(PrefKeys.PREMIUM_ACTIVE, false)) {
                    holder.usernameView.setText(MessageFormat.format("@{0}", item.getUsername()));
                    if (item.getFullName() != null && !item.getFullName().isEmpty()) {
                        holder.nameView.setText(item.getFullName());
                    } else {
                        holder.nameView.setText(item.getUsername());
                    }

                    if (item.getProfilePicUrl() != null && item.getProfilePicUrl().startsWith("https")) {
                        Glide.with(context)
                                .load(item.getProfilePicUrl())
                                .into(holder.avatar);
                    }

                    clickListener = view -> openInstagramProfile(item, view);
                } else {
                    // Without premium, the first row becomes a teaser: a masked name, the unlock
                    // title as status over a lock background, a blurred picture, and a click that
                    // opens the unlock dialog.
                    holder.nameView.setText("********");
                    holder.statusView.setText(context.getResources().getString(StringIds.UNLOCK_TITLE));
                    holder.usernameView.setText(context.getResources().getString(StringIds.LOCKED_USERNAME));
                    holder.statusView.setBackground(ResourcesCompat.getDrawable(context.getResources(), DrawableIds.LOCK_BACKGROUND, null));

                    if (item.getProfilePicUrl() != null && item.getProfilePicUrl().startsWith("https://")) {
                        // The library's blur uses radius 25 on an image downsampled by 3, which
                        // keeps the face unreadable at low cost.
                        Glide.with(context)
                                .load(item.getProfilePicUrl())
                                .apply(RequestOptions.bitmapTransform(new BlurTransformation(25, 3)))
                                .into(holder.avatar);
                    }

                    clickListener = view -> showUnlockPrompt(view);
                }
            } else {
                // Rows after the first stay masked with a blurred picture; a click opens the
                // viewers premium feature.
                holder.nameView.setText("********");
                holder.usernameView.setText(context.getResources().getString(StringIds.HIDDEN_LABEL));

                if (item.getProfilePicUrl() != null && item.getProfilePicUrl().startsWith("https")) {
                    Glide.with(context)
                            .load(item.getProfilePicUrl())
                            .apply(RequestOptions.bitmapTransform(new BlurTransformation(25, 3)))
                            .into(holder.avatar);
                }

                clickListener = this::onViewersLockedClick;
            }
        } else {
            // Third branch: it covers blockers mode, and viewers mode whenever the second branch's
            // conditions fail. The row is masked, the picture blurred, and a click opens the
            // premium feature named after the current mode.
            holder.nameView.setText("********");
            holder.usernameView.setText(context.getResources().getString(StringIds.HIDDEN_LABEL));

            if (item.getProfilePicUrl() != null && item.getProfilePicUrl().startsWith("https")) {
                Glide.with(context)
                        .load(item.getProfilePicUrl())
                        .apply(RequestOptions.bitmapTransform(new BlurTransformation(25, 3)))
                        .into(holder.avatar);
            }

            clickListener = this::onBlockersLockedClick;
        }

        // The listener is replaced on every bind, so a recycled row never keeps the previous
        // item's action.
        holder.container.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Casts the context to MainActivity, so any other context type throws ClassCastException and a
     * null one fails in requireNonNull first.
     */
    private void onViewersLockedClick(View view) {
        ((MainActivity) Objects.requireNonNull(context)).openPremiumFeature("ViewersBlur");
        Toast.makeText(context, context.getResources().getString(StringIds.BLUR_TOGGLED_MESSAGE), Toast.LENGTH_LONG).show();
    }

    /**
     * Chooses the feature key from blockersMode, so in viewers mode this handler and the one above
     * both request "ViewersBlur".
     */
    private void onBlockersLockedClick(View view) {
        ((MainActivity) Objects.requireNonNull(context)).openPremiumFeature(blockersMode ? "BlockersBlur" : "ViewersBlur");
        Toast.makeText(context, context.getResources().getString(StringIds.BLUR_TOGGLED_MESSAGE), Toast.LENGTH_LONG).show();
    }

    /**
     * The dialog cannot be cancelled by back press or an outside tap, so the user must press one
     * of the two buttons.
     */
    private void showUnlockPrompt(View view) {
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(StringIds.UNLOCK_TITLE))
                .setMessage(context.getResources().getString(StringIds.UNLOCK_MESSAGE))
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(StringIds.UNLOCK_BUTTON), (dialog, which) -> openPlayStoreListing(dialog, which))
                .setNegativeButton(context.getResources().getString(StringIds.CANCEL_BUTTON), (dialog, which) -> dismissDialog(dialog, which))
                .show();
    }

    /**
     * Tries the store app first, through a market URI limited to the store package, and opens the
     * web listing when no activity handles that. It then sets the premium flag and asks
     * MainActivity for the home screen, without waiting for any result from the store. If the web
     * fallback also finds no activity, the exception propagates and these later steps do not run.
     */
    private void openPlayStoreListing(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.setPackage("com.android.vending");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
        Prefs.getInstance(context).putBoolean(PrefKeys.PREMIUM_ACTIVE, true);
        ((MainActivity) context).showHomeScreen();
        dialog.dismiss();
    }

    /**
     * Static because it needs only the dialog it is given.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Tries the Instagram app first with a "_u/" profile link, then the plain web profile in any
     * handler. If neither opens, the first exception's trace is printed and nothing else happens.
     */
    private void openInstagramUser(UserItem item, View view) {
        Uri uri = Uri.parse("https://instagram.com/_u/" + item.getUsername());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.instagram.android");

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/" + item.getUsername()));
                context.startActivity(fallback);
            } catch (ActivityNotFoundException ex) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as openInstagramUser; this one serves the premium-revealed first row, while
     * openInstagramUser serves the unlocked branch.
     */
    private void openInstagramProfile(UserItem item, View view) {
        Uri uri = Uri.parse("https://instagram.com/_u/" + item.getUsername());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.instagram.android");

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/" + item.getUsername()));
                context.startActivity(fallback);
            } catch (ActivityNotFoundException ex) {
                e.printStackTrace();
            }
        }
    }
}
