// Stand-in for the Samsung Knox SDK (a device API, not available here): EnterpriseDeviceManager.
// A plain device: it reports Knox API level 0 (not a Knox device) until a run or test sets a level.
// No Knox licence is ever active on it (the licence managers refuse every activation), so, as on a
// Knox device, every policy call of the app is refused with a SecurityException.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.multiuser.MultiUserManager;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

/**
 * The device's enterprise manager: one per device, handing out the device's policy objects.
 */
public class EnterpriseDeviceManager {

    private static final EnterpriseDeviceManager DEVICE = new EnterpriseDeviceManager();
    private static int apiLevel = 0;

    private final ApplicationPolicy applicationPolicy = new ApplicationPolicy();
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final MultiUserManager multiUserManager = new MultiUserManager();
    private final DateTimePolicy dateTimePolicy = new DateTimePolicy();
    private final WifiPolicy wifiPolicy = new WifiPolicy();
    private final CertificateProvisioning certificateProvisioning = new CertificateProvisioning();
    private final GlobalProxy globalProxy = new GlobalProxy();

    private EnterpriseDeviceManager() {
    }

    public static EnterpriseDeviceManager getInstance(Context context) {
        return DEVICE;
    }

    /** Knox API level of the device; 0 means the device has no Knox. */
    public static int getAPILevel() {
        return apiLevel;
    }

    /** Makes this a device of the given Knox API level (0 = no Knox); a run or test sets it. */
    public static void setAPILevel(int level) {
        apiLevel = level;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    public MultiUserManager getMultiUserManager() {
        return multiUserManager;
    }

    public DateTimePolicy getDateTimePolicy() {
        return dateTimePolicy;
    }

    public WifiPolicy getWifiPolicy() {
        return wifiPolicy;
    }

    public CertificateProvisioning getCertificateProvisioning() {
        return certificateProvisioning;
    }

    public GlobalProxy getGlobalProxy() {
        return globalProxy;
    }

    public boolean setAdminRemovable(boolean removable) {
        throw new SecurityException("No active Knox licence");
    }
}
