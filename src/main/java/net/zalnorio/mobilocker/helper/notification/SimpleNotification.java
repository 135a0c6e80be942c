package net.zalnorio.mobilocker.helper.notification;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import net.zalnorio.mobilocker.R;

/**
 * A plain notification with a title and a message.
 */
public class SimpleNotification {

    public static void showNotification(Context context, int titleResId, String message, int notificationId) {
        // The channel is created on every call, so a notification is never posted to a channel
        // that does not exist yet.
        String channelId = NotificationHelper.createNotificationChannel(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(titleResId))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A second call with the same id replaces the earlier notification.
        manager.notify(notificationId, builder.build());
    }
}
