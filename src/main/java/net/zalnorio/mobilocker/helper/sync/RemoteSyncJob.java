package net.zalnorio.mobilocker.helper.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.api.ApiClient;
import net.zalnorio.mobilocker.api.AppInterface;
import net.zalnorio.mobilocker.api.model.response.app.VpnSettingsResponse;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.admin.DeviceOwnerUtils;
import net.zalnorio.mobilocker.helper.knox.SAUtils;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.helper.update.OnSyncUpdate;
import net.zalnorio.mobilocker.helper.update.VersionInfo;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Worker that fetches this device's settings, server app list and VPN split list from the
 * management server and applies them. Nothing is stored unless all three answers arrived.
 */
public class RemoteSyncJob extends Worker {
    private static final String TAG = "RemoteSyncJob";
    public static final String ACTION_RESTART_VPN = "net.zalnorio.mobilocker.action.RESTART_VPN";
    /**
     * The run count starts at 0, so runs 0 and 1 may retry and run 2 fails: three tries in all.
     */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Volatile because the UI thread sets it and the worker thread reads it.
     */
    private static volatile OnSyncUpdate syncUpdateManager;

    public RemoteSyncJob(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void setSyncUpdateManager(OnSyncUpdate manager) {
        syncUpdateManager = manager;
    }

    public static void removeSyncUpdateManager() {
        syncUpdateManager = null;
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            return sync(getApplicationContext());
        } finally {
            // Read once into a local so a remove between the check and the call cannot null it; in
            // finally so the listener hears of every end, thrown exceptions included.
            OnSyncUpdate manager = syncUpdateManager;
            if (manager != null) {
                manager.finishUpdate();
            }
        }
    }

    private Result sync(Context context) {
        // Without a device id no request can be made, and a retry would not change that.
        if (TextUtils.isEmpty(Constants.uuid)) {
            Logger.log(TAG, "No device id, nothing to sync");
            return Result.failure();
        }
        AppInterface api = ApiClient.getClient().create(AppInterface.class);
        VersionInfo settings;
        List<ServerApp> apps;
        VpnSettingsResponse vpn;
        try {
            // The three answers are fetched before anything is stored, so a failure on any one
            // leaves the settings untouched.
            report(context, R.string.sync_status_settings);
            settings = fetch(api.getSettings(Constants.uuid));
            report(context, R.string.sync_status_apps);
            apps = fetch(api.getServerApps(Constants.uuid));
            report(context, R.string.sync_status_vpn);
            vpn = fetch(api.getVpnSettings(Constants.uuid));
        } catch (IOException e) {
            Logger.log(TAG, "Sync failed: " + e);
            // Network errors retry up to MAX_ATTEMPTS; for example, a run count of 1 gives 1 + 1 <
            // 3 and a retry, 2 gives failure.
            return getRunAttemptCount() + 1 < MAX_ATTEMPTS ? Result.retry() : Result.failure();
        } catch (HttpException | JsonParseException e) {
            Logger.log(TAG, "Sync refused: " + e);
            return Result.failure();
        }

        SharedPreferences prefs = PrefUtils.prefs(context);
        // Taken before anything is written, so the VPN keys can be compared afterwards.
        Map<String, Object> vpnBefore = vpnSettings(context, prefs);
        applyValues(context, prefs, settings.values);
        applyServerApps(context, apps);
        storeSplitList(context, prefs, vpn.split);
        // Map.equals compares values by content; a key added or removed changes null to a value
        // and counts as a change.
        boolean vpnChanged = !vpnBefore.equals(vpnSettings(context, prefs));

        String now = String.valueOf(System.currentTimeMillis());
        // commit() writes synchronously, so the time is stored before init and the policies run.
        prefs.edit().putString(context.getString(R.string.pref_last_sync), now).commit();
        Constants.LAST_SYNC_TIMESTAMP = now;

        // Runs only after every answer is stored.
        LockerApplication.init(context);
        applyPolicies(context);
        if (vpnChanged) {
            Logger.log(TAG, "VPN settings changed, restarting VPN");
            // Sent only when a VPN key or the split list differs, so an unchanged sync leaves the
            // VPN running.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_RESTART_VPN));
        }
        Logger.log(TAG, "Sync done at " + now);
        return Result.success();
    }

    /**
     * execute() blocks on the worker thread; a network failure throws IOException.
     */
    private static <T> T fetch(Call<T> call) throws IOException {
        Response<T> response = call.execute();
        if (!response.isSuccessful() || response.body() == null) {
            // A non-2xx status or an empty body both become HttpException, which is unchecked.
            throw new HttpException(response);
        }
        return response.body();
    }

    private static void report(Context context, int statusResId) {
        OnSyncUpdate manager = syncUpdateManager;
        if (manager != null) {
            manager.updateStatus(context.getString(statusResId));
        }
    }

    /**
     * Stores each value with the type the app reads it as: the type already stored, else a string
     * set or integer for the keys listed in resources, a boolean where a pref_def_ bool exists,
     * else text. A null value removes the setting.
     */
    private static void applyValues(Context context, SharedPreferences prefs, Map<String, String> values) {
        // No values means no setting changes.
        if (values == null) {
            return;
        }
        List<String> setKeys = Arrays.asList(context.getResources().getStringArray(R.array.sync_string_set_keys));
        List<String> intKeys = Arrays.asList(context.getResources().getStringArray(R.array.sync_int_keys));
        Map<String, ?> stored = prefs.getAll();
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Object old = stored.get(key);
            // Empty keys are skipped, so nothing is stored under "".
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            // Null removes the key, whatever its type.
            if (value == null) {
                editor.remove(key);
            } else if (old instanceof Set || (old == null && setKeys.contains(key))) {
                editor.putStringSet(key, splitList(value));
            } else if (old instanceof Integer || (old == null && intKeys.contains(key))) {
                try {
                    // A bad number leaves the old value in place.
                    editor.putInt(key, Integer.parseInt(value.trim()));
                } catch (NumberFormatException e) {
                    Logger.log(TAG, "Not a number for " + key + ": " + value);
                }
            } else if (old instanceof Boolean || (old == null && hasBooleanDefault(context, key))) {
                // Only "true", in any case, gives true; "1" or "yes" give false.
                editor.putBoolean(key, Boolean.parseBoolean(value.trim()));
            } else {
                editor.putString(key, value);
            }
        }
        // One commit writes all values together.
        editor.commit();
    }

    /**
     * Example: "a, b,,a" gives {"a", "b"}; order and duplicates are lost, and blank items dropped.
     */
    private static Set<String> splitList(String value) {
        Set<String> items = new HashSet<>();
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    private static boolean hasBooleanDefault(Context context, String key) {
        // Example: "pref_key_lock" looks up the bool "pref_def_lock"; keys with neither prefix
        // never count.
        String name = key.startsWith("pref_key_") ? key.substring("pref_key_".length())
                : key.startsWith("pref_") ? key.substring("pref_".length()) : null;
        // getIdentifier gives 0 when no such resource exists.
        return name != null && context.getResources()
                .getIdentifier("pref_def_" + name, "bool", context.getPackageName()) != 0;
    }

    private static void applyServerApps(Context context, List<ServerApp> apps) {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        // The reset runs before the adds, and an empty list still runs the reset and the cache
        // clean.
        db.resetLimitedAndVpnApps();
        for (ServerApp app : apps) {
            // Entries without a package name are skipped.
            if (app != null && !TextUtils.isEmpty(app.app)) {
                db.addOrUpdateServerApp(app, true);
            }
        }
        db.cleanCache();
    }

    /**
     * Entries without a server or an app list are dropped: the VPN and LockerApplication.init read
     * both without a check.
     */
    private static void storeSplitList(Context context, SharedPreferences prefs, VpnSettingsResponse.SplitList split) {
        VpnSettingsResponse.SplitList list = new VpnSettingsResponse.SplitList();
        if (split != null) {
            for (VpnSettingsResponse.AppServers entry : split) {
                if (entry != null && entry.server != null && entry.apps != null) {
                    list.add(entry);
                }
            }
        }
        String key = context.getString(R.string.pref_key_vpn_split_apps);
        // An empty list removes the key rather than storing "[]", so readers find no list.
        if (list.isEmpty()) {
            prefs.edit().remove(key).commit();
        } else {
            prefs.edit().putString(key, new Gson().toJson(list)).commit();
        }
    }

    private static Map<String, Object> vpnSettings(Context context, SharedPreferences prefs) {
        Map<String, ?> stored = prefs.getAll();
        Map<String, Object> vpn = new HashMap<>();
        // Absent keys are put as null, so a key that appears or disappears shows up in the
        // comparison.
        for (String key : context.getResources().getStringArray(R.array.sync_vpn_keys)) {
            vpn.put(key, stored.get(key));
        }
        String splitKey = context.getString(R.string.pref_key_vpn_split_apps);
        vpn.put(splitKey, stored.get(splitKey));
        return vpn;
    }

    private static void applyPolicies(Context context) {
        try {
            // Device owner policies run before the Knox ones.
            if (Constants.TEST_DEVICE_OWNER) {
                DeviceOwnerUtils.applyDeviceOwner(context);
                DeviceOwnerUtils.applyDeviceOwnerAppLocks(context);
            }
            if (Constants.KNOX_AVAILABLE && Constants.edm != null) {
                SAUtils.applyKNOX(context);
                SAUtils.applyKNOXAppLocks(context, Constants.edm);
            }
        } catch (SecurityException e) {
            Logger.log(TAG, "Policies not applied: " + e);
        }
    }
}
