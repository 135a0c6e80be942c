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
    private final Map<String, Integer> keystores = new LinkedHashMap<>();

    public int getCredentialStorageStatus() {
        return STORAGE_UNLOCKED;
    }

    /** Installs a certificate silently into the given keystores (a bit mask). */
    public boolean installCertificateToKeystore(String type, byte[] value, String name, String password, int keystore) {
        if (value == null || name == null) {
            return false;
        }
        installed.put(name, value);
        keystores.put(name, keystore);
        return true;
    }

    /** Hands the certificate to the user-facing install flow, which on this device installs it. */
    public void installCertificateWithType(String type, byte[] value) {
        if (value != null) {
            installed.put(type, value);
            keystores.put(type, 0);
        }
    }

    /** The bytes installed under the name, or null. */
    public byte[] getInstalledCertificate(String name) {
        return installed.get(name);
    }

    /** The keystore mask the named certificate was installed to, or null. */
    public Integer getKeystore(String name) {
        return keystores.get(name);
    }
}
