/*
 * Offers a startup entry point taking a Context, which leaves all state unchanged.
 */
package startup;

import android.content.Context;

public final class StartupInitializer {
    // No-op: nothing in the app needs this initialised.
    public static void initialize(Context context) {
    }
}
