// Stand-in for the Samsung Knox SDK (a device API, not available here): WifiPolicy.
// No Knox licence is ever active, so every policy call is refused as on a Knox device.
package com.samsung.android.knox.net.wifi;

/**
 * Wi-Fi policy of the device.
 */
public class WifiPolicy {

    public boolean setAllowUserProfiles(boolean allow) {
        throw new SecurityException("No active Knox licence");
    }
}
