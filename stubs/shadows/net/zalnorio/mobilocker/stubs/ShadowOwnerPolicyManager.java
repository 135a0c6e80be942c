package net.zalnorio.mobilocker.stubs;

// Stand-in for the parts of the device's policy service (DevicePolicyManager) that Robolectric's
// shadow leaves out: the recommended global proxy, global settings, screen capture and backup are
// kept so a test can read back what a device owner applied, CA certificates go to the device's CA
// store (DeviceCaStore), and, as on a device, removeActiveAdmin leaves the device owner active. Everything else is Robolectric's shadow.
// Used by a test through @Config(shadows = ShadowOwnerPolicyManager.class).

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.net.ProxyInfo;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@Implements(DevicePolicyManager.class)
public class ShadowOwnerPolicyManager extends ShadowDevicePolicyManager {

    private ProxyInfo recommendedGlobalProxy;
    private boolean screenCaptureDisabled;
    private boolean backupServiceEnabled;

    @Implementation
    protected void setRecommendedGlobalProxy(ComponentName admin, ProxyInfo proxyInfo) {
        checkOwner(admin);
        recommendedGlobalProxy = proxyInfo;
    }

    /** The proxy the device owner last recommended, or null when none is set. */
    public ProxyInfo getRecommendedGlobalProxy() {
        return recommendedGlobalProxy;
    }

    @Implementation
    protected void setGlobalSetting(ComponentName admin, String setting, String value) {
        // This stub lets a profile owner set any global setting, unlike Android, where only a
        // device owner may, and only settings on its allowed list.
        checkOwner(admin);
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), setting, value);
    }

    @Implementation
    protected void setScreenCaptureDisabled(ComponentName admin, boolean disabled) {
        checkOwner(admin);
        screenCaptureDisabled = disabled;
    }

    @Implementation
    protected boolean getScreenCaptureDisabled(ComponentName admin) {
        return screenCaptureDisabled;
    }

    @Implementation
    protected void setBackupServiceEnabled(ComponentName admin, boolean enabled) {
        checkOwner(admin);
        backupServiceEnabled = enabled;
    }

    @Implementation
    protected boolean isBackupServiceEnabled(ComponentName admin) {
        return backupServiceEnabled;
    }

    /** Installs the certificate in the device's CA store; false when the bytes hold no certificate. */
    @Implementation
    protected boolean installCaCert(ComponentName admin, byte[] certBuffer) {
        checkOwner(admin);
        return DeviceCaStore.install(certBuffer);
    }

    /** A device or profile owner cannot be removed as an admin. */
    @Implementation
    @Override
    protected void removeActiveAdmin(ComponentName admin) {
        if (admin.equals(getDeviceOwnerComponentOnAnyUser()) || admin.equals(getProfileOwner())) {
            return;
        }
        super.removeActiveAdmin(admin);
    }

    private void checkOwner(ComponentName admin) {
        if (!admin.equals(getDeviceOwnerComponentOnAnyUser()) && !admin.equals(getProfileOwner())) {
            throw new SecurityException("Admin " + admin + " is not the device or profile owner");
        }
    }
}
