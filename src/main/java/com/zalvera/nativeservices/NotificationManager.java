package com.zalvera.nativeservices;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import org.json.JSONObject;

/**
 * Posts the notification of a push message: the app's label and icon, the alert as text, and a
 * tap that opens the launch activity with the payload.
 */
public final class NotificationManager {
    private static final String CHANNEL_ID = "com.zalvera.nativeservices.messaging";
    private static final String EXTRA_PAYLOAD = "com.zalvera.nativeservices.messaging.payload";

    /**
     * @param isLocalNotification false for a message received from Firebase
     */
    public static void showNotification(Context context, String alert, JSONObject payload, boolean isLocalNotification) {
        android.app.NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        CharSequence title = context.getPackageManager().getApplicationLabel(appInfo);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, android.app.NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        // The id, taken from the clock, keeps a new notification and the payload of its tap from
        // replacing those of an earlier one.
        int id = (int) System.currentTimeMillis();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtra(EXTRA_PAYLOAD, payload.toString());
        PendingIntent tap = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        manager.notify(id, builder.setContentTitle(title)
                .setContentText(alert)
                .setSmallIcon(appInfo.icon)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }
}
