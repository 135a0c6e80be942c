package net.zalnorio.mobilocker.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

import net.zalnorio.mobilocker.helper.app.AppLockExecutor;
import net.zalnorio.mobilocker.helper.debug.Logger;

/**
 * The app's accessibility service (accessibility_service_name): on each window-state change it
 * hands the package now in front on to AppLockExecutor. Keyboards are passed as ignored packages,
 * since a keyboard coming up does not leave the app under it.
 */
public class LockAccessibilityService extends AccessibilityService {
    private static final String TAG = "LockAccessibilityService";

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Only window-state changes signal a different app in front. Events with no package are
        // dropped.
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || event.getPackageName() == null) {
            return;
        }
        AppLockExecutor.getInstance(this).checkPackageChanged(event.getPackageName().toString(), inputMethodPackages());
    }

    /**
     * Rebuilt on each event, so keyboards enabled later are included. The list is empty if the
     * input method manager is unavailable.
     */
    private List<String> inputMethodPackages() {
        List<String> packages = new ArrayList<>();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            for (InputMethodInfo info : imm.getEnabledInputMethodList()) {
                packages.add(info.getPackageName());
            }
        }
        return packages;
    }

    @Override
    public void onInterrupt() {
        Logger.log(TAG, "onInterrupt");
    }
}
