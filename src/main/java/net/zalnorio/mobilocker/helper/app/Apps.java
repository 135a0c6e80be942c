package net.zalnorio.mobilocker.helper.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.Set;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

/**
 * The VPN app lists in Constants and package lookups.
 */
public class Apps {

    /**
     * Tag under which this class's debug lines appear in logcat.
     */
    private static final String TAG = "Apps";

    /**
     * Apps that may run only while the VPN runs.
     */
    public static void populateVpnAllowedApps(Set<String> apps) {
        // toArray gives a new array, so later changes to the set do not reach Constants; the array
        // replaces the old one as a whole.
        Constants.vpnAllowedApps = apps.toArray(new String[0]);
        Logger.log(TAG, "VPN allowed apps: " + apps);
    }

    /**
     * Apps kept out of the VPN, as stored in the settings; they may run without it.
     */
    public static void populateVpnDisallowedApps(Context context) {
        SharedPreferences prefs = PrefUtils.prefs(context);
        // Copied into a new set, as the set getStringSet returns must not be changed; an absent
        // key gives an empty array.
        Set<String> apps = new HashSet<>(prefs.getStringSet(
                context.getString(R.string.pref_key_socks_disallowed_apps), new HashSet<String>()));
        Constants.vpnDisallowedApps = apps.toArray(new String[0]);
        Logger.log(TAG, "VPN disallowed apps: " + apps);
    }

    /**
     * The installed app's info, or null when no such package is installed.
     */
    public static ApplicationInfo getApplicationInfo(String packageName, Context context) {
        try {
            // Flags 0 ask for no extra data such as metadata.
            return context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(TAG, "Not installed: " + packageName);
            return null;
        }
    }
}
