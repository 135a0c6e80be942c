package minerel;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the native Go engine behind minerel.Minerel (tunnel, proxies, certificates,
 * ad-block matcher). Under Robolectric the class's native methods run these methods instead: they
 * keep the state the app hands the engine so that runs and tests can read it back. No packets are
 * read or written.
 */
@Implements(Minerel.class)
public class ShadowMinerel {

    /**
     * A proxy as the app hands it to the engine.
     */
    public static class Proxy {
        public final String address;
        public final long type;
        public final String authHeader;
        public final String user;
        public final String password;

        Proxy(String address, long type, String authHeader, String user, String password) {
            this.address = address;
            this.type = type;
            this.authHeader = authHeader;
            this.user = user;
            this.password = password;
        }
    }

    private static final AtomicInteger nextRefnum = new AtomicInteger(1);

    public static volatile boolean initialized;
    public static volatile boolean running;
    public static volatile long tunFd = -1;
    /** Cpu count the engine was started with. */
    public static volatile long runCpus;
    /** Cap set later with setMaxCpus, 0 while none was set. */
    public static volatile long maxCpus;
    public static volatile boolean localFiltering;
    public static volatile String certificatePath;
    public static volatile String privateKeyPath;
    public static volatile String logPath;
    public static volatile String caCertPath;
    public static volatile String caKeyPath;
    public static volatile String dnsServer;
    public static volatile long dnsPort;
    public static volatile Proxy defaultProxy;
    public static final Map<Long, Proxy> proxyServers = new ConcurrentHashMap<>();
    public static volatile JavaUidCallback uidCallback;
    public static volatile int runCount;
    public static final AtomicInteger stopCount = new AtomicInteger();

    @Implementation
    protected static void _init() {
        initialized = true;
    }

    @Implementation
    protected static void run(long fd, long cpus, boolean onLocalFiltering, String certPath, String keyPath, String log) {
        tunFd = fd;
        runCpus = cpus;
        localFiltering = onLocalFiltering;
        certificatePath = certPath;
        privateKeyPath = keyPath;
        logPath = log;
        runCount++;
        running = true;
    }

    @Implementation
    protected static void stop() {
        running = false;
        stopCount.incrementAndGet();
    }

    @Implementation
    protected static void setMaxCpus(long cpus) {
        maxCpus = cpus;
    }

    @Implementation
    protected static void setDnsServer(String server, long port) {
        dnsServer = server;
        dnsPort = port;
    }

    /**
     * Makes the local-filtering CA: a new RSA key pair and a self-signed X.509 CA certificate
     * issued by "Locker Filtering Certificate", written in PEM to certPath and keyPath.
     */
    @Implementation
    protected static boolean generateCerts(String certPath, String keyPath) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keys = generator.generateKeyPair();
            X500Name name = new X500Name("CN=Locker Filtering Certificate");
            long now = System.currentTimeMillis();
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                    new Date(now - 86400000L), new Date(now + 10 * 365 * 86400000L), name, keys.getPublic());
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            X509CertificateHolder certificate = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()));
            write(certPath, certificate);
            write(keyPath, keys.getPrivate());
            return true;
        } catch (IOException | GeneralSecurityException | OperatorCreationException e) {
            return false;
        }
    }

    private static void write(String path, Object pemObject) throws IOException {
        try (JcaPEMWriter out = new JcaPEMWriter(new FileWriter(path))) {
            out.writeObject(pemObject);
        }
    }

    @Implementation
    protected static void loadAndSetCa(String certPath, String keyPath) {
        caCertPath = certPath;
        caKeyPath = keyPath;
    }

    @Implementation
    protected static void setDefaultProxy(String address, long type, String authHeader, String user, String password) {
        defaultProxy = new Proxy(address, type, authHeader, user, password);
    }

    @Implementation
    protected static void setUidCallback(JavaUidCallback callback) {
        uidCallback = callback;
    }

    @Implementation
    protected static void resetProxyServersMap() {
        proxyServers.clear();
    }

    @Implementation
    protected static void addProxyServer(long uid, String address, long type, String authHeader, String user, String password) {
        proxyServers.put(uid, new Proxy(address, type, authHeader, user, password));
    }

    /**
     * A matcher for the rules dump at path, or null when there is no such file.
     */
    @Implementation
    protected static AdBlockMatcher loadMatcherFromFile(String path) {
        if (!new File(path).isFile())
            return null;
        AdBlockMatcher matcher = new AdBlockMatcher(nextRefnum.getAndIncrement());
        ShadowAdBlockMatcher.of(matcher).rulesFile = path;
        return matcher;
    }

    @Resetter
    public static void reset() {
        running = false;
        tunFd = -1;
        runCpus = 0;
        maxCpus = 0;
        localFiltering = false;
        certificatePath = null;
        privateKeyPath = null;
        logPath = null;
        caCertPath = null;
        caKeyPath = null;
        dnsServer = null;
        dnsPort = 0;
        defaultProxy = null;
        proxyServers.clear();
        uidCallback = null;
        runCount = 0;
        stopCount.set(0);
    }
}
