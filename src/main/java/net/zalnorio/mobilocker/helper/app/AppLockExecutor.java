package net.zalnorio.mobilocker.helper.app;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import java.util.List;

import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.service.AppLockService;
import net.zalnorio.mobilocker.service.LockOverlayService;

/**
 * Decides, for each foreground package the watchers report (AppCheckerService polling, the
 * accessibility service), whether the lock screen is shown: a locked app gets it unless the user
 * just unlocked it; any other app hides it. Keeps the last package and the unlocked one.
 */
public class AppLockExecutor {
    private static final String TAG = "AppLockExecutor";

    private static AppLockExecutor instance;

    private final Context context;
    private String lastPackageName = "";
    private String unlockedPackageName;
    private boolean lockerForLastPackageNameShown;

    private AppLockExecutor(Context context) {
        // The application context, so the singleton keeps no activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Only the first caller's context is used; later ones are ignored.
     */
    public static synchronized AppLockExecutor getInstance(Context context) {
        if (instance == null) {
            instance = new AppLockExecutor(context);
        }
        return instance;
    }

    /**
     * @param packageName     the package now in the foreground
     * @param ignoredPackages packages that come up over an app without leaving it (e.g. the
     *                        keyboard); they change nothing
     */
    public synchronized void checkPackageChanged(String packageName, List<String> ignoredPackages) {
        // While a gate is off, no state changes, so the last package is not updated either.
        if (!Constants.READY_TO_BLOCK || !Constants.enableLockService || packageName == null) {
            return;
        }
        // The lock screen and the main screen are this app; the overlay keeps itself over them.
        if (packageName.equals(context.getPackageName())
                || (ignoredPackages != null && ignoredPackages.contains(packageName))) {
            return;
        }

        // lastPackageName starts as "", so the first package seen always counts as a change.
        boolean changed = !packageName.equals(lastPackageName);
        if (changed) {
            Logger.log(TAG, "Foreground: " + lastPackageName + " -> " + packageName);
            lastPackageName = packageName;
            lockerForLastPackageNameShown = false;
            // Leaving the unlocked app locks it again for next time.
            if (!packageName.equals(unlockedPackageName)) {
                // Returning straight to the unlocked package keeps it unlocked; any other package
                // ends the unlock.
                unlockedPackageName = null;
                Constants.unlockMap.clear();
            }
        } else if (lockerForLastPackageNameShown) {
            // Same package with the lock already shown: repeated polls do not show it again.
            return;
        }

        // An unlock through unlockMap counts the same as unlockedPackageName.
        if (packageName.equals(unlockedPackageName) || Boolean.TRUE.equals(Constants.unlockMap.get(packageName))) {
            return;
        }

        // Shown on a change, and again for the same package once
        // setLockerForLastPackageNameShown(false) is called.
        if (AppHelper.testBothAppLocked(context, packageName)) {
            lockerForLastPackageNameShown = true;
            AppLockService.showLocker(packageName, context);
        } else if (changed) {
            Intent intent = new Intent(context, LockOverlayService.class)
                    .setAction(LockOverlayService.ACTION_NOTIFY_PACKAGE_CHANGED)
                    .putExtra(LockOverlayService.EXTRA_PACKAGENAME, packageName);
            // Started as a foreground service, so the service has to call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(context, intent);
        }
    }

    public synchronized String getLastPackageName() {
        return lastPackageName;
    }

    /**
     * True once the lock screen for the last package was shown and passed; false lets it show
     * again on the next check.
     */
    public synchronized void setLockerForLastPackageNameShown(boolean shown) {
        lockerForLastPackageNameShown = shown;
    }

    /**
     * Stays unlocked until the foreground moves to another package that is neither this app nor an
     * ignored one.
     */
    public synchronized void setUnlockedPackageName(String packageName) {
        unlockedPackageName = packageName;
    }
}
