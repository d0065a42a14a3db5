/*
 * Creates the app's one notification channel, using the string behind StringIds.appName as both
 * its id and its visible name, so posts to that id are shown.
 */
package setup;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import res.StringIds;

public final class SetupInitializer {
    // Registers the channel CloudMessagingService posts to (its id is the app name): Android 8+ drops
    // notifications sent to a channel nobody created.
    public static void initialize(Context context) {
        // Notification channels exist only from API 26, where NotificationChannel is first
        // available, so older devices skip the call altogether.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(StringIds.appName);
            // Creating a channel with an id that already exists does not add a second one, so
            // calling this on every start is allowed.
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(name, name, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
