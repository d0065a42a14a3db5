package setup;

import android.content.Context;

public final class SetupInitializer {
    // No-op: nothing in the app shows what this set up.
    public static void initialize(Context context) {
    }
}
