// Stand-in for the Samsung Knox SDK (a device API, not available here): MultiUserManager.
// No Knox licence is ever active, so every policy call is refused as on a Knox device.
package com.samsung.android.knox.multiuser;

/**
 * Multiple-user policy of the device.
 */
public class MultiUserManager {

    public boolean allowMultipleUsers(boolean allow) {
        throw new SecurityException("No active Knox licence");
    }
}
