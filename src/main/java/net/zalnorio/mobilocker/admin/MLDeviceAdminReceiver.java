package net.zalnorio.mobilocker.admin;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.MainActivity;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.api.ApiClient;
import net.zalnorio.mobilocker.api.AppInterface;
import net.zalnorio.mobilocker.api.callback.EmptyCallback;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.admin.DeviceOwnerUtils;
import net.zalnorio.mobilocker.helper.knox.SAUtils;
import net.zalnorio.mobilocker.helper.notification.SimpleNotification;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

/**
 * Main class for handling Device Administrator events and intents
 */

public class MLDeviceAdminReceiver extends DeviceAdminReceiver {

    private static final String TAG = "MLDeviceAdminReceiver";
    private static final String LOGS_DIR = "logs";
    private static final String FAILED_PASSWORD_LOG_FILE = "failed_pw_attempts_timestamps.log";
    private static final int PASSWORD_FAILED_NOTIFICATION_ID = 102;
    private static final int CHANGE_PASSWORD_NOTIFICATION_ID = 101;
    public static final String ACTION_PASSWORD_REQUIREMENTS_CHANGED =
            "com.afwsamples.testdpc.policy.PASSWORD_REQUIREMENTS_CHANGED";
    ComponentName deviceAdmin;
    DevicePolicyManager devicePolicyManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Password requirement changes and boot completion are consumed without further handling
        switch (intent.getAction()) {
            case ACTION_PASSWORD_REQUIREMENTS_CHANGED:
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                break;
            // Every other action must reach super, which dispatches to onEnabled, onDisabled,
            // onDisableRequested and the bugreport callbacks below.
            default:
                super.onReceive(context, intent);
        }
    }

    /**
     * Called after the user's profile is created.
     * <p>Sets the name of the managed profile and, on Android M and above, grants this app
     * the runtime permissions it requests.
     */
    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        // We need to use the DevicePolicyManager to get some system features
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context
                .DEVICE_POLICY_SERVICE);
        ComponentName component = getComponentName(context);

        if (manager != null) {
            // Set the profile name for the managed profile which is shown as the contact badge
            manager.setProfileName(component, "MobiLocker");
        }

        // setPermissionGrantState exists from Android M, so earlier releases skip the grant step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            autoGrantRequestedPermissionsToSelf(context);
        }
    }

    @Override
    public void onBugreportSharingDeclined(Context context, Intent intent) {
        Log.i(TAG, "Bugreport sharing declined");
        SimpleNotification.showNotification(context, R.string.bugreport_title,
                context.getString(R.string.bugreport_sharing_declined), 1);
    }

    @Override
    public void onBugreportShared(Context context, Intent intent, final String bugreportFileHash) {
        Log.i(TAG, "Bugreport shared, hash: " + bugreportFileHash);
        // Obtain the URI from the intent, this allows us to access the contents of the bugreport
        final Uri bugreportUri = intent.getData();
        // Retrieving a file based on an URI is a potentially slow operation, do this asynchronously
        final PendingResult result = goAsync();
        // goAsync keeps the broadcast alive after onBugreportShared returns. doInBackground
        // returns a message both on success and on IOException, so onPostExecute reaches
        // result.finish() on those paths.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    ParcelFileDescriptor bugreport = context.getContentResolver().openFileDescriptor
                            (bugreportUri, "r");
                    FileInputStream inputStream = new FileInputStream(bugreport.getFileDescriptor());
                    // Save the bugreport to the app's external files directory
                    File bugreportFile = new File(context.getExternalFilesDir(null),
                            bugreportUri.getLastPathSegment());
                    OutputStream output = new FileOutputStream(bugreportFile);
                    // Copies in 1024-byte chunks until read returns -1 at end of stream. Only the
                    // bytes actually read are written.
                    byte[] buffer = new byte[1024];
                    int length;
                    // Copy over the file
                    while ((length = inputStream.read(buffer)) != -1) {
                        output.write(buffer, 0, length);
                    }
                    inputStream.close();
                    output.close();
                    return context.getString(R.string.received_bugreport, bugreportFile.getPath(),
                            bugreportFileHash);
                } catch (IOException e) {
                    e.printStackTrace();
                    return context.getString(R.string.received_bugreport_failed_retrieval);
                }
            }

            @Override
            protected void onPostExecute(String message) {
                SimpleNotification.showNotification(context, R.string.bugreport_title,
                        message, 1);
                result.finish();
            }
        }.execute();
    }

    @Override
    public void onBugreportFailed(Context context, Intent intent, int failureCode) {
        String failureReason;
        switch (failureCode) {
            case DeviceAdminReceiver.BUGREPORT_FAILURE_FILE_NO_LONGER_AVAILABLE:
                // The file is no longer available, for example because the maximum number of
                // bugreports was exceeded
                failureReason =
                        context.getString(R.string.bugreport_failure_file_no_longer_available);
                break;
            default:
                // Any other reason is reported as a failure to complete the bugreport
                failureReason = context.getString(R.string.bugreport_failure_failed_completing);
                break;
        }
        Log.i(TAG, "Bugreport failed: " + failureReason);
        SimpleNotification.showNotification(context, R.string.bugreport_title,
                context.getString(R.string.bugreport_failure_message, failureReason),
                1);
    }

    /**
     * Grants this app all the runtime permissions it has declared in its manifest.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void autoGrantRequestedPermissionsToSelf(Context context) {
        DevicePolicyManager devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(
                        Context.DEVICE_POLICY_SERVICE);
        String packageName = context.getPackageName();
        ComponentName admin = getComponentName(context);
        // An unknown package yields an empty list, so the loop then does nothing.
        for (String permission : getRuntimePermissions(context.getPackageManager(), packageName)) {
            boolean success;
            try {
                // A null DevicePolicyManager counts as a failed grant and is logged for each
                // permission instead of throwing.
                success = devicePolicyManager != null
                        && devicePolicyManager.setPermissionGrantState(admin, packageName, permission,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                if (success == false) {
                    Log.e(TAG, "Failed to auto grant permission to self: " + permission);
                }
            } catch (SecurityException e) {
                Logger.log(TAG, "Failed to auto grant permission to self: " + permission);
            }

        }
    }

    /**
     * Returns a list of runtime permissions the given package requests.
     * @param packageManager {@link PackageManager} to fetch the permissions from
     * @param packageName name of the package
     * @return List of permissions requested
     */
    public static List<String> getRuntimePermissions(PackageManager packageManager,
                                                     String packageName) {
        List<String> permissions = new ArrayList<>();
        PackageInfo packageInfo;
        try {
            // GET_PERMISSIONS is required for requestedPermissions to be filled in. Without it the
            // field stays null and the list comes back empty.
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager
                    .GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not retrieve info about the package: " +
                    packageName, e);
            return permissions;
        }

        // requestedPermissions is null for a package that declares no permissions.
        if (packageInfo != null && packageInfo.requestedPermissions != null) {
            for (String permission : packageInfo.requestedPermissions) {
                if (isRuntimePermission(packageManager, permission)) {
                    permissions.add(permission);
                }
            }
        }

        return permissions;
    }

    /**
     * Returns true if the permission can be granted at runtime.
     * @param packageManager {@link PackageManager} to fetch the permission info from
     * @param permission permission string used to fetch the {@link PermissionInfo}
     * @return true if this permission can be granted at runtime
     */
    public static boolean isRuntimePermission(PackageManager packageManager, String permission) {
        try {
            PermissionInfo info = packageManager.getPermissionInfo(permission, 0);
            // protectionLevel carries flag bits above the base level. Masking with
            // PROTECTION_MASK_BASE makes a dangerous permission with extra flags still compare
            // equal to PROTECTION_DANGEROUS.
            return info != null && (info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) ==
                    PermissionInfo.PROTECTION_DANGEROUS;
        } catch (PackageManager.NameNotFoundException e) {
            // A permission name the system does not know counts as not runtime, so it is skipped.
            Log.i(TAG, "Could not retrieve info about the permission: " + permission);
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public String onChoosePrivateKeyAlias (Context context, Intent intent, int uid, Uri uri, String
            alias){
        // Returning null leaves the normal key alias choice to the user.
        if (uid == android.os.Process.myUid()){
            // If the calling uid is this app's own, do not override alias selection.
            return null;
        }

        // A missing key and an empty string are treated alike, and neither overrides the choice.
        String overrideAlias = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("override_key_selection", null);

        if (!TextUtils.isEmpty(overrideAlias)) {
            Toast.makeText(context, "Substituting private key alias: " + "\"" + overrideAlias + "\"",
                    Toast.LENGTH_LONG).show();
            return overrideAlias;
        }
        return null;
    }

    /**
     * Gets the {@link ComponentName} of this app's {@link DeviceAdminReceiver}.
     */
    public static ComponentName getComponentName(Context context) {
        // The class is named by string, so this must match this class's fully qualified name if it
        // is moved or renamed.
        return new ComponentName(context.getApplicationContext(), "net.zalnorio.mobilocker" +
                ".admin.MLDeviceAdminReceiver");
    }



    private void showToast(Context context, CharSequence msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onEnabled(Context context, Intent intent) {
        ApiClient.getClient().create(AppInterface.class).notifyDeviceAdminGained(Constants.uuid).enqueue(new EmptyCallback<>());

        showToast(context, context.getString(R.string.app_name) + " Device Administrator Enabled.");
        Intent mainIntent = new Intent(LockerApplication.getInstance(), MainActivity.class);
        // The application context has no task of its own, and starting an activity from a
        // non-activity context without FLAG_ACTIVITY_NEW_TASK throws.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LockerApplication.getInstance().startActivity(mainIntent);
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // The system shows the returned text in its deactivation confirmation. The warning is used
        // when the preference forbids deactivation.
        PrefUtils prefUtils = new PrefUtils(context);
        Resources res = context.getResources();
        CharSequence message;
        boolean allow = prefUtils.getBoolean(R.string.pref_key_allow_deactivate_admin,
                R.bool.pref_def_allow_deactivate_admin);
        if (!allow) {
            message = res.getString(R.string.device_admin_removal_warning);
        } else {
            message = res.getString(R.string.device_admin_removal_confirmation);
        }
        return message;
    }

    @Override
    public void onDisabled(final Context context, Intent intent) {
        super.onDisabled(context, intent);
        Constants.READY_TO_BLOCK = false;

        PrefUtils prefUtils = new PrefUtils(context);
        boolean allow = prefUtils.getBoolean(R.string.pref_key_allow_deactivate_admin,
                R.bool.pref_def_allow_deactivate_admin);

        // Proxy cleanup goes through Knox only when Constants.KNOX_AVAILABLE is set. Device-owner
        // cleanup below is a separate, independent check.
        if (Constants.KNOX_AVAILABLE){
            SAUtils.disableProxy(Constants.edm);
        }

        if (Constants.TEST_DEVICE_OWNER){
            // The global proxy API on DevicePolicyManager exists from Lollipop, so older releases
            // skip this step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                DeviceOwnerUtils.removeGlobalProxy(context);
            }
        }

        Logger.log(TAG, context.getString(R.string.app_name) + " has lost device admin");
        // enqueue returns at once and the request completes after this method returns, so the
        // toast and wipe prompt do not wait for the server.
        ApiClient.getClient().create(AppInterface.class).notifyDeviceAdminLost(Constants.uuid).enqueue(new EmptyCallback<>());
        showToast(context, "WARNING!  You have disabled " + context.getString(R.string.app_name) + ".  Notifying Manager");
        // The wipe prompt appears only when both the stored preference and
        // Constants.ALLOW_DEACTIVATE forbid deactivation. If either allows it, the else branch
        // only logs.
        if (!allow && !Constants.ALLOW_DEACTIVATE) {
            Logger.log(TAG, context.getString(R.string.app_name) + " has lost device admin. Attempting to wipe data.");
            // This reuses the text the system showed before deactivation, so the dialog asks with
            // the same warning or confirmation string that the preference selected.
            String message = onDisableRequested(context, intent).toString();

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both buttons share this listener. Only the positive button wipes, and the
                    // negative button does nothing.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                        if (dpm != null) {
                            // Passing 0 as flags requests a wipe with none of the optional extras,
                            // such as external storage.
                            dpm.wipeData(0);
                        }
                    }
                }
            };
            // A receiver Context has no window token, so the dialog goes in an overlay window, as
            // the lock screen does. Catching RuntimeException keeps onDisabled from crashing after
            // the server has already been notified.
            try {
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton("Yes", listener)
                        .setNegativeButton("No", listener)
                        .create();
                dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
                dialog.show();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            Logger.log(TAG, context.getString(R.string.app_name) + " has lost device admin. Not wiping data");
        }

    }

    public void disableDeviceCamera() {
        // The Context lookup fills the devicePolicyManager field, which the no-argument lookup
        // below reuses. The camera policy is written only when it is not already disabled.
        getActiveComponentName(LockerApplication.getInstance());
        if (!devicePolicyManager.getCameraDisabled(getActiveComponentName())) {
            devicePolicyManager.setCameraDisabled(getActiveComponentName(), true);
        }

    }

    /**
     * This lazily fills the devicePolicyManager field, which the no-argument overload then reuses.
     * It returns null when there are no active admins.
     */
    private ComponentName getActiveComponentName(Context context) {
        if (devicePolicyManager == null) {
            devicePolicyManager = (DevicePolicyManager) context.getSystemService
                    (Context
                            .DEVICE_POLICY_SERVICE);
        }

        ComponentName lastActiveAdmin = null;

        List<ComponentName> activeAdmins = null;
        if (devicePolicyManager != null) {
            activeAdmins = devicePolicyManager.getActiveAdmins();
        }

        // Take the last of the active admins
        if (activeAdmins != null) {
            // The result depends on the order of getActiveAdmins; with one active admin it is that
            // admin.
            for (ComponentName admin : activeAdmins) {
                lastActiveAdmin = admin;
            }
        }
        return lastActiveAdmin;
    }

    private ComponentName getActiveComponentName() {

        // Unlike the Context overload, this never fills the field itself, so it returns null until
        // the field is set.
        if (devicePolicyManager == null) {
            return null;
        }

        ComponentName lastActiveAdmin = null;

        List<ComponentName> activeAdmins = null;
        if (devicePolicyManager != null) {
            activeAdmins = devicePolicyManager.getActiveAdmins();
        }

        // Take the last of the active admins
        if (activeAdmins != null) {
            for (ComponentName admin : activeAdmins) {
                lastActiveAdmin = admin;
            }
        }
        return lastActiveAdmin;
    }
}
