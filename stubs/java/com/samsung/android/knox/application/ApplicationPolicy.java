// Stand-in for the Samsung Knox SDK (a device API, not available here): ApplicationPolicy.
// No Knox licence is ever active, so every policy call is refused as on a Knox device.
package com.samsung.android.knox.application;

/**
 * Per-package enabled state set by the administrator.
 */
public class ApplicationPolicy {

    private static final String NO_LICENCE = "No active Knox licence";

    public boolean setDisableApplication(String packageName) {
        throw new SecurityException(NO_LICENCE);
    }

    public boolean setEnableApplication(String packageName) {
        throw new SecurityException(NO_LICENCE);
    }

    public boolean clearAppPackageNameFromList() {
        throw new SecurityException(NO_LICENCE);
    }

    public String[] getApplicationStateList(boolean enabled) {
        throw new SecurityException(NO_LICENCE);
    }
}
