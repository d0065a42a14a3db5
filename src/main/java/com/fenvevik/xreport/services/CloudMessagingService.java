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

        // Timings are in milliseconds, the first being the delay before vibrating: wait 500,
        // vibrate 500, wait 500, vibrate 500.
        long[] vibratePattern = { 500, 500, 500, 500 };

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(StringIds.appName))
                .t(DrawableIds.icon)
                .j(title + "")
                .i(body + "")
                .e(false)
                .setVibrate(vibratePattern)
                .h(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The fixed id 10 means each new message replaces any notification of this app still
            // showing instead of adding another.
            notificationManager.notify(10, builder.b());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages for which d() returns null post nothing.
        if (remoteMessage.d() != null) {
            showNotification(remoteMessage.d().c(), remoteMessage.d().a());
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }
}
