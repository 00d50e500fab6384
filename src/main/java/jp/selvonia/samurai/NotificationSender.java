/*
 * Posts a local notification that opens MainActivity when tapped. On Android 8 and later,
 * sendNotification registers the notification channel before building. It then hands the result of
 * buildNotification to NotificationManager under the caller's id. It returns false only when the
 * notification service is unavailable.
 */
package jp.selvonia.samurai;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import jp.selvonia.samurai.util.LogUtil;

public class NotificationSender {

    // 通知チャンネルID (Android8以上で通知を出す場合に必須)
    private static final String NOTIFICATION_CHANNEL_ID = "notification_local";


    public static Boolean sendNotification(Context context, int notify_id, String title, String message, Bitmap bitmap) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is created on every send. The platform keeps a single channel per
                // id, so repeating this does not add channels.
                NotificationChannel channel = new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID,
                        "通知設定",
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("活動和體力恢復時將會推送通知");
                channel.enableLights(true);
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }
            final Notification notification = buildNotification(context, title, message, bitmap);
            // Posting again with the same notify_id replaces the notification already shown under
            // that id.
            notificationManager.notify(notify_id, notification);
            return true;
        }
        return false;
    }

    private static Notification buildNotification(Context context, String title, String message, Bitmap bitmap) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // If MainActivity already exists in the task, the activities above it are closed and it is
        // brought to the front instead of a new copy being stacked.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every notification shares request code 0 and the same intent, so the content intent
        // stays usable for each of them.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setContentTitle(title)
               .setContentText(message)
               // 小アイコン設定
               .setSmallIcon(R.drawable.small_icon)
               .setSound(soundUri)
               // ライト設定
               .setDefaults(Notification.DEFAULT_LIGHTS)
               // ユーザーがタップした際の処理設定
               .setContentIntent(contentIntent)
               // ユーザーがタップすると通知をキャンセル
               .setAutoCancel(true);

        // With no bitmap, the app icon resource is decoded instead. If that also yields null,
        // neither a large icon nor a big picture is set.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
        }
        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
            // The same bitmap serves as both the large icon and the expanded picture, but the
            // expanded style exists only from API 16 onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                final Notification.BigPictureStyle style = new Notification.BigPictureStyle();
                style.bigPicture(bitmap);
                builder.setStyle(style);
            }
        }

        LogUtil.d("NotificationSender", "Notification build title=" + title + " content=" + message);

        // getNotification is the pre-API 16 equivalent of build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build();
        } else {
            return builder.getNotification();
        }
    }
}
