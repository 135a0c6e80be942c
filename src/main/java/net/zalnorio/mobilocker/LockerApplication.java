/*
 * Process-wide setup that loads stored settings into the static Constants fields, builds the maps
 * of locked and server-blocked packages, and then decides whether to start the VPN. onCreate
 * records the singleton, sets Realm's default configuration, runs init, schedules sync and finally
 * calls initVPNSettings. init is static and takes any Context; each call replaces the package maps
 * with fresh ones, so it can be run again to rebuild state from storage. Other code reads the
 * results through Constants and the two public static flags here.
 */
package net.zalnorio.mobilocker;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.alreria.app.service.AlreRiaVpnService;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.zalnorio.mobilocker.admin.MLDeviceAdminReceiver;
import net.zalnorio.mobilocker.api.model.response.app.VpnSettingsResponse;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.db.Migration;
import net.zalnorio.mobilocker.db.model.App;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.PerformChecks;
import net.zalnorio.mobilocker.helper.app.AppHelper;
import net.zalnorio.mobilocker.helper.app.Apps;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.CheckOtherVpnIsRunningWorker;
import net.zalnorio.mobilocker.helper.device.Device;
import net.zalnorio.mobilocker.helper.device.camera.CameraApps;
import net.zalnorio.mobilocker.helper.device.camera.CameraManager;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.helper.usage.UsageStats;
import net.zalnorio.mobilocker.receivers.BootCompleteReceiver;
import net.zalnorio.mobilocker.receivers.PackageInstalledReceiver;
import net.zalnorio.mobilocker.receivers.UserPresentReceiver;
import net.zalnorio.mobilocker.ui.main.notification.AccessibilityNotification;

public class LockerApplication extends Application {
    /**
     * Set in onCreate and returned by getInstance; it is null until onCreate has run.
     */
    private static LockerApplication instance = null;
    private static final String TAG = "LockerApplication";

    /**
     * Starts as true and is read by LicenseCheckActivity; nothing in this class changes it.
     */
    public static Boolean LicenseActive = true;
    /**
     * Overwritten from preferences during init, so this initial value only holds until then.
     */
    public static Boolean serverForceLock = true;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Realm.init must come before building the configuration; schemaVersion 4 with Migration
        // lets Realm upgrade a database stored under an older schema version.
        Realm.init(this);
        RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(4) // Database version
                .migration(new Migration())
                .name("mobilocker.realmdb")
                .build();
        // Later Realm.getDefaultInstance calls, such as the one in onTerminate, open this named
        // database.
        Realm.setDefaultConfiguration(config);

        Logger.log(TAG, "Initializing App");
        init(this);
        BootCompleteReceiver.scheduleSync(this);
        Logger.log(TAG, "Starting APP");
        Logger.log(TAG, "Initializing VPN");
        initVPNSettings();
    }

    /**
     * Reads preferences and resources into Constants, grants permissions when running as device
     * owner, and fills the lock maps from the app and server-app lists.
     */
    public static void init(Context context) {
        Resources resources = context.getResources();

        PrefUtils pref = new PrefUtils(context);

        Constants.IS_KINDLE = Device.isKindle();

        try {
            // If the stored value under this key isn't a boolean, the read throws
            // ClassCastException and the resource default is used instead.
            Constants.MULTIPLE_USER_BLOCK = pref.getBoolean(R.string.pref_key_android_multiple_user_block, R.bool.pref_def_android_multiple_user_block);
        } catch (ClassCastException e) {
            Constants.MULTIPLE_USER_BLOCK = resources.getBoolean(R.bool.pref_def_android_multiple_user_block);
        }
        try {
            Logger.log(TAG, "Firebase Token: " + FirebaseInstanceId.getInstance().getToken());
            // The token is looked up again for each use; if it is null here, nothing is stored and
            // FIREBASE_TOKEN keeps whatever value it had.
            if(FirebaseInstanceId.getInstance().getToken()!=null) {
                pref.put(R.string.pref_key_firebase_token, FirebaseInstanceId.getInstance().getToken());
                Constants.FIREBASE_TOKEN = FirebaseInstanceId.getInstance().getToken();
            }
        } catch (Exception ex) {
            // If the Firebase token lookup throws, no token is kept and the rest of init goes on.
            ex.printStackTrace();
        }
        FirebaseApp.initializeApp(context);
        // The topic name is the application_id string, so every install sharing that id joins the
        // same topic.
        FirebaseMessaging.getInstance().subscribeToTopic(resources.getString(R.string.application_id));
        Logger.log(TAG, "Multiple Users Blocked? " + Constants.MULTIPLE_USER_BLOCK);
        // A separately named preferences file, distinct from the default preferences read later
        // through PreferenceManager and PrefUtils.prefs.
        SharedPreferences prefs = context.getSharedPreferences("net.zalnorio.mobilocker.locker.prefs.default", Context.MODE_PRIVATE);
        AppHelper.getInstalledPackages(context);

        Set<String> vpnAppsFilter;

       // Copied into a new HashSet because the set returned by getStringSet must not be modified,
       // and entries are added to it below.
       vpnAppsFilter = new HashSet<>(prefs.getStringSet(context.getString(R.string.pref_key_socks_allowed_apps), new HashSet<String>()));

        String vpnServerAppJson = prefs.getString(context.getString(R.string.pref_key_vpn_split_apps), "");
        // An empty string means no split-tunnel list is stored, and only the socks-allowed apps
        // are used.
        if (!TextUtils.isEmpty(vpnServerAppJson)) {
            VpnSettingsResponse.SplitList serverAppList = new Gson().fromJson(vpnServerAppJson, VpnSettingsResponse.SplitList.class);
            for (VpnSettingsResponse.AppServers sapps : serverAppList) {
                // Entries whose server id is -1 are skipped; e.g. with entries for servers 3 and
                // -1, only the apps listed under server 3 join the allowed set.
                if (sapps.server.id != -1) {
                    vpnAppsFilter.addAll(sapps.apps);
                }
            }
        }

        // The allowed set now holds the socks-allowed apps plus the apps of every split-tunnel
        // entry with a real server.
        Apps.populateVpnAllowedApps(vpnAppsFilter);
        // Add disallowed apps
        Apps.populateVpnDisallowedApps(context);
        HashSet<String> cameraFilter;

        // Copied for the same reason as the VPN filter, giving CameraApps its own set.
        cameraFilter = new HashSet<>(prefs.getStringSet(context.getString(R.string.pref_key_camera_allowed_apps), new HashSet<String>()));

        CameraApps.populateCameraApps(cameraFilter);

        Constants.TAMPERING_DETECTION_ENABLED = pref.getBoolean(R.string.pref_key_android_tampering_detection, R.bool.pref_def_android_tampering_detection);

        Constants.ALLOW_DEACTIVATE              = pref.getBoolean(R.string.pref_key_allow_deactivate_admin,
                R.bool.pref_def_allow_deactivate_admin);
        Constants.CAMERA_ACCESS_PER_APP         = pref.getBoolean(R.string.pref_key_android_camera_access_per_app,
                R.bool.pref_def_android_camera_access_per_app);
        // UsageStatsManager needs API 21; on older versions Constants.usm is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Constants.usm = UsageStats.getUsageStatsManager(context);
        }
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String idgenerated = "idgenerated";
        // An empty string here means no id has been stored yet under "idgenerated".
        Constants.uuid = mPrefs.getString(idgenerated, "");
        Constants.DEVICE_PHONE_NUMBER = mPrefs.getString("DEVICE_PHONE_NUMBER", "");
        Logger.log(TAG, "UUID: " + Constants.uuid);
        // "NEVER" stands in the log when no sync time has been stored.
        Constants.LAST_SYNC_TIMESTAMP = pref.getString(R.string.pref_last_sync, "NEVER");
        Logger.log(TAG, "Last Sync Init: " + Constants.LAST_SYNC_TIMESTAMP);

        serverForceLock = pref.getBoolean(R.string.pref_enable_server_force_lock, R.bool.pref_def_enable_server_force_lock);
        Constants.enableLockService = pref.getBoolean(R.string.pref_enable_lock_service, R.bool.pref_def_enable_lock_service);
        Constants.tamperingDetected = pref.getBoolean(R.string.pref_key_android_tampering_detected, R.bool.pref_def_android_tampering_detected);
        Constants.BROWSER_LOGIN = pref.getBoolean(R.string.pref_key_android_browser_login, R.bool.pref_def_android_browser_login);
        Constants.ACCESSIBILITY_SERVICE_NAME = resources.getString(R.string.accessibility_service_name);

        // DEVICE_POLICY_SERVICE is the Context constant, reachable here because this class extends
        // Application.
        Constants.devicePolicyManager = (DevicePolicyManager) context.getSystemService(DEVICE_POLICY_SERVICE);
        Constants.adminMobiLocker = new ComponentName(context, MLDeviceAdminReceiver.class);

        // Check if we are device owner
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try { // Check if we are a device owner and are in Device Admin
                // isDeviceOwnerApp needs API 18, which the check above ensures; when it returns
                // false, no permissions are granted and TEST_DEVICE_OWNER is left as it was.
                if (Constants.devicePolicyManager.isDeviceOwnerApp(context.getPackageName())) {
                    // Set Test Device owner to true
                    Constants.TEST_DEVICE_OWNER = true;

                    // Inititialize the data need for permission matching
                    String packageName = context.getPackageName();
                    ComponentName componentName = MLDeviceAdminReceiver.getComponentName(context);
                    PackageManager mPackageManager = context.getPackageManager();
                    // The runtime permissions come from MLDeviceAdminReceiver; each is granted in
                    // its own try so one SecurityException doesn't stop the rest.
                    List<String> permissions = MLDeviceAdminReceiver.getRuntimePermissions(mPackageManager, packageName);

                    // Auto grant all the permissions
                    for (String permission : permissions) {
                        // Auto grant all the permissions
                        try {
                           // setPermissionGrantState needs API 23; below that each permission is
                           // only logged. A false return means the grant was refused.
                           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                boolean success = Constants.devicePolicyManager.setPermissionGrantState(componentName, packageName, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                                if (!success) {
                                    Logger.log(TAG, "Failed to auto grant permission to self: " + permission);
                                } else {
                                    Logger.log(TAG, "Successfully granted permission to self: " + permission);
                                }
                            } else {
                                Logger.log(TAG, "API level not high enough to grant permissions: " + Build.VERSION.SDK_INT + " Looking for: 23");

                            }
                        } catch (SecurityException ese) {
                            Logger.log(TAG, "Security ERROR: Failed to auto grant permission to self: " + permission);
                        }
                    }
                    // PACKAGE_USAGE_STATS and SYSTEM_ALERT_WINDOW are granted separately after the
                    // list, each in its own try, so a failure for one still lets the other be
                    // attempted.
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            boolean success = Constants.devicePolicyManager.setPermissionGrantState(componentName, packageName, Manifest.permission.PACKAGE_USAGE_STATS, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                            if (!success) {
                                Logger.log(TAG, "Failed to auto grant permission to self: " + Manifest.permission.PACKAGE_USAGE_STATS);
                            } else {
                                Logger.log(TAG, "Successfully granted permission to self: " + Manifest.permission.PACKAGE_USAGE_STATS);
                            }
                        } else {
                            Logger.log(TAG, "API level not high enough to grant permissions: " + Build.VERSION.SDK_INT + " Looking for: 23");

                        }
                    } catch (SecurityException ese) {
                        Logger.log(TAG, "Security ERROR: Failed to auto grant permission to self: " + Manifest.permission.PACKAGE_USAGE_STATS);
                    }
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            boolean success = Constants.devicePolicyManager.setPermissionGrantState(componentName, packageName, Manifest.permission.SYSTEM_ALERT_WINDOW, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                            if (!success) {
                                Logger.log(TAG, "Failed to auto grant permission to self: " + Manifest.permission.SYSTEM_ALERT_WINDOW);
                            } else {
                                Logger.log(TAG, "Successfully granted permission to self: " + Manifest.permission.SYSTEM_ALERT_WINDOW);
                            }
                        } else {
                            Logger.log(TAG, "API level not high enough to grant permissions: " + Build.VERSION.SDK_INT + " Looking for: 23");

                        }
                    } catch (SecurityException ese) {
                        Logger.log(TAG, "Security ERROR: Failed to auto grant permission to self: " + Manifest.permission.SYSTEM_ALERT_WINDOW);
                    }
                } else {
                    Logger.log(TAG, "We're not a device owner.  Can't give out permissions.");
                }
            } catch (SecurityException se) {
                Logger.log(TAG, se.toString());

            }
        } else {
            Logger.log(TAG, "API level not high enough to grant permissions: " + Build.VERSION.SDK_INT + " Looking for: 18");
        }

        Logger.log(TAG, "Device Owner: " + Constants.TEST_DEVICE_OWNER);
        // All lock maps are replaced with new empty ones, so entries from an earlier init call
        // don't carry over; bothLockedPackages ends up as the union of locally locked and
        // server-blocked packages.
        Constants.unlockMap = new HashMap<>();
        Constants.bothLockedPackages = new HashMap<>();
        Constants.lockedPackages = new HashMap<>();
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);

        List<App> appList = AppHelper.getApps(context);
        int status;
        String packageName;
        if (appList != null) {
            for (App app : appList) {
                status = app.status;
                // Status 2 marks a locally locked app, e.g. an app with status 2 goes into both
                // lockedPackages and bothLockedPackages, while any other status adds it to
                // neither.
                if (status == 2) {
                    packageName = app.app;
                    Constants.lockedPackages.put(packageName, true);
                    Constants.bothLockedPackages.put(packageName, true);
                }
            }
        }

        Constants.serverBlockedPackages = new HashMap<>();
        // Only server apps with status 2 are fetched, so every one returned is blocked; a package
        // that is also locked locally appears once in bothLockedPackages, since the map key is the
        // package name.
        List<ServerApp> blockedServerApps = databaseHelper.getServerAppsByStatus(2);
        if (blockedServerApps != null) {
            for (ServerApp app : blockedServerApps) {
                packageName = app.app;
                Constants.serverBlockedPackages.put(packageName, true);
                Constants.bothLockedPackages.put(packageName, true);
            }
        }
        //Show Accessibility Toogle based on whether Service is enabled or not.
        if (PerformChecks.checkAccessibilitySettings(context)) {
            AccessibilityNotification.showNotification(context, true);
        } else {
            AccessibilityNotification.showNotification(context, false);
        }
        // Apply Camera Rules
        CameraManager.applyCameraRules(context);

        Logger.log(TAG, "Is Current Password Empty? " + pref.isCurrentPasswordEmpty());
        // READY_TO_BLOCK is only cleared here, never set to true, so with a password present it
        // keeps its prior value.
        if (pref.isCurrentPasswordEmpty()) Constants.READY_TO_BLOCK = false;
        SharedPreferences preferences = PrefUtils.prefs(context);
        final String DEFAULT_INTERVAL = context.getString(R.string.pref_val_perf_normal);
        String intervalString = preferences.getString(context.getString(R.string.pref_key_performance),
                DEFAULT_INTERVAL);
        // An empty stored interval is read as "0", since Long.parseLong rejects an empty string.
        if (intervalString.length() == 0) intervalString = "0";
        Constants.INTERVAL = Long.parseLong(intervalString);
        Logger.log(TAG, "Scheduling alarm (interval=" + Constants.INTERVAL + ")");
        // Register Package Added Receiver
        Device.registerPackageAddedReceiver(context);
        // Register User Present Receiver
        Device.registerUserPresentReceiver(context);

    }


    /**
     * Starts the VPN only when the app isn't on the non-VPN class, the user's VPN consent is
     * already in place, and, in local filtering mode, the custom certificate is installed.
     */
    private void initVPNSettings() {
        if(CheckOtherVpnIsRunningWorker.isAppOnNonVpnClass(this)){
            Logger.log(TAG, "App Startup - VPN NOT Enabled.");
            return;
        }
        Logger.log(TAG, "App Startup - VPN Enabled.");

        try {
            // VpnService.prepare returns an Intent when user consent is still needed and null when
            // it has already been given.
            Intent intent = VpnService.prepare(this);
            // True only in local filtering mode without the custom certificate; outside local
            // filtering it is always false.
            boolean localFilteringCertMissing =  CheckOtherVpnIsRunningWorker.isOnLocalFiltering(this)&&!AlreRiaVpnService.checkCustomCertInstalled();
            // With consent missing or the certificate absent, startup just logs and leaves the VPN
            // off.
            if (intent != null || localFilteringCertMissing) {
                Logger.log(TAG, "Not starting vpn");

                // Need to prompt user for permission
            } else {

                // Permission is granted so go ahead and start the VPN service
                Logger.log(TAG, "Starting vpn");
                startVPNService();
            }
        }catch (Exception ex){
            Logger.log(TAG, "App Startup - VPN NOT Enabled due to internal android bug in vpn.prepare.");
        }
    }

    private void startVPNService() {

        AlreRiaVpnService.start(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        // Close the Realm database
        Realm.getDefaultInstance().close();
        unregisterReceiver(PackageInstalledReceiver.instance);
        unregisterReceiver(UserPresentReceiver.instance);
        super.onTerminate();
    }

    /**
     * Returns null if called before onCreate has set instance.
     */
    public static LockerApplication getInstance() {
        return instance;
    }

    public boolean isConnectedToInternet() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // A missing ConnectivityManager is treated the same as having no active network.
        NetworkInfo activeNetwork = (connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null);
        // True while a network is still connecting as well as once connected; false with no active
        // network.
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }
}
