package net.zalnorio.mobilocker.helper;

import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;

import com.samsung.android.knox.EnterpriseDeviceManager;

import java.util.HashMap;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.R;

/**
 * Process-wide state of the app: settings loaded by LockerApplication.init, the results of the
 * setup checks and the lock maps.
 */
public class Constants {

    // Settings loaded by LockerApplication.init
    public static boolean MULTIPLE_USER_BLOCK = false;
    public static boolean TAMPERING_DETECTION_ENABLED = true;
    public static boolean ALLOW_DEACTIVATE = false;
    public static boolean CAMERA_ACCESS_PER_APP = false;
    public static boolean BROWSER_LOGIN = false;
    public static boolean enableLockService = true;
    public static boolean tamperingDetected = false;
    public static boolean IS_KINDLE = false;
    public static String ACCESSIBILITY_SERVICE_NAME = "";
    public static String FIREBASE_TOKEN = "";
    public static String PACKAGE_NAME = "";
    /**
     * Empty until LoginActivity or LockerApplication.init sets the device id.
     */
    public static String uuid = "";
    public static String DEVICE_PHONE_NUMBER = "";
    /**
     * Shown as is until a sync has run.
     */
    public static String LAST_SYNC_TIMESTAMP = "NEVER";
    public static long INTERVAL = 1000;
    public static UsageStatsManager usm;

    // Results of the setup checks
    public static boolean TEST_OVERLAY_PERMISSIONS = false;
    public static boolean TEST_ACCESSIBILITY_SETTINGS = false;
    public static boolean TEST_USAGE_STATS = false;
    public static boolean TEST_DEVICE_ADMIN = false;
    public static boolean TEST_DEVICE_OWNER = false;
    public static boolean TEST_KNOX = false;
    public static boolean CURRENT_PASSWORD_EMPTY = true;
    /**
     * AppLockExecutor does nothing while this or enableLockService is false.
     */
    public static boolean READY_TO_BLOCK = true;
    public static boolean CHANGE_PASSWORD = false;
    public static boolean ALWAYS_OPEN_MENU = false;

    // Device administration
    public static DevicePolicyManager devicePolicyManager;
    public static ComponentName adminMobiLocker;
    public static EnterpriseDeviceManager edm;
    public static boolean KNOX_AVAILABLE = false;
    public static String SAMSUNG_STANDARD_SDK_VERSION = "";

    // VPN
    public static boolean VPN_RESTRICTIONS_DISABLED = false;
    public static boolean LOCAL_BYPASS_ENABLED = false;
    /**
     * Empty arrays rather than null, so callers can iterate without a check.
     */
    public static String[] vpnAllowedApps = new String[0];
    public static String[] vpnDisallowedApps = new String[0];

    // Lock state: package name to locked
    public static HashMap<String, Boolean> lockedPackages = new HashMap<>();
    public static HashMap<String, Boolean> serverBlockedPackages = new HashMap<>();
    public static HashMap<String, Boolean> bothLockedPackages = new HashMap<>();
    /**
     * AppLockExecutor clears it when the foreground moves to a package other than the unlocked
     * one.
     */
    public static HashMap<String, Boolean> unlockMap = new HashMap<>();
    // Lower-case package name to the real package name
    public static HashMap<String, String> appCaseMap = new HashMap<>();

    /**
     * In-memory only and false in a new process; pref_key_socks_running persists across processes.
     */
    private static boolean vpnRunning = false;
    // A plain VPN, apart from this app's tunnel: nothing in the app runs one, so it stays false.
    private static boolean plainVpnRunning = false;

    public static boolean isVpnRunning() {
        return vpnRunning;
    }

    public static boolean getPlainVpnRunning() {
        return plainVpnRunning;
    }

    public static void setVpnRunning(boolean running) {
        vpnRunning = running;
    }

    /**
     * The stored running flag says the tunnel is up, but this process has not started it.
     */
    public static boolean isOurVpnNotRunningButShould() {
        // Null before the application object exists; reported as false.
        Context context = LockerApplication.getInstance();
        if (context == null) {
            return false;
        }
        // True when the preference is set but this process has not marked the tunnel as running.
        return !vpnRunning && PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_socks_running), false);
    }
}
