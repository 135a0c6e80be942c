// Stand-in for the Samsung Knox SDK (a device API, not available here): CertificateProvisioning.
// No Knox licence is ever active, so every policy call is refused as on a Knox device.
package com.samsung.android.knox.keystore;

/**
 * The device's certificate stores.
 */
public class CertificateProvisioning {

    private static final String NO_LICENCE = "No active Knox licence";

    public int getCredentialStorageStatus() {
        throw new SecurityException(NO_LICENCE);
    }

    public boolean installCertificateToKeystore(String type, byte[] value, String name, String password, int keystore) {
        throw new SecurityException(NO_LICENCE);
    }

    public void installCertificateWithType(String type, byte[] value) {
        throw new SecurityException(NO_LICENCE);
    }
}
