// Stand-in for the Samsung Knox SDK (a device API, not available here): EnterpriseLicenseManager.
// The licence check stays in force: activation is always refused, no licence is ever granted.
package com.samsung.android.knox.license;

import android.content.Context;
import android.util.Log;

/**
 * Legacy enterprise licence activation (long keys without a '-').
 */
public class EnterpriseLicenseManager {

    private static final String TAG = "EnterpriseLicenseManager";

    private EnterpriseLicenseManager() {
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager();
    }

    /** Takes the activation request and refuses it: nothing is activated and no result is sent. */
    public void activateLicense(String licenseKey) {
        Log.i(TAG, "Licence activation refused for key " + licenseKey);
    }
}
