/*
 * Gives the app's fade-in animation resource a name that code can use.
 */
package res;

import com.fenvevik.xreport.R;

/** The app's animations under the names the code uses (twin names share one resource). */
public final class AnimIds {
    public static final int fade_in = R.anim.fade_in;
}
