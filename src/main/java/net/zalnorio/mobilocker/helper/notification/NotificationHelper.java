package net.zalnorio.mobilocker.helper.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import net.zalnorio.mobilocker.R;

/**
 * The app's notification channel.
 */
public class NotificationHelper {

    public static final String CHANNEL_ID = "mobilocker_status";

    /**
     * Creates the channel where channels exist (creating it again changes nothing) and returns its
     * id.
     */
    public static String createNotificationChannel(Context context) {
        // Channels exist from Android 8.0 (API 26); below that the id is still returned and
        // builders ignore it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
        return CHANNEL_ID;
    }
}
