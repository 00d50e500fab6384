/*
 * Reads the id, title and text that the alarm's intent carries and posts them as a notification; a
 * missing id becomes 0, and null is passed as the last argument to NotificationSender.
 */
package jp.selvonia.samurai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the local notification that NotificationScheduler's alarm carries.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final int id = intent.getIntExtra("alarm_notification_id", 0);
        final String title = intent.getStringExtra("alarm_notification_title");
        final String message = intent.getStringExtra("alarm_notification_context");
        NotificationSender.sendNotification(context, id, title, message, null);
    }
}
