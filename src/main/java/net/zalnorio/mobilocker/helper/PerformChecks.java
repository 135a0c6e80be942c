package net.zalnorio.mobilocker.helper;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.app.AppCheckerService;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

/**
 * The setup checks: accessibility service, overlay permission, usage access, device admin and
 * password.
 */
public class PerformChecks {

    private static final String TAG = "PerformChecks";

    /**
     * True when the app's accessibility service is among the enabled ones.
     */
    public static boolean checkAccessibilitySettings(Context context) {
        // Uses the name loaded by LockerApplication.init when set, else the resource.
        String name = TextUtils.isEmpty(Constants.ACCESSIBILITY_SERVICE_NAME)
                ? context.getString(R.string.accessibility_service_name) : Constants.ACCESSIBILITY_SERVICE_NAME;
        // Compared as ComponentName, so the short form "pkg/.Svc" matches "pkg/pkg.Svc".
        ComponentName ours = ComponentName.unflattenFromString(name);
        // Null or empty when no accessibility service is enabled.
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (ours == null || TextUtils.isEmpty(enabled)) {
            return false;
        }
        // The setting is a colon-separated list of flattened component names.
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabled);
        for (String service : splitter) {
            if (ours.equals(ComponentName.unflattenFromString(service))) {
                return true;
            }
        }
        Logger.log(TAG, "Accessibility service not enabled: " + name);
        return false;
    }

    public static boolean checkOverlayPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        // Below API 23 the permission is granted at install.
        return true;
    }

    public static boolean checkUsageStats(Context context) {
        return AppCheckerService.hasUsageStatsPermission(context);
    }

    public static boolean isActiveAdmin() {
        // False until LockerApplication.init has set the manager and component.
        return Constants.devicePolicyManager != null && Constants.adminMobiLocker != null
                && Constants.devicePolicyManager.isAdminActive(Constants.adminMobiLocker);
    }

    public static boolean isCurrentPasswordEmpty(Context context) {
        // Also caches the result in Constants.
        Constants.CURRENT_PASSWORD_EMPTY = new PrefUtils(context).isCurrentPasswordEmpty();
        return Constants.CURRENT_PASSWORD_EMPTY;
    }
}
