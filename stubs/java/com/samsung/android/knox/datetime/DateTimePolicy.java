// Stand-in for the Samsung Knox SDK (a device API, not available here): DateTimePolicy.
// It records whether the user may change the date and time.
package com.samsung.android.knox.datetime;

/**
 * Date and time policy of the device.
 */
public class DateTimePolicy {

    private boolean dateTimeChangeEnabled = true;

    public boolean setDateTimeChangeEnabled(boolean enabled) {
        dateTimeChangeEnabled = enabled;
        return true;
    }

    public boolean isDateTimeChangeEnabled() {
        return dateTimeChangeEnabled;
    }
}
