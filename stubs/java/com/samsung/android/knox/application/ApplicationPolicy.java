// Stand-in for the Samsung Knox SDK (a device API, not available here): ApplicationPolicy.
// It records which packages the app disabled or enabled.
package com.samsung.android.knox.application;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-package enabled state set by the administrator.
 */
public class ApplicationPolicy {

    private final Map<String, Boolean> states = new LinkedHashMap<>();

    public boolean setDisableApplication(String packageName) {
        states.put(packageName, false);
        return true;
    }

    public boolean setEnableApplication(String packageName) {
        states.put(packageName, true);
        return true;
    }

    /** Clears the administrator's allow and deny package lists (this device keeps none). */
    public boolean clearAppPackageNameFromList() {
        return true;
    }

    /**
     * Packages the administrator set to the given state (false: disabled), or null when none.
     */
    public String[] getApplicationStateList(boolean enabled) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : states.entrySet()) {
            if (entry.getValue() == enabled) {
                result.add(entry.getKey());
            }
        }
        return result.isEmpty() ? null : result.toArray(new String[0]);
    }
}
