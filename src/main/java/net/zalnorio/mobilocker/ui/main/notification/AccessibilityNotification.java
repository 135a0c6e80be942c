/*
 * Posts or clears one ongoing status notification, always under the same id, so each call replaces
 * the previous one. showNotification reads two preferences and either cancels all of the app's
 * notifications or picks one of three states from its ifRunning argument and the static flags in
 * Constants. changeToActive and changeToTampered post the locked or the tampering state directly,
 * without consulting preferences or flags. Each path gets the channel id from
 * NotificationHelper.createNotificationChannel before building, and every posted notification
 * opens LoginActivity when tapped.
 */
package net.zalnorio.mobilocker.ui.main.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import net.zalnorio.mobilocker.LoginActivity;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.notification.NotificationHelper;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

/**
 * Only static methods and no fields besides the log tag, so the state on screen lives in the
 * posted notification and in Constants.
 */
public class AccessibilityNotification {

    private static final String TAG = "AccessibilityNotification";

    /**
     * ifRunning is unboxed in the branch tests, so a null value throws NullPointerException
     * whenever the notification is enabled; the outcome is either a cancel or a notify on the
     * fixed id, nothing is returned.
     */
    public static void showNotification(Context context, Boolean ifRunning) {

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The returned id is passed both to the builder constructor and to setChannelId in every
        // branch below.
        String NOTIFICATION_CHANNEL_ID = NotificationHelper.createNotificationChannel(context);

        PrefUtils prefUtils = new PrefUtils(context);

        boolean hideIcon = prefUtils.getBoolean(R.string.pref_key_hide_notification_icon, R.bool.pref_def_hide_notification_icon);
        boolean showNotification = prefUtils.getBoolean(R.string.pref_key_show_notification, R.bool.pref_def_show_notification);

        Logger.log(TAG, "Notification Status: Icon: " + hideIcon + " Notification: " + showNotification);

        // Either preference disables it: hideIcon true or showNotification false calls cancelAll,
        // which removes every notification this app has posted, not only the one under the fixed
        // id.
        if (hideIcon || !showNotification) {
            mNotificationManager.cancelAll();
        } else {

            Intent intent = new Intent(context, LoginActivity.class);
            // Request code 0 and no flags; the same tap target, LoginActivity, is built the same
            // way in all three methods.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

            Resources res = context.getResources();
            Notification mNotification = null;

            // Three states: with ifRunning and READY_TO_BLOCK both true, tamperingDetected chooses
            // between locked and tampering; any other combination, for example ifRunning false,
            // falls to the open-lock not-functioning state with its own icon.
            if (ifRunning && Constants.READY_TO_BLOCK && !Constants.tamperingDetected) {

                mNotification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setTicker(res.getString(R.string.notification_title))
                        .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                        .setChannelId(NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(res.getString(R.string.notification_title))
                        .setContentText(res.getString(R.string.notification_state_locked))
                        .setContentIntent(pIntent)
                        .setOngoing(true).build();

            } else if (ifRunning && Constants.READY_TO_BLOCK && Constants.tamperingDetected) {
                // ContextCompat.getColor is used from API 23 (M) upward and Resources.getColor
                // below it; both resolve the same flat_red colour used to tint this state.
                int color = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? ContextCompat.getColor(context, R.color.flat_red) : context.getResources().getColor(R.color.flat_red);

                mNotification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setTicker(res.getString(R.string.notification_title))
                        .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                        .setColor(color)
                        .setChannelId(NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(res.getString(R.string.notification_title))
                        .setContentText(res.getString(R.string.notification_state_tampering_detected))
                        .setContentIntent(pIntent)
                        .setOngoing(true).build();

            } else {

                mNotification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setTicker(res.getString(R.string.notification_title))
                        .setSmallIcon(R.drawable.ic_lock_open_white_24dp)
                        .setChannelId(NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(res.getString(R.string.notification_title))
                        .setContentText(res.getString(R.string.notification_state_not_functioning))
                        .setContentIntent(pIntent)
                        .setOngoing(true).build();
            }


            // Posting again with the same id replaces the current notification instead of adding a
            // second one, which is also how changeToActive and changeToTampered overwrite it.
            mNotificationManager.notify(11259186, mNotification);
        }
    }

    /**
     * Builds the same notification as the locked branch of showNotification, but posts it
     * regardless of the two notification preferences and the Constants flags.
     */
    public static void changeToActive(Context context) {
        String NOTIFICATION_CHANNEL_ID = NotificationHelper.createNotificationChannel(context);
        Intent intent = new Intent(context, LoginActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

        Resources res = context.getResources();
        Notification mNotification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setTicker(res.getString(R.string.notification_title))
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                .setContentTitle(res.getString(R.string.notification_title))
                .setContentText(res.getString(R.string.notification_state_locked))
                .setContentIntent(pIntent)
                .setOngoing(true).build();
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(11259186, mNotification);
    }

    /**
     * Matches the tampering branch of showNotification, red tint included, but skips the
     * preference checks and flag tests.
     */
    public static void changeToTampered(Context context) {

        int color = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? ContextCompat.getColor(context, R.color.flat_red) : context.getResources().getColor(R.color.flat_red);
        Intent intent = new Intent(context, LoginActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

        Resources res = context.getResources();
        Notification mNotification;
        String NOTIFICATION_CHANNEL_ID = NotificationHelper.createNotificationChannel(context);

        mNotification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setTicker(res.getString(R.string.notification_title))
                .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .setColor(color)
                .setContentTitle(res.getString(R.string.notification_title))
                .setContentText(res.getString(R.string.notification_state_tampering_detected))
                .setContentIntent(pIntent)
                .setOngoing(true).build();
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(11259186, mNotification);
    }

}
