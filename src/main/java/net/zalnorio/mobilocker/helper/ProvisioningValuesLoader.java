package net.zalnorio.mobilocker.helper;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.zalnorio.mobilocker.helper.debug.Logger;

/**
 * Loads the starting values of the NFC provisioning record, keyed by their DevicePolicyManager
 * extra: this app's package, this device's locale and time zone, and empty Wi-Fi settings. The
 * map is editable, as the NFC screen writes the user's edits back into it.
 */
public class ProvisioningValuesLoader extends AsyncTaskLoader<Map<String, String>> {
    private static final String TAG = "ProvisioningValuesLoader";

    private Map<String, String> values;

    public ProvisioningValuesLoader(Context context) {
        super(context);
    }

    @Override
    public Map<String, String> loadInBackground() {
        // A new HashMap on each load, mutable, so the NFC screen's edits can be written into it.
        Map<String, String> map = new HashMap<>();
        map.put(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME, getContext().getPackageName());
        map.put(DevicePolicyManager.EXTRA_PROVISIONING_LOCALE, Locale.getDefault().toString());
        map.put(DevicePolicyManager.EXTRA_PROVISIONING_TIME_ZONE, TimeZone.getDefault().getID());
        // Empty strings rather than absent keys, so the Wi-Fi fields exist for editing.
        map.put(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID, "");
        map.put(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SECURITY_TYPE, "");
        map.put(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD, "");
        Logger.log(TAG, "Loaded provisioning values for " + getContext().getPackageName());
        return map;
    }

    @Override
    protected void onStartLoading() {
        // A cached map is delivered again without reloading, so edits survive a stop and restart
        // of the loader.
        if (values != null) {
            deliverResult(values);
        } else {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(Map<String, String> data) {
        // Cached even while stopped, so the next start delivers it.
        values = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        // After a reset the next start loads afresh and the edits are lost.
        values = null;
    }
}
