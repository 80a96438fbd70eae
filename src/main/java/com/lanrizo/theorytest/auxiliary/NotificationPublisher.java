/*
 * When its broadcast fires, reads a Notification and an int id from the intent's extras and posts
 * it through NotificationManager.
 */
package com.lanrizo.theorytest.auxiliary;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the notification it is handed (AppUtils.createReminderPendingIntent, fired by the
 * AlarmManager) under the id it is handed.
 */
public class NotificationPublisher extends BroadcastReceiver {

    public static final String notificationIdExtra = "notification_id";
    public static final String notificationExtra = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing extra gives null.
        Notification notification = intent.getParcelableExtra(notificationExtra);
        // A missing id defaults to 0. Posting under an id already shown replaces that
        // notification.
        int id = intent.getIntExtra(notificationIdExtra, 0);
        notificationManager.notify(id, notification);
    }
}
