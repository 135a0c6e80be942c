package minerel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
     * Writes a certificate and a key file; the content only marks them as made by the stand-in.
     */
    @Implementation
    protected static boolean generateCerts(String certPath, String keyPath) {
        try {
            write(certPath, "-----BEGIN CERTIFICATE-----\nc3RhbmQtaW4gY2VydGlmaWNhdGU=\n-----END CERTIFICATE-----\n");
            write(keyPath, "-----BEGIN PRIVATE KEY-----\nc3RhbmQtaW4ga2V5\n-----END PRIVATE KEY-----\n");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void write(String path, String content) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            out.write(content.getBytes(StandardCharsets.US_ASCII));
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
