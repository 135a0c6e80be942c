/*
 * Pushes device-owner policies onto the device from stored preferences and from the server's app
 * lock list, through the DevicePolicyManager and admin component kept in the shared Constants
 * fields. applyDeviceOwner runs the restriction setters in a fixed order; most of them read one
 * preference through PrefUtils and then add or clear a user restriction, write a global setting or
 * toggle screen capture, each gated by SDK level. applyDeviceOwnerAppLocks first releases apps and
 * then suspends or hides those with server status 2. setGlobalProxy prefers a PAC URL over a
 * static host and port; for the static case it fetches an exclusion list from the server
 * asynchronously before applying the proxy. Several methods read Constants.adminMobiLocker and
 * Constants.devicePolicyManager without assigning them, so callers must set both beforehand.
 */
package net.zalnorio.mobilocker.helper.device.admin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Build;
import android.os.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.admin.MLDeviceAdminReceiver;
import net.zalnorio.mobilocker.api.ApiClient;
import net.zalnorio.mobilocker.api.AppInterface;
import net.zalnorio.mobilocker.api.model.response.app.ProxyExclusionResponse;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.db.model.App;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.app.AppHelper;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Stateless static helpers. All shared state lives in Constants (the policy manager, the admin
 * component and the device uuid) and in the preferences read through PrefUtils.
 */
public class DeviceOwnerUtils {

    private static final String TAG = "DeviceOwnerUtils";

    /**
     * Entry point that re-applies every device-wide restriction from the current preferences, so
     * it can be called repeatedly. The order matters: controlADB and controlDebuggingFeatures both
     * add or clear DISALLOW_DEBUGGING_FEATURES, and because controlDebuggingFeatures runs later,
     * its preference decides the final state on Lollipop and above.
     */
    public static void applyDeviceOwner(Context context) {
        // Nothing is applied unless this Constants flag is on; several of the callees check the
        // same flag again.
        if(Constants.TEST_DEVICE_OWNER) {
            // One try block wraps every step, so a NullPointerException thrown by any step (for
            // example, from a policy manager that was never assigned) skips all the steps after it
            // and is only logged.
            try {
                // controlSafeMode, controlMultipleUsers and controlFactoryReset use
                // Constants.adminMobiLocker without assigning it, so that field has to be set
                // before this method is called.
                DeviceOwnerUtils.controlSafeMode(context);
                DeviceOwnerUtils.setGlobalProxy(context);
                DeviceOwnerUtils.controlMultipleUsers(context);
                DeviceOwnerUtils.controlFactoryReset(context);
                DeviceOwnerUtils.controlScreenCapture(context);
                DeviceOwnerUtils.controlADB(context);
                DeviceOwnerUtils.controlDebuggingFeatures(context);
                DeviceOwnerUtils.controlTimeChange(context);
                DeviceOwnerUtils.controlInstallUnknownSources(context);
                DeviceOwnerUtils.controlConfigWifi(context);
                DeviceOwnerUtils.controlBackupService(context);
                DeviceOwnerUtils.controlTethering(context);
            } catch (NullPointerException e) {
                Logger.log(TAG, e.toString());
            }
        }

    }

    /**
     * Turns the backup service on unconditionally, with no preference involved, and only on
     * Android O or newer.
     */
    private static void controlBackupService(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Rebuilds the admin component from the context before use. The value is the same
            // every time, so repeating this in each method is harmless.
            Constants.adminMobiLocker = new ComponentName(context, MLDeviceAdminReceiver.class);
            Constants.devicePolicyManager.setBackupServiceEnabled(Constants.adminMobiLocker, true);
        }
    }

    /**
     * On Lollipop and newer, disables or re-enables screen capture to match the block-screenshot
     * preference. A true value blocks captures and a false value allows them again.
     */
    private static void controlScreenCapture(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Constants.adminMobiLocker = new ComponentName(context, MLDeviceAdminReceiver.class);
            PrefUtils pu = new PrefUtils(context);
            // PrefUtils receives a resource id for the key and a resource id for the default, so
            // the default comes from resources whenever the key has never been stored.
            boolean blockScreenshot = pu.getBoolean(R.string.pref_key_android_block_screenshot, R.bool.pref_def_android_block_screenshot);
            Logger.log(TAG, "Device Owner - Block Screen Shot: " + blockScreenshot);
            Constants.devicePolicyManager.setScreenCaptureDisabled(Constants.adminMobiLocker, blockScreenshot);
        }
    }

    private static void controlConfigWifi(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            PrefUtils pu = new PrefUtils(context);
            // This preference is a "block" flag: true adds the Wi-Fi
            // configuration restriction and false clears it.
            boolean blockConfigWifi = pu.getBoolean(R.string.pref_key_android_block_config_wifi, R.bool.pref_def_android_block_config_wifi);
            Constants.adminMobiLocker = new ComponentName(context, MLDeviceAdminReceiver.class);
            if (blockConfigWifi) {
                Constants.devicePolicyManager.addUserRestriction(Constants.adminMobiLocker, UserManager.DISALLOW_CONFIG_WIFI);
            } else {
                Constants.devicePolicyManager.clearUserRestriction(Constants.adminMobiLocker, UserManager.DISALLOW_CONFIG_WIFI);
            }
        }
    }

    /**
     * Unlike the "block" preferences, this one is an "allow" flag, so false adds
     * DISALLOW_CONFIG_TETHERING and true clears it.
     */
    private static void controlTethering(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            PrefUtils pu = new PrefUtils(context);
            boolean allowTether = pu.getBoolean(R.string.pref_key_android_allow_tethering, R.bool.pref_def_android_allow_tethering);
            Constants.adminMobiLocker = new ComponentName(context, MLDeviceAdminReceiver.class);
            if (!allowTether) {
                Constants.devicePolicyManager.addUserRestriction(Constants.adminMobiLocker, UserManager.DISALLOW_CONFIG_TETHERING);
            } else {
                Constants.devicePolicyManager.clearUserRestriction(Constants.adminMobiLocker, UserManager.DISALLOW_CONFIG_TETHERING);
            }
        }
    }

    /**
     * "Block" flag: true adds DISALLOW_INSTALL_UNKNOWN_SOURCES and false clears it, on Jelly Bean
     * MR2 and newer.
     */
    private static void controlInstallUnknownSources(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            PrefUtils pu = new PrefUtils(context);
            boolean blockInstallUnknown = pu.getBoolean(R.string.pref_key_android_block_install_unknown_sources, R.bool.pref_def_android_block_install_unknown_sources);
            Constants.adminMobiLocker = new ComponentName(context, MLDeviceAdminReceiver.class);
            if (blockInstallUnknown) {
                Constants.devicePolicyManager.addUserRestriction(Constants.adminMobiLocker, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
            } else {
                Constants.devicePolicyManager.clearUserRestriction(Constants.adminMobiLocker, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
            }
        }
    }

    /**
     * "Block" flag for DISALLOW_DEBUGGING_FEATURES. Because it runs after controlADB in
     * applyDeviceOwner, its value overrides the restriction controlADB set.
     */
    private static void controlDebuggingFeatures(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PrefUtils pu = new PrefUtils(context);
            boolean blockDebugging = pu.getBoolean(R.string.pref_key_android_block_debugging_features, R.bool.pref_def_android_block_debugging_features);
            Constants.adminMobiLocker = new ComponentName(context, MLDeviceAdminReceiver.class);
            if (blockDebugging) {
                Constants.devicePolicyManager.addUserRestriction(Constants.adminMobiLocker, UserManager.DISALLOW_DEBUGGING_FEATURES);
            } else {
                Constants.devicePolicyManager.clearUserRestriction(Constants.adminMobiLocker, UserManager.DISALLOW_DEBUGGING_FEATURES);
            }
        }
    }

    /**
     * Releases every installed package. On Nougat and newer it unsuspends them in one batch call;
     * on Lollipop through Marshmallow it unhides them one at a time; below Lollipop it does
     * nothing. It relies on Constants.adminMobiLocker already being set.
     */
    public static void unlockAllPackages(Context context) {
        // The package set comes from AppHelper and is converted to an array only for the batch
        // call.
        Set<String> packageNames = AppHelper.getInstalledPackages(context);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String[] packages = packageNames.toArray(new String[packageNames.size()]);
            // setPackagesSuspended returns the packages it could not change. The call does not
            // throw for them, so each one is only logged.
            String[] failedPackages = Constants.devicePolicyManager.setPackagesSuspended(Constants.adminMobiLocker, packages, false);
            for (String failedPackage : failedPackages) {
                Logger.log(TAG, "Unhiding Error With: " + failedPackage);
            }
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for(String pack : packageNames){
                boolean unhideSuccess = Constants.devicePolicyManager.setApplicationHidden(Constants.adminMobiLocker, pack, false);
                if(!unhideSuccess){
                    Logger.log(TAG, "Unhiding: " + pack + " Failed.");
                }
            }
        }

    }

    /**
     * Reconciles app locks with the local database in two phases: first it releases apps, then it
     * locks those whose server status is 2 when the remote app-lock preference allows it.
     * Releasing first means an app the server no longer marks as locked is freed, while locked
     * apps get suspended or hidden again in the second phase.
     */
    public static void applyDeviceOwnerAppLocks(Context context) {

        // This method assigns the admin component itself, so it does not depend on an earlier call
        // having done so.
        Constants.adminMobiLocker = new ComponentName(context, MLDeviceAdminReceiver.class);
        Logger.log(TAG, "Applying All Device Owner Hidden Apps.");

        PrefUtils pu = new PrefUtils(context);

        DatabaseHelper db = DatabaseHelper.getInstance(context);
        // A null result from the database is treated like an empty list: both release loops are
        // guarded and simply do nothing.
        List<App> localApps = db.getAllApps();
        // On Nougat and newer, every local app is unsuspended regardless of its status. Example:
        // app A with status 1 and app B with status 2 are both unsuspended here, and B is
        // suspended again below only if the app-lock preference is on; if it is off, B stays
        // unsuspended.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            List<String> unhideList = new ArrayList<String>();
            if(localApps != null) {
                for (App app : localApps) {
                    unhideList.add(app.app);
                    Logger.log(TAG, "Adding App to unlock list: " + app.app);
                }
            }
            String[] packages = unhideList.toArray(new String[unhideList.size()]);
            // A single batch call unsuspends the whole list. Packages it cannot change come back
            // in the returned array and are logged.
            String[] failedPackages = Constants.devicePolicyManager.setPackagesSuspended(Constants.adminMobiLocker, packages, false);
            for (String failedPackage : failedPackages) {
                Logger.log(TAG, "Error With: " + failedPackage);
            }
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(localApps != null) {
                for (App app : localApps) {

                    // Looks up the server-side record with the same package name as the local app,
                    // because the lock status is stored there.
                    ServerApp sa = db.getServerAppByName(app.app);
                    Logger.log(TAG, "Processing:  " + sa.app + " Locked Status: " + sa.status);
                    // status 2 marks a locked app
                    boolean isLocked = sa.status.intValue() == 2 ? true : false;

                    if (!isLocked) {
                        Logger.log(TAG, "Processing 1: " + app.app + " is NOT locked");
                        // Checks the hidden state first, so only apps that are actually hidden get
                        // a setApplicationHidden call.
                        boolean isCurrentlyHidden = Constants.devicePolicyManager.isApplicationHidden(Constants.adminMobiLocker, app.app);
                        if (isCurrentlyHidden) {
                            boolean unHidingSuccess = Constants.devicePolicyManager.setApplicationHidden(Constants.adminMobiLocker, app.app, false);
                            if (unHidingSuccess) {
                                Logger.log(TAG, "Unhiding: " + app.app + " Succeeded.");
                            } else {
                                Logger.log(TAG, "Unhiding: " + app.app + " Failed.");
                            }
                        } else {
                            Logger.log(TAG, "Not necessary to unhide " + app.app + " as it's not hidden.");
                        }
                    } else {
                        Logger.log(TAG, "Processing 1: " + app.app + " is locked: " + isLocked);
                    }
                }

            }
        }

        // This remote preference controls the locking phase only; the release phase above has
        // already run either way.
        boolean mePolicyAppLock = pu.getBoolean(R.string.pref_key_android_device_owner_app_lock, R.bool.pref_def_android_device_owner_app_lock);
        if(mePolicyAppLock){
            Logger.log(TAG, "Device Owner Hiding Apps is ALLOWED by remote setting");
            // The query already filters on status 2; the loops below check the status again before
            // acting on each entry.
            List<ServerApp> lockApps = db.getServerAppsByStatus(2);
            // On Nougat and newer, all status-2 apps are suspended in one batch call, and failures
            // are reported through the returned array.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                List<String> hideList = new ArrayList<String>();
                if (lockApps != null) {
                    for (ServerApp app : lockApps) {
                        if(app.status.intValue() == 2) {
                            Logger.log(TAG, "Locking or confirming Lock N: " + app.app);
                            hideList.add(app.app);
                        }
                    }
                }
                
                String[] packages = hideList.toArray(new String[hideList.size()]);
                // Suspending passes true; the release phase above passes false for the same call.
                String[] failedPackages = Constants.devicePolicyManager.setPackagesSuspended(Constants.adminMobiLocker, packages, true);
                for (String failedPackage : failedPackages) {
                    Logger.log(TAG, "Error With: " + failedPackage);
                }
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (lockApps != null) {
                    for (ServerApp app : lockApps) {
                        if(app.status.intValue() == 2) {
                            Logger.log(TAG, "Locking or confirming Lock lollipop: " + app.app);
                            if (app.status.intValue() == 2) {
                                boolean isAlreadyHidden = Constants.devicePolicyManager.isApplicationHidden(Constants.adminMobiLocker, app.app);
                                if (!isAlreadyHidden) {
                                    boolean hideSuccess = Constants.devicePolicyManager.setApplicationHidden(Constants.adminMobiLocker, app.app, true);
                                    if (hideSuccess) {
                                        Logger.log(TAG, "Hiding: " + app.app + " Succeeded");
                                    } else {
                                        Logger.log(TAG, "Hiding: " + app.app + " Failed");
                                    }
                                } else {
                                    Logger.log(TAG, app.app + " Hidden already");
                                }

                            }
                        }
                    }
                }
            }
        } else {
            Logger.log(TAG, "Device Owner Hiding Apps is DISABLED by remote setting");
        }


    }

    /**
     * Adds DISALLOW_FACTORY_RESET when the allow-reset preference is false and clears it when
     * true, on Lollipop and newer. Below Lollipop only the log line runs. Security and linkage
     * errors are logged instead of being thrown.
     */
    private static void controlFactoryReset(Context context) {
        if(Constants.TEST_DEVICE_OWNER) {
            PrefUtils pu = new PrefUtils(context);
            boolean enableReset = pu.getBoolean(R.string.pref_key_android_allow_factory_reset, R.bool.pref_def_android_allow_factory_reset);
            try {
                // The preference is an "allow" flag, so a false value is the one that restricts.
                if (!enableReset) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Constants.devicePolicyManager.addUserRestriction(Constants.adminMobiLocker, UserManager.DISALLOW_FACTORY_RESET);
                    }
                    Logger.log(TAG, "Factory Reset is disabled and cannot be enabled by user");
                } else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Constants.devicePolicyManager.clearUserRestriction(Constants.adminMobiLocker, UserManager.DISALLOW_FACTORY_RESET);
                    }
                    Logger.log(TAG, "Factory Reset is enabled");
                }
            } catch (SecurityException e) {
                Logger.log(TAG, "Allow Factory Reset: SecurityException: " + e);
            } catch (NoSuchMethodError e) {
                Logger.log(TAG, "Allow Factory Reset: No Such Method: " + e);
            } catch (NoClassDefFoundError e) {
                Logger.log(TAG, "Allow Factory Reset: No Class Def Found: " + e);
            }
        }
    }

    /**
     * Same pattern as controlFactoryReset, but applied to DISALLOW_ADD_USER: the restriction is
     * added when multiple users are not allowed and cleared when they are, on Lollipop and newer.
     */
    private static void controlMultipleUsers(Context context) {
        if(Constants.TEST_DEVICE_OWNER) {
            PrefUtils pu = new PrefUtils(context);
            boolean enableMultipleUsers = pu.getBoolean(R.string.pref_key_android_allow_multiple_users, R.bool.pref_def_android_allow_multiple_users);
            try {
                if (!enableMultipleUsers) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Constants.devicePolicyManager.addUserRestriction(Constants.adminMobiLocker, UserManager.DISALLOW_ADD_USER);
                    }
                    Logger.log(TAG, "Multiple Users are Disabled");
                } else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Constants.devicePolicyManager.clearUserRestriction(Constants.adminMobiLocker, UserManager.DISALLOW_ADD_USER);
                    }
                    Logger.log(TAG, "Multiple Users are Enabled");
                }
            } catch (SecurityException e) {
                Logger.log(TAG, "Multiple Users: SecurityException: " + e);
            } catch (NoSuchMethodError e) {
                Logger.log(TAG, "Multiple Users: No Such Method: " + e);
            } catch (NoClassDefFoundError e) {
                Logger.log(TAG, "Multiple Users: No Class Def Found: " + e);
            }
        }
    }

    /**
     * Applies the allow-time-change preference through the AUTO_TIME global setting, on Jelly Bean
     * MR1 and newer. When time change is not allowed, AUTO_TIME is written as "1"; when it is
     * allowed, it is written as "0".
     */
    private static void controlTimeChange(Context context) {
        if(Constants.TEST_DEVICE_OWNER && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            PrefUtils pu = new PrefUtils(context);
            boolean allowTimeChange = pu.getBoolean(R.string.pref_key_android_allow_time_change, R.bool.pref_def_android_allow_time_change);
            try {
                Logger.log(TAG, "Setting Time Chage Enabled to: " + allowTimeChange);
                // The current AUTO_TIME value is read here only so it can be logged before it is
                // overwritten.
                String time = android.provider.Settings.Global.getString(context.getContentResolver(), android.provider.Settings.Global.AUTO_TIME);
                Logger.log(TAG, "Current Time Chage Setting: " + time);
                if (!allowTimeChange) {
                    Constants.devicePolicyManager.setGlobalSetting(Constants.adminMobiLocker, android.provider.Settings.Global.AUTO_TIME, "1");
                } else {
                    Constants.devicePolicyManager.setGlobalSetting(Constants.adminMobiLocker, android.provider.Settings.Global.AUTO_TIME, "0");
                }
            } catch (SecurityException e) {
                Logger.log(TAG, "Control ADB: SecurityException: " + e);
            } catch (NoSuchMethodError e) {
                Logger.log(TAG, "Control ADB: No Such Method: " + e);
            } catch (NoClassDefFoundError e) {
                Logger.log(TAG, "Control ADB: No Class Def Found: " + e);
            }
        }
    }

    /**
     * Applies the allow-ADB preference in two ways: it writes the ADB_ENABLED global setting ("0"
     * when not allowed, "1" when allowed), and on Lollipop and newer it also adds or clears
     * DISALLOW_DEBUGGING_FEATURES. The later controlDebuggingFeatures call can override that
     * restriction.
     */
    private static void controlADB(Context context) {
        if(Constants.TEST_DEVICE_OWNER && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            PrefUtils pu = new PrefUtils(context);
            boolean allowAdb = pu.getBoolean(R.string.pref_key_android_allow_adb, R.bool.pref_def_android_allow_adb);
            try {
                String adb = android.provider.Settings.Global.getString(context.getContentResolver(), android.provider.Settings.Global.ADB_ENABLED);
                Logger.log(TAG, "Current ADB Setting: " + adb);
                Logger.log(TAG, "Setting ADB Enabled to: " + allowAdb);
                // setGlobalSetting needs Jelly Bean MR1, which the outer check already guarantees.
                // A SecurityException from it skips the restriction step below and lands in the
                // catch blocks.
                if (!allowAdb) {
                    Constants.devicePolicyManager.setGlobalSetting(Constants.adminMobiLocker, android.provider.Settings.Global.ADB_ENABLED, "0");
                } else {
                    Constants.devicePolicyManager.setGlobalSetting(Constants.adminMobiLocker, android.provider.Settings.Global.ADB_ENABLED, "1");
                }

                // The user restriction is applied separately because addUserRestriction and
                // clearUserRestriction need Lollipop, a higher level than the outer check
                // requires.
                if (!allowAdb) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Constants.devicePolicyManager.addUserRestriction(Constants.adminMobiLocker, UserManager.DISALLOW_DEBUGGING_FEATURES);
                        Logger.log(TAG, "Debugging is disabled and cannot be enabled by user");
                    }
                } else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Constants.devicePolicyManager.clearUserRestriction(Constants.adminMobiLocker, UserManager.DISALLOW_DEBUGGING_FEATURES);
                        Logger.log(TAG, "Debugging is enabled");
                    }
                }
            } catch (SecurityException e) {
                Logger.log(TAG, "Control ADB: SecurityException: " + e);
            } catch (NoSuchMethodError e) {
                Logger.log(TAG, "Control ADB: No Such Method: " + e);
            } catch (NoClassDefFoundError e) {
                Logger.log(TAG, "Control ADB: No Class Def Found: " + e);
            }
        }
    }

    /**
     * Adds DISALLOW_SAFE_BOOT when safe mode is not allowed and clears it when it is. This only
     * takes effect on Marshmallow and newer; on older releases the method does nothing and logs
     * nothing.
     */
    private static void controlSafeMode(Context context) {
        if(Constants.TEST_DEVICE_OWNER) {
            PrefUtils pu = new PrefUtils(context);
            boolean enableSafeMode = pu.getBoolean(R.string.pref_key_android_allow_safe_mode, R.bool.pref_def_android_allow_safe_mode);
            try {
                if (!enableSafeMode) {
                    // Both the restriction call and its log line sit inside the Marshmallow check.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Constants.devicePolicyManager.addUserRestriction(Constants.adminMobiLocker, UserManager.DISALLOW_SAFE_BOOT);
                        Logger.log(TAG, "Safe Mode is disabled and cannot be enabled by user");
                    }
                } else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Constants.devicePolicyManager.clearUserRestriction(Constants.adminMobiLocker, UserManager.DISALLOW_SAFE_BOOT);
                        Logger.log(TAG, "Safe Mode is enabled");
                    }
                }
            } catch (SecurityException e) {
                Logger.log(TAG, "Safe Mode: SecurityException: " + e);
            } catch (NoSuchMethodError e) {
                Logger.log(TAG, "Safe Mode: No Such Method: " + e);
            } catch (NoClassDefFoundError e) {
                Logger.log(TAG, "Safe Mode: No Class Def Found: " + e);
            }
        }
    }

    /**
     * Clears the recommended global proxy. Passing null to setRecommendedGlobalProxy removes any
     * proxy this admin set earlier. Errors are logged only, and the proxy-set preference is left
     * untouched.
     */
    public static void removeGlobalProxy(Context context) {
        if(Constants.TEST_DEVICE_OWNER) {
            try {
                Constants.devicePolicyManager.setRecommendedGlobalProxy(Constants.adminMobiLocker, null);
                Logger.log(TAG, "Removed Global Proxy");
            } catch (SecurityException e) {
                Logger.log(TAG, "AutomaticProxy: SecurityException: " + e);
            } catch (NoSuchMethodError e) {
                Logger.log(TAG, "AutomaticProxy: No Such Method: " + e);
            } catch (NoClassDefFoundError e) {
                Logger.log(TAG, "AutomaticProxy: No Class Def Found: " + e);
            }
        }
    }

    /**
     * Decides which proxy to apply from three string preferences. A non-"FALSE" PAC URL longer
     * than five characters wins. Otherwise a non-"FALSE" static host longer than five characters
     * is used together with the port preference. If neither qualifies, the proxy is cleared.
     * Example: a PAC value of "false" fails the check in any letter case, and so does "a.b",
     * because its length is 3.
     */
    public static void setGlobalProxy(final Context context) {
        if(Constants.TEST_DEVICE_OWNER) {
            final PrefUtils pu = new PrefUtils(context);
            // The proxy-set flag is reset to false up front and becomes true only after a proxy
            // has actually been applied. In the static path that happens later, asynchronously, in
            // saveExclusionList.
            pu.put(R.string.pref_key_android_global_proxy_set, false).apply();
            Logger.log(TAG, "Global Proxy PAC: " + pu.getString(R.string.pref_key_android_enable_global_proxy_pac, R.string.pref_def_android_enable_global_proxy_pac));

            // Skipped below Lollipop: no proxy is applied and the flag stays false.
            if (!pu.getString(R.string.pref_key_android_enable_global_proxy_pac, R.string.pref_def_android_enable_global_proxy_pac).equalsIgnoreCase("FALSE") && pu.getString(R.string.pref_key_android_enable_global_proxy_pac, R.string.pref_def_android_enable_global_proxy_pac).length() > 5) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Logger.log(TAG, "Attempting to set Automatic Proxy");
                    try {
                        final String pacUrl = pu.getString(R.string.pref_key_android_enable_global_proxy_pac, R.string.pref_def_android_enable_global_proxy_pac);
                        Logger.log(TAG, "Global PAC Url: " + pacUrl);
                        // The PAC URL is handed to Uri.parse as stored; a string that passes the
                        // length check but is not a usable URL is not rejected here.
                        Constants.devicePolicyManager.setRecommendedGlobalProxy(Constants.adminMobiLocker, ProxyInfo.buildPacProxy(Uri.parse(pacUrl)));
                        // Set only after setRecommendedGlobalProxy returns, so a SecurityException
                        // or linkage error leaves the flag false.
                        pu.put(R.string.pref_key_android_global_proxy_set, true).apply();

                    } catch (SecurityException e) {
                        Logger.log(TAG, "AutomaticProxy: SecurityException: " + e);
                        // Every proxy failure, apart from a bad port number, is reported to the
                        // server with this device's uuid through globalProxySetupFailed.
                        AppInterface apiService = ApiClient.getClient().create(AppInterface.class);
                        ApiClient.updateServer(apiService.globalProxySetupFailed(Constants.uuid));
                    } catch (NoSuchMethodError e) {
                        Logger.log(TAG, "AutomaticProxy: No Such Method: " + e);
                        AppInterface apiService = ApiClient.getClient().create(AppInterface.class);
                        ApiClient.updateServer(apiService.globalProxySetupFailed(Constants.uuid));
                    } catch (NoClassDefFoundError e) {
                        Logger.log(TAG, "AutomaticProxy: No Class Def Found: " + e);
                        AppInterface apiService = ApiClient.getClient().create(AppInterface.class);
                        ApiClient.updateServer(apiService.globalProxySetupFailed(Constants.uuid));
                    }
                }
            } else if (!pu.getString(R.string.pref_key_android_enable_global_proxy, R.string.pref_def_android_enable_global_proxy).equalsIgnoreCase("FALSE") && pu.getString(R.string.pref_key_android_enable_global_proxy, R.string.pref_def_android_enable_global_proxy).length() > 5) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Logger.log(TAG, "Attempting to set Global Proxy");
                    try {
                        final String proxyUrl = pu.getString(R.string.pref_key_android_enable_global_proxy, R.string.pref_def_android_enable_global_proxy);
                        Logger.log(TAG, "Static Proxy Hostname: " + proxyUrl);
                        // Integer.parseInt throws NumberFormatException on an empty or non-numeric
                        // port; it is caught below and no static proxy is set.
                        final int proxyPort = Integer.parseInt(pu.getString(R.string.pref_key_android_enable_global_proxy_port, R.string.pref_def_android_enable_global_proxy_port));
                        Logger.log(TAG, "Static Proxy Port: " + proxyPort);
                        // This call returns right away. The proxy is applied later in the network
                        // callback, so a SecurityException thrown there is not caught by the
                        // handlers below.
                        initProxyExclusion(context, proxyUrl, proxyPort, pu);
                    } catch (SecurityException e) {
                        Logger.log(TAG, "Static Proxy: SecurityException: " + e);
                        AppInterface apiService = ApiClient.getClient().create(AppInterface.class);
                        ApiClient.updateServer(apiService.globalProxySetupFailed(Constants.uuid));
                    } catch (NoSuchMethodError e) {
                        Logger.log(TAG, "Static Proxy: No Such Method: " + e);
                        AppInterface apiService = ApiClient.getClient().create(AppInterface.class);
                        ApiClient.updateServer(apiService.globalProxySetupFailed(Constants.uuid));
                    } catch (NoClassDefFoundError e) {
                        Logger.log(TAG, "Static Proxy: No Class Def Found: " + e);
                        AppInterface apiService = ApiClient.getClient().create(AppInterface.class);
                        ApiClient.updateServer(apiService.globalProxySetupFailed(Constants.uuid));
                    } catch (NumberFormatException e) {
                        Logger.log(TAG, "Static Proxy: Number Format: " + e);
                    }
                }
            } else {
                // When no proxy is configured, any recommended proxy is removed on Lollipop and
                // newer. Below that level nothing changes.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Constants.devicePolicyManager.setRecommendedGlobalProxy(Constants.adminMobiLocker, null);
                }
            }
        }
    }

    /**
     * Asks the server for this device's proxy exclusion list and, on success or failure, applies a
     * direct proxy to proxyUrl:proxyPort through saveExclusionList. The built-in exclusions always
     * come first and server entries are appended after them.
     */
    private static void initProxyExclusion(final Context context, final String proxyUrl, final int proxyPort, final PrefUtils pu) {
        Logger.log(TAG, "Initializing Proxy Exclusion List");
        final Resources res = context.getResources();
        AppInterface api = ApiClient.getClient().create(AppInterface.class);
        Call<ProxyExclusionResponse> call = api.getProxyExclusion(Constants.uuid);
        // enqueue runs the request asynchronously, so the proxy is applied on the callback thread
        // some time after setGlobalProxy has returned.
        call.enqueue(new Callback<ProxyExclusionResponse>() {
            @Override
            public void onResponse(Call<ProxyExclusionResponse> call, Response<ProxyExclusionResponse> response) {
                List<String> exclusions = new ArrayList<String>();
                // The defaults are added before the server entries are read, so a broken or empty
                // response still yields the built-in list.
                addDefaultProxyExclusionList(res, exclusions);
                try {
                    // A missing body, or a body with a null exclusions list, throws
                    // NullPointerException inside this try block. The catch keeps the defaults
                    // that were already collected.
                    List<String> serverExclusions = response.body().exclusions;
                    for (String exclusionSite : serverExclusions) {
                        Logger.log(TAG, "Received Exclusion Site: " + exclusionSite);
                        exclusions.add(exclusionSite);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // The proxy is applied whether the server list was read or not; the only
                // difference is how many exclusions it carries.
                saveExclusionList(proxyUrl, proxyPort, pu, exclusions);
            }

            @Override
            public void onFailure(Call<ProxyExclusionResponse> call, Throwable t) {
                List<String> exclusions = new ArrayList<String>();
                Logger.log(TAG, "Failed to get proxy list from server.  Applying built in list.");
                Logger.log(TAG, t.getMessage());
                addDefaultProxyExclusionList(res, exclusions);
                saveExclusionList(proxyUrl, proxyPort, pu, exclusions);
            }
        });
    }

    /**
     * Appends, in order, one fixed host and then every entry of the global_proxy_master_exclusion
     * string array to the caller's list. It only adds and never removes, so calling it twice
     * duplicates the entries.
     */
    public static void addDefaultProxyExclusionList(Resources res, List<String> exclusions) {
        exclusions.add("www.samsung.com");
        // The resource array supplies the master exclusions; Arrays.asList only wraps it so it can
        // be iterated.
        String[] excl = res.getStringArray(R.array.global_proxy_master_exclusion);
        List<String> exclusionList = Arrays.asList(excl);
        for (String exclusionSite : exclusionList) {
            Logger.log(TAG, "Exclusion Site: " + exclusionSite);
            exclusions.add(exclusionSite);
        }
    }

    /**
     * Builds a direct proxy with the collected exclusions, sets it as the recommended global proxy
     * and only then marks it as set in preferences.
     */
    private static void saveExclusionList(String proxyUrl, int proxyPort, PrefUtils pu, List<String> exclusions) {
        // ProxyInfo.buildDirectProxy takes the host, the port and the list of hosts that bypass
        // the proxy.
        ProxyInfo proxy = ProxyInfo.buildDirectProxy(proxyUrl, proxyPort, exclusions);
        Constants.devicePolicyManager.setRecommendedGlobalProxy(Constants.adminMobiLocker, proxy);
        pu.put(R.string.pref_key_android_global_proxy_set, true).apply();
    }

    /**
     * Installs a CA certificate read by CertUtils from fileName, on a new background thread so the
     * caller is not blocked. It works on Lollipop and newer, and only when this package is the
     * profile owner or the device owner.
     */
    static void installCertificate(final Context context, final String fileName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // This thread assigns the shared Constants fields itself, so the certificate
                    // install does not depend on them having been set elsewhere.
                    Constants.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    boolean isProfileOwner = Constants.devicePolicyManager.isProfileOwnerApp(context.getPackageName());
                    boolean isDeviceOwner = Constants.devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
                    Constants.adminMobiLocker = new ComponentName(context, MLDeviceAdminReceiver.class);
                    byte[] certBytes = CertUtils.getBytes(context, fileName);

                    // The certificate bytes are read before this ownership check, but
                    // installCaCert is called only when one of the two ownership checks passed.
                    if (isProfileOwner || isDeviceOwner) {

                        Constants.devicePolicyManager.installCaCert(Constants.adminMobiLocker, certBytes);
                    }
                }
            }
        }).start();
    }

}
