// Stand-in for the Samsung Knox SDK (a device API, not available here): KnoxEnterpriseLicenseManager.
// The licence check stays in force: activation is always refused, no licence is ever granted.
package com.samsung.android.knox.license;

import android.content.Context;
import android.util.Log;

/**
 * Knox licence activation (keys with a '-' or shorter than 50 characters).
 */
public class KnoxEnterpriseLicenseManager {

    private static final String TAG = "KnoxEnterpriseLicenseManager";

    private KnoxEnterpriseLicenseManager() {
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager();
    }

    /** Takes the activation request and refuses it: nothing is activated and no result is sent. */
    public void activateLicense(String licenseKey) {
        Log.i(TAG, "Licence activation refused for key " + licenseKey);
    }
}
