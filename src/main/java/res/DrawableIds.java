/*
 * Maps the drawable names the code uses onto generated R.drawable ids. period_background and
 * plan_unselected resolve to one resource. period_selected_background and plan_selected resolve to
 * another. Changing a resource therefore changes both of its names, and icon resolves to the
 * notification drawable.
 */
package res;

import com.fenvevik.xreport.R;

/** The app's drawables under the names the code uses (twin names share one resource). */
public final class DrawableIds {
    public static final int followButtonBackground = R.drawable.follow_button_background;
    public static final int icon = R.drawable.ic_notification;
    public static final int LOCK_BACKGROUND = R.drawable.lock_background;
    public static final int mediaPlaceholder = R.drawable.media_placeholder;
    public static final int period_background = R.drawable.plan_unselected;
    public static final int period_selected_background = R.drawable.plan_selected;
    public static final int plan_selected = R.drawable.plan_selected;
    public static final int plan_unselected = R.drawable.plan_unselected;
    public static final int profile_placeholder = R.drawable.profile_placeholder;
}
