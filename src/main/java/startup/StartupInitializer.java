package startup;

import android.content.Context;

public final class StartupInitializer {
    // No-op: nothing in the app shows what this set up; the stand-in Firebase needs no initialisation.
    public static void initialize(Context context) {
    }
}
