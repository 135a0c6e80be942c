// Stand-in for the Samsung Knox SDK (a device API, not available here): WifiPolicy.
// It records whether the user may change Wi-Fi profiles.
package com.samsung.android.knox.net.wifi;

/**
 * Wi-Fi policy of the device.
 */
public class WifiPolicy {

    private boolean userProfilesAllowed = true;

    public boolean setAllowUserProfiles(boolean allow) {
        userProfilesAllowed = allow;
        return true;
    }

    public boolean isUserProfilesAllowed() {
        return userProfilesAllowed;
    }
}
