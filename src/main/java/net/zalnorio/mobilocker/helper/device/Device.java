/*
 * Static device helpers: Android version and Kindle checks, re-registration of the shared
 * package-added and user-present receivers, VPN detection and choice of cache directory. VPN
 * detection queries ConnectivityManager on API 21+ and scans network interface names below that.
 * The result is cached in two static fields for 100 ms, so bursts of calls reuse a single probe.
 */
package net.zalnorio.mobilocker.helper.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.receivers.PackageInstalledReceiver;
import net.zalnorio.mobilocker.receivers.UserPresentReceiver;

public class Device {

    private static final String TAG = "Device";

    /**
     * Shared by every caller of isSomeVpnIsRunning; the timestamp marks the last attempted probe,
     * not the last successful one.
     */
    private static boolean lastVpnRunningResult;
    private static long lastVpnRunningTime;
    private static final int CACHE_VPN_RUNNING_INTERVAL_MS = 100;

    /**
     * True below API 24 (Android N).
     */
    public static boolean isBeforeN() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    /**
     * Matches Amazon devices whose model is exactly "Kindle Fire", or any device whose model
     * starts with "KF", whatever its manufacturer.
     */
    public static boolean isKindle() {
        if((Build.MANUFACTURER.equals("Amazon") &&
                Build.MODEL.equals("Kindle Fire")) || Build.MODEL.startsWith("KF")) {
            return true;
        }

        return false;
    }

    /**
     * Unregisters the shared receiver instance before registering it again, so repeated calls
     * leave a single registration. The unregister throws if the receiver was never registered, and
     * that exception is deliberately ignored.
     */
    public static void registerPackageAddedReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        // ACTION_PACKAGE_ADDED broadcasts carry a package: data URI, and a filter without this
        // scheme would not match them.
        filter.addDataScheme("package");

        try {
            context.unregisterReceiver(PackageInstalledReceiver.instance);
        } catch (Exception e) {
        }

        try {
            context.registerReceiver(PackageInstalledReceiver.instance, filter);
        } catch (Exception e) {
        }
    }

    /**
     * Same unregister-then-register pattern as registerPackageAddedReceiver, applied to the
     * user-present (device unlocked) broadcast.
     */
    public static void registerUserPresentReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);

        try {
            context.unregisterReceiver(UserPresentReceiver.instance);
        } catch (Exception e) {
        }

        try {
            context.registerReceiver(UserPresentReceiver.instance, filter);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the cached answer when the last probe started less than 100 ms ago. For example,
     * probes at t=1000 and t=1099 share a result, while t=1100 probes again since 100 is not below
     * 100.
     */
    public static boolean isSomeVpnIsRunning(Context context) {
        if(System.currentTimeMillis() - lastVpnRunningTime < CACHE_VPN_RUNNING_INTERVAL_MS) {
            Logger.log(TAG, "isSomeVpnIsRunning Cached: " + lastVpnRunningResult);
            return lastVpnRunningResult;
        }

        // The timestamp is set before probing, so a probe that throws leaves the previous result
        // in place, and that result is then served as cached for the next 100 ms.
        lastVpnRunningTime = System.currentTimeMillis();

        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                lastVpnRunningResult = isSomeVpnIsRunningAndroid21Plus(context);
            } else {
                lastVpnRunningResult = isSomeVpnIsRunningOldAndroid();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return lastVpnRunningResult;
    }

    /**
     * Treats any interface that is up and whose lower-cased name starts with tun, pptp or ppp as a
     * VPN, for example "tun0" or "ppp0".
     */
    private static boolean isSomeVpnIsRunningOldAndroid() throws Exception {
        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        for (NetworkInterface intf : interfaces) {
            if (!intf.isUp())
                continue;

            String name = intf.getName().toLowerCase();
            if (name.startsWith("tun")
                    || name.startsWith("pptp")
                    || name.startsWith("ppp")
            ) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when any network known to ConnectivityManager has the VPN transport, whichever app owns
     * that VPN.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean isSomeVpnIsRunningAndroid21Plus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm != null) {
            Network[] networks = cm.getAllNetworks();
            Logger.log(TAG, "isSomeVpnIsRunningAndroid21Plus Network count: " + networks.length);

            for (int i = 0; i < networks.length; i++) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(networks[i]);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Prefers the app's external cache directory and falls back to internal cache when external
     * storage is unavailable and the call returns null.
     */
    public static File getCacheDir() {
        LockerApplication application = LockerApplication.getInstance();
        File externalCacheDir = application.getExternalCacheDir();

        if (externalCacheDir == null) {
            externalCacheDir = application.getCacheDir();
        }

        return externalCacheDir;
    }

    /**
     * Compares against P, so this is true on API 29 (Q) and above.
     */
    public static boolean isAndroidMoreThanQ() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    }
}
