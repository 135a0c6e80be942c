// Stand-in for the Samsung Knox SDK (a device API, not available here): RestrictionPolicy.
// Each restriction starts allowed, as on a plain device, and keeps what the app set.
package com.samsung.android.knox.restriction;

/**
 * Device restrictions set by the administrator.
 */
public class RestrictionPolicy {

    private boolean safeModeAllowed = true;
    private boolean developerModeAllowed = true;
    private boolean usbDebuggingEnabled = true;
    private boolean factoryResetAllowed = true;
    private boolean screenCaptureEnabled = true;
    private boolean nonMarketAppsAllowed = true;
    private boolean screenPinningAllowed = true;
    private boolean tetheringEnabled = true;

    public boolean allowSafeMode(boolean allow) {
        safeModeAllowed = allow;
        return true;
    }

    public boolean isSafeModeAllowed() {
        return safeModeAllowed;
    }

    public boolean allowDeveloperMode(boolean allow) {
        developerModeAllowed = allow;
        return true;
    }

    public boolean isDeveloperModeAllowed() {
        return developerModeAllowed;
    }

    public boolean setUsbDebuggingEnabled(boolean enable) {
        usbDebuggingEnabled = enable;
        return true;
    }

    public boolean isUsbDebuggingEnabled() {
        return usbDebuggingEnabled;
    }

    public boolean allowFactoryReset(boolean allow) {
        factoryResetAllowed = allow;
        return true;
    }

    public boolean isFactoryResetAllowed() {
        return factoryResetAllowed;
    }

    public boolean setScreenCapture(boolean enable) {
        screenCaptureEnabled = enable;
        return true;
    }

    public boolean isScreenCaptureEnabled() {
        return screenCaptureEnabled;
    }

    public boolean setAllowNonMarketApps(boolean allow) {
        nonMarketAppsAllowed = allow;
        return true;
    }

    public boolean isNonMarketAppsAllowed() {
        return nonMarketAppsAllowed;
    }

    public boolean allowScreenPinning(boolean allow) {
        screenPinningAllowed = allow;
        return true;
    }

    public boolean isScreenPinningAllowed() {
        return screenPinningAllowed;
    }

    public boolean setTethering(boolean enable) {
        tetheringEnabled = enable;
        return true;
    }

    public boolean isTetheringEnabled() {
        return tetheringEnabled;
    }
}
