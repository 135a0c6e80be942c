// Stand-in for the Samsung Knox SDK (a device API, not available here): DateTimePolicy.
// No Knox licence is ever active, so every policy call is refused as on a Knox device.
package com.samsung.android.knox.datetime;

/**
 * Date and time policy of the device.
 */
public class DateTimePolicy {

    public boolean setDateTimeChangeEnabled(boolean enabled) {
        throw new SecurityException("No active Knox licence");
    }
}
