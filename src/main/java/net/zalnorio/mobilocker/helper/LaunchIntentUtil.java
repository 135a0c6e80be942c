package net.zalnorio.mobilocker.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import net.zalnorio.mobilocker.helper.debug.Logger;

/**
 * Reads how the app was launched (the account set-up flow) and asks for the overlay permission.
 */
public class LaunchIntentUtil {

    private static final String TAG = "LaunchIntentUtil";

    /**
     * Boolean extra of a launch by the account set-up flow, which waits for provisioning to finish.
     */
    public static final String EXTRA_SYNCHRONOUS_AUTH = "is_synchronous_auth";

    public static boolean isSynchronousAuthLaunch(Intent launchIntent) {
        // A null intent counts as a normal launch.
        return launchIntent != null && launchIntent.getBooleanExtra(EXTRA_SYNCHRONOUS_AUTH, false);
    }

    /**
     * The account the set-up flow added, named by the account-manager extras, or null.
     */
    public static Account getAddedAccount(Intent launchIntent) {
        // launchIntent must not be null here, unlike in isSynchronousAuthLaunch.
        String name = launchIntent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String type = launchIntent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        // Both name and type are needed to build an Account.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(type)) {
            return null;
        }
        return new Account(name, type);
    }

    /**
     * Passes the launch's own admin extras on to provisioning, marked as a synchronous-auth launch.
     */
    public static void prepareDeviceAdminExtras(Intent launchIntent, PersistableBundle adminExtras) {
        PersistableBundle launchExtras =
                launchIntent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        if (launchExtras != null) {
            // Copied first, so the flag set below overrides any value the launch extras carried.
            adminExtras.putAll(launchExtras);
        }
        adminExtras.putBoolean(EXTRA_SYNCHRONOUS_AUTH, true);
    }

    public static boolean isSystemAlertPermissionGranted(Context context) {
        return PerformChecks.checkOverlayPermissions(context);
    }

    /**
     * Opens the overlay permission screen for this app; the result goes to the fragment when one is
     * given, else to the activity.
     */
    public static void requestSystemAlertPermission(Activity activity, Fragment fragment, int requestCode) {
        // Below API 23 the overlay permission comes with the install, so there is nothing to ask
        // for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            if (fragment != null) {
                // Started from the fragment so its onActivityResult gets the request code.
                fragment.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
        } catch (ActivityNotFoundException e) {
            Logger.log(TAG, "No overlay permission screen");
        }
    }
}
