package net.zalnorio.mobilocker.stubs;

// Stand-in for the device's CA certificate store (KeyStore type "AndroidCAStore", a device function
// that Robolectric lacks). It lists the CA certificates installed on the device: those a device owner
// installs through the policy service (ShadowOwnerPolicyManager), and those the user installs through
// Settings, which a run or test does as the host's part with install(). The Robolectric host
// (FreshProcess) registers it anew, with no certificate installed, before each test's application.

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceCaStore extends Provider {

    private static final String NAME = "DeviceCaStore";
    private static final String ALIAS_PREFIX = "user:";
    private static final List<X509Certificate> installed = new CopyOnWriteArrayList<>();

    private DeviceCaStore() {
        super(NAME, "1.0", "The device's CA certificate store");
        putService(new Service(this, "KeyStore", "AndroidCAStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Store();
            }
        });
    }

    /** A fresh device: the store is registered again, with no certificate installed. */
    public static void reset() {
        installed.clear();
        Security.removeProvider(NAME);
        Security.addProvider(new DeviceCaStore());
    }

    /** Installs a CA certificate (PEM or DER) on the device; false when the bytes hold no certificate. */
    public static boolean install(byte[] certificate) {
        try {
            installed.add((X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificate)));
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    /** The store as the app reads it: loaded, it lists the installed certificates; it takes no entries. */
    static class Store extends KeyStoreSpi {

        private List<X509Certificate> certificates = new ArrayList<>();

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            certificates = new ArrayList<>(installed);
        }

        @Override
        public Enumeration<String> engineAliases() {
            List<String> aliases = new ArrayList<>();
            for (int i = 0; i < certificates.size(); i++) {
                // Aliases are "user:" plus an index in this stub, unlike Android's store, which
                // names user CAs by subject hash and also lists its preinstalled "system:" CAs.
                aliases.add(ALIAS_PREFIX + i);
            }
            return Collections.enumeration(aliases);
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            for (int i = 0; i < certificates.size(); i++) {
                if ((ALIAS_PREFIX + i).equals(alias)) {
                    return certificates.get(i);
                }
            }
            return null;
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return engineGetCertificate(alias) != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public int engineSize() {
            return certificates.size();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            int index = certificates.indexOf(cert);
            return index < 0 ? null : ALIAS_PREFIX + index;
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Certificates are installed through the policy service or Settings");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Certificates are installed through the policy service or Settings");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Certificates are installed through the policy service or Settings");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("Certificates are removed through Settings");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
            throw new IOException("The device's CA store is not written by apps");
        }
    }
}
