// Stand-in for the Samsung Knox SDK (a device API, not available here): RestrictionPolicy.
// No Knox licence is ever active, so every policy call is refused as on a Knox device.
package com.samsung.android.knox.restriction;

/**
 * Device restrictions set by the administrator.
 */
public class RestrictionPolicy {

    private static final String NO_LICENCE = "No active Knox licence";

    public boolean allowSafeMode(boolean allow) {
        throw new SecurityException(NO_LICENCE);
    }

    public boolean allowDeveloperMode(boolean allow) {
        throw new SecurityException(NO_LICENCE);
    }

    public boolean setUsbDebuggingEnabled(boolean enable) {
        throw new SecurityException(NO_LICENCE);
    }

    public boolean allowFactoryReset(boolean allow) {
        throw new SecurityException(NO_LICENCE);
    }

    public boolean setScreenCapture(boolean enable) {
        throw new SecurityException(NO_LICENCE);
    }

    public boolean setAllowNonMarketApps(boolean allow) {
        throw new SecurityException(NO_LICENCE);
    }

    public boolean allowScreenPinning(boolean allow) {
        throw new SecurityException(NO_LICENCE);
    }

    public boolean setTethering(boolean enable) {
        throw new SecurityException(NO_LICENCE);
    }
}
