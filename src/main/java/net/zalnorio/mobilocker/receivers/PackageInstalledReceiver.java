package net.zalnorio.mobilocker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Set;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.api.model.response.app.VpnSettingsResponse;
import net.zalnorio.mobilocker.helper.app.AppHelper;
import net.zalnorio.mobilocker.helper.app.Apps;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

/**
 * On a newly installed package, refreshes the installed-package map and the VPN app lists.
 * Registered at run time by Device.registerPackageAddedReceiver.
 */
public class PackageInstalledReceiver extends BroadcastReceiver {

    private static final String TAG = "PackageInstalledReceiver";

    /**
     * One shared instance; register and unregister must use this same object.
     */
    public static final PackageInstalledReceiver instance = new PackageInstalledReceiver();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(TAG, "Package added: " + intent.getData());
        // Runs before the VPN lists are rebuilt.
        AppHelper.getInstalledPackages(context);

        // The same lists as LockerApplication.init builds: the stored allowed apps and the apps
        // the split list routes to a server.
        SharedPreferences prefs = PrefUtils.prefs(context);
        Set<String> allowed = new HashSet<>(prefs.getStringSet(
                context.getString(R.string.pref_key_socks_allowed_apps), new HashSet<String>()));
        // The default "" means no split list and skips Gson.
        String splitJson = prefs.getString(context.getString(R.string.pref_key_vpn_split_apps), "");
        if (!TextUtils.isEmpty(splitJson)) {
            VpnSettingsResponse.SplitList splitList = new Gson().fromJson(splitJson, VpnSettingsResponse.SplitList.class);
            for (VpnSettingsResponse.AppServers split : splitList) {
                // Entries whose server id is -1 add no apps to the allowed list.
                if (split.server.id != -1) {
                    allowed.addAll(split.apps);
                }
            }
        }
        Apps.populateVpnAllowedApps(allowed);
        // The disallowed list is read fresh from the settings.
        Apps.populateVpnDisallowedApps(context);
    }
}
