// Stand-in for the Samsung Knox SDK (a device API, not available here): CertificateProvisioning.
// Its credential storage is always unlocked; it records each certificate the app installs.
package com.samsung.android.knox.keystore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device's certificate stores.
 */
public class CertificateProvisioning {

    /** Credential storage is unlocked and ready. */
    public static final int STORAGE_UNLOCKED = 1;

    private final Map<String, byte[]> installed = new LinkedHashMap<>();

    public int getCredentialStorageStatus() {
        return STORAGE_UNLOCKED;
    }

    /** Installs a certificate silently into the given keystores (a bit mask). */
    public boolean installCertificateToKeystore(String type, byte[] value, String name, String password, int keystore) {
        if (value == null || name == null) {
            return false;
        }
        installed.put(name, value);
        return true;
    }

    /** Hands the certificate to the user's install flow; recorded under its type. */
    public void installCertificateWithType(String type, byte[] value) {
        if (value != null) {
            installed.put(type, value);
        }
    }

    /** The bytes installed under the name, or null. */
    public byte[] getInstalledCertificate(String name) {
        return installed.get(name);
    }
}
