// Stand-in for the Samsung Knox SDK (a device API, not available here): MultiUserManager.
// It records whether more users may be added to the device.
package com.samsung.android.knox.multiuser;

/**
 * Multiple-user policy of the device.
 */
public class MultiUserManager {

    private boolean multipleUsersAllowed = true;

    public boolean allowMultipleUsers(boolean allow) {
        multipleUsersAllowed = allow;
        return true;
    }

    public boolean isMultipleUsersAllowed() {
        return multipleUsersAllowed;
    }
}
