/*
 * Receives Firebase Cloud Messaging messages and turns the notification part of each into a local
 * system notification. onMessageReceived takes the title and body and passes them to
 * showNotification, which builds a notification that opens AcilisActivity when tapped. Every
 * notification is posted under the fixed id 10, so a new message replaces the one already shown
 * rather than adding another.
 */
package com.fenvevik.xreport.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.fenvevik.xreport.AcilisActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import res.DrawableIds;
import res.StringIds;

public class CloudMessagingService extends FirebaseMessagingService {

    private void showNotification(String title, String body){

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 10,
            new Intent(this, AcilisActivity.class), PendingIntent.FLAG_IMMUTABLE);

        // Vibration timings in milliseconds, alternating off and on: wait 500, vibrate 500, wait
        // 500, vibrate 500.
        long[] vibratePattern = { 500, 500, 500, 500 };

        // The app-name string resource doubles as the notification channel id; auto-cancel is off,
        // so the notification stays after being tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(StringIds.appName))
                .setSmallIcon(DrawableIds.icon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(false)
                .setVibrate(vibratePattern)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Reusing id 10 for every post replaces any earlier notification from this service.
            notificationManager.notify(10, builder.build());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages for which getNotification() returns null post nothing.
        if (remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }
}
