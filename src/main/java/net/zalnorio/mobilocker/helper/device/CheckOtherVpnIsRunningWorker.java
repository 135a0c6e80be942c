/*
 * Decides on a schedule whether another VPN has taken over the device and, if so, posts a
 * notification. WorkManager runs the worker every 15 minutes while a network is connected; doWork
 * only checks when the screen is on, and run first skips devices that this app's own preferences
 * mark as using no VPN. The check relies on Device.isSomeVpnIsRunning plus the SOCKS-running
 * preference flag. The VPN-mode helpers read the same split-apps JSON preference, parsed with Gson
 * on each call.
 */
package net.zalnorio.mobilocker.helper.device;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.MainActivity;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.api.model.response.app.VpnSettingsResponse;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

public class CheckOtherVpnIsRunningWorker extends Worker {

    private static final String TAG = "CheckOtherVpnIsRunningWorker";

    public CheckOtherVpnIsRunningWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Always reports success, including when the check was skipped, so WorkManager neither retries
     * nor stops the periodic schedule.
     */
    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // PowerManager.isInteractive exists only from API 20, so older devices always run the
        // check; on newer ones a screen-off period is skipped and picked up on the next 15-minute
        // run.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH || powerManager.isInteractive()) {
            run(context);
        } else {
            Logger.log(TAG, "Skipped because of screen is off");
        }

        return Result.success();
    }

    /**
     * Safe to call repeatedly: the work is unique under the name "CheckOtherVpn", and KEEP leaves
     * an already enqueued request and its timing untouched instead of replacing it.
     */
    public static void setupPeriodically() {
        // 15 minutes is the smallest interval WorkManager accepts for periodic work, and the
        // CONNECTED constraint holds runs back while the device is offline.
        final var workRequest = new PeriodicWorkRequest.Builder(CheckOtherVpnIsRunningWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .build();
        WorkManager.getInstance(LockerApplication.getInstance())
                .enqueueUniquePeriodicWork("CheckOtherVpn", ExistingPeriodicWorkPolicy.KEEP, workRequest);

        Logger.log(TAG, "Installing");
    }

    /**
     * Public so the check can also be triggered directly, outside the worker and without the
     * screen-on test.
     */
    public static void run(Context context) {
        if(isAppOnNonVpnClass(context))
            return;

        Logger.log(TAG, "Started");

        // A detected VPN counts as interference only while the socks-running preference is false;
        // when this app reports its own tunnel as running, no notification is posted.
        if(Device.isSomeVpnIsRunning(context)) {
            var sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            if (!sharedPreferences.getBoolean(context.getString(R.string.pref_key_socks_running), false)) {
                Logger.log(TAG, "Some other vpn is running!");
                showInterfereNotification(context);
            }
        }
    }

    /**
     * Builds a high-importance, auto-cancelling notification whose tap opens MainActivity.
     */
    private static void showInterfereNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String CHANNEL_ID = "";
        // Notification channels exist only from Android O; creating a channel with an ID that is
        // already registered does not add a second channel, so calling this on every detection is
        // harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CHANNEL_ID = "VPN_CHANNEL1";
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Applocker channel",
                    NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.vpn_is_disabled))
                .setContentText(context.getString(R.string.vpn_intefered))
                .setAutoCancel(true);

        Intent resultIntent = new Intent(context, MainActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);

        // A fixed notification id of 0 means a repeated detection replaces the earlier
        // notification instead of stacking new ones.
        mNotificationManager.notify(0, mBuilder.build());
    }

    /**
     * Returns false whenever a SOCKS proxy host is configured. With no host, it returns true when
     * the split-apps JSON is empty, and otherwise whether the parsed split list is empty. For
     * example, host empty and JSON "[]" gives true, while host empty and one parsed entry gives
     * false.
     */
    public static boolean isAppOnNonVpnClass(Context context) {
        PrefUtils prefUtils = new PrefUtils(context);

        boolean isSocksProxyNotUsed = TextUtils.isEmpty(prefUtils.getString(R.string.pref_key_socks_proxy_host, R.string.pref_def_socks_proxy_host));

        String vpnSettingsJsonStr = prefUtils.getString(R.string.pref_key_vpn_split_apps, "");

        if (!vpnSettingsJsonStr.isEmpty() && isSocksProxyNotUsed) {
            Gson gson = new Gson();
            VpnSettingsResponse.SplitList vpnSettings = gson.fromJson(vpnSettingsJsonStr, VpnSettingsResponse.SplitList.class);

            return vpnSettings.isEmpty();
        }

        return isSocksProxyNotUsed;
    }

    /**
     * Parses the split-apps list and returns true as soon as any entry's server id equals -2; an
     * empty preference or no matching entry gives false.
     */
    public static boolean isOnLocalFiltering(Context context) {
        PrefUtils prefUtils = new PrefUtils(context);

        String vpnSettingsJsonStr = prefUtils.getString(R.string.pref_key_vpn_split_apps, "");

        if (!vpnSettingsJsonStr.isEmpty()) {
            Gson gson = new Gson();
            VpnSettingsResponse.SplitList vpnSettings = gson.fromJson(vpnSettingsJsonStr, VpnSettingsResponse.SplitList.class);

            for (int i = 0; i < vpnSettings.size(); i++) {
                if (vpnSettings.get(i).server.id == -2)
                    return true;
            }
        }

        return false;
    }
}
