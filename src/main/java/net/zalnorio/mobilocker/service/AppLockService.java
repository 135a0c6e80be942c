package net.zalnorio.mobilocker.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.app.AppCheckerService;
import net.zalnorio.mobilocker.helper.app.AppHelper;
import net.zalnorio.mobilocker.helper.app.AppLockExecutor;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.notification.NotificationHelper;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

/**
 * The lock service that the drawer's "service" item turns on and off. While it runs, the polling
 * foreground watcher runs and locking is enabled (the choice is kept in pref_enable_lock_service);
 * it shows the lock screen for a package and records unlocks. The overlay binds to it.
 */
public class AppLockService extends Service {
    private static final String TAG = "AppLockService";

    /**
     * Prefixed with the class name, so these actions cannot clash with another component's
     * actions.
     */
    static final String ACTION_START = AppLockService.class.getName() + ".action.start";
    static final String ACTION_RESTART = AppLockService.class.getName() + ".action.restart";
    private static final String CATEGORY_STATE = "net.zalnorio.mobilocker.locker.intent.category.service_start_stop_event";
    private static final String ACTION_STARTED = "net.zalnorio.mobilocker.locker.intent.action.service_started";
    private static final String ACTION_STOPPED = "net.zalnorio.mobilocker.locker.intent.action.service_stopped";
    private static final int NOTIFICATION_ID = 2;

    /**
     * Set in onCreate and cleared in onDestroy. Volatile because isRunning may be called from
     * other threads. isRunning reports only this flag.
     */
    private static volatile boolean running = false;

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public AppLockService getInstance() {
            return AppLockService.this;
        }
    }

    public static boolean isRunning(Context context) {
        return running;
    }

    /**
     * Turns locking on and starts the service.
     */
    public static void start(Context context) {
        // The flag and the preference are set before the start intent is sent, so onStartCommand
        // already sees locking enabled.
        setEnabled(context, true);
        startWith(context, ACTION_START);
    }

    /**
     * Turns locking off and stops the service.
     */
    public static void stop(Context context) {
        setEnabled(context, false);
        // stopService leads to onDestroy, which stops the checker and broadcasts the stop.
        context.stopService(new Intent(context, AppLockService.class));
    }

    /**
     * Starts the watcher afresh, if locking is on.
     */
    public static void restart(Context context) {
        // Does nothing while locking is off, so a restart can never turn locking on. forceRestart
        // does that.
        if (Constants.enableLockService) {
            startWith(context, ACTION_RESTART);
        }
    }

    /**
     * Turns locking on and starts the watcher afresh (e.g. after a password was set).
     */
    public static void forceRestart(Context context) {
        setEnabled(context, true);
        startWith(context, ACTION_RESTART);
    }

    /**
     * Shows the lock screen over packageName, telling it why the app is locked, and counts the
     * block.
     */
    public static void showLocker(String packageName, Context context) {
        Logger.log(TAG, "showLocker: " + packageName);
        // The casts make the boolean overload of putExtra get used for each reason flag.
        Intent intent = LockOverlayService.getLockIntent(context, packageName)
                .putExtra("serverLocked", (boolean) AppHelper.testServerAppLocked(context, packageName))
                .putExtra("usageLocked", (boolean) AppHelper.isLockedByUsage(context, packageName))
                .putExtra("vpnLocked", (boolean) AppHelper.testVpnAppLocked(context, packageName))
                .putExtra("userLocked", (boolean) AppHelper.testAppLocked(context, packageName));
        // This may run while the app is in the background. On newer Android versions such a start
        // is allowed only through startForegroundService, and the service must then call
        // startForeground soon after.
        ContextCompat.startForegroundService(context, intent);
        // Counted on every show, so showing the same package again counts again.
        AppHelper.incrementBlockedCount(context, packageName);
    }

    private static void setEnabled(Context context, boolean enabled) {
        Constants.enableLockService = enabled;
        PrefUtils prefs = new PrefUtils(context);
        prefs.put(R.string.pref_enable_lock_service, enabled);
        prefs.apply();
    }

    private static void startWith(Context context, String action) {
        ContextCompat.startForegroundService(context,
                new Intent(context, AppLockService.class).setAction(action));
    }

    /**
     * Records that the user unlocked packageName, so it stays open until another app comes up.
     */
    public void unlockApp(String packageName) {
        Logger.log(TAG, "unlockApp: " + packageName);
        // Both the shared map and the executor are told, since each keeps its own record of the
        // unlock.
        Constants.unlockMap.put(packageName, true);
        AppLockExecutor.getInstance(this).setUnlockedPackageName(packageName);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        sendStateBroadcast(ACTION_STARTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs first on every start command. A service started with startForegroundService must
        // call startForeground quickly, or the system stops the app. The same id updates the one
        // notification.
        startForeground(NOTIFICATION_ID, buildNotification());
        AppCheckerService checker = AppCheckerService.getInstance(getApplicationContext());
        // The intent is null when the system recreates this sticky service, and that is treated as
        // a plain start. On restart the checker is stopped first, so the start below runs it
        // afresh.
        if (intent != null && ACTION_RESTART.equals(intent.getAction())) {
            checker.stop();
        }
        if (!checker.isStarted()) {
            checker.start();
        }
        // START_STICKY makes the system recreate the service after killing it, passing a null
        // intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Stops the checker so it does not keep polling after the service is gone.
        AppCheckerService.getInstance(getApplicationContext()).stop();
        sendStateBroadcast(ACTION_STOPPED);
        super.onDestroy();
    }

    private void sendStateBroadcast(String action) {
        // setPackage limits the broadcast to this app's own receivers.
        sendBroadcast(new Intent(action).addCategory(CATEGORY_STATE).setPackage(getPackageName()));
    }

    private Notification buildNotification() {
        // On Android 8 and later the channel must exist before a notification can use it.
        String channel = NotificationHelper.createNotificationChannel(this);
        return new NotificationCompat.Builder(this, channel)
                .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.lock_service_running))
                .setOngoing(true)
                .build();
    }
}
