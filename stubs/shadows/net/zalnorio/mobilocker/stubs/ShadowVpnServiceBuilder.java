package net.zalnorio.mobilocker.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Stand-in for the device's VPN subsystem behind android.net.VpnService.Builder: under Robolectric
 * the builder cannot parse addresses (a libcore method is missing) and there is no tun device. This
 * shadow checks and records the interface the app configures (session, addresses, routes, DNS
 * servers, MTU, allowed and disallowed apps) and establish() hands out one end of a fresh pipe in
 * place of the tun descriptor, or null while the app is not prepared as the VPN.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");

    /**
     * One established interface: its configuration and the pipe standing in for the tun device.
     */
    public static class Interface {
        public String session;
        public int mtu;
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> dnsServers = new ArrayList<>();
        public final List<String> allowedApps = new ArrayList<>();
        public final List<String> disallowedApps = new ArrayList<>();
        public ParcelFileDescriptor descriptor;
        /** The other end of the pipe, held so the descriptor stays a live pipe. */
        public ParcelFileDescriptor peer;
    }

    /** Every interface established since the last reset, oldest first. */
    public static final List<Interface> established = Collections.synchronizedList(new ArrayList<>());

    @RealObject
    private VpnService.Builder realBuilder;

    private final Interface config = new Interface();

    public static Interface last() {
        return established.isEmpty() ? null : established.get(established.size() - 1);
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        config.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0)
            throw new IllegalArgumentException("Bad mtu");
        config.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        InetAddress inet = parse(address, prefixLength);
        if (inet.isAnyLocalAddress())
            throw new IllegalArgumentException("Bad address");
        config.addresses.add(inet.getHostAddress() + "/" + prefixLength);
        return realBuilder;
    }

    /**
     * As on a device, a route must not have bits set beyond its prefix.
     */
    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        InetAddress inet = parse(address, prefixLength);
        byte[] bytes = inet.getAddress();
        for (int bit = prefixLength; bit < bytes.length * 8; bit++) {
            if ((bytes[bit / 8] & (0x80 >> (bit % 8))) != 0)
                throw new IllegalArgumentException("Bad address");
        }
        config.routes.add(inet.getHostAddress() + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        InetAddress inet = parse(address, 0);
        if (inet.isAnyLocalAddress())
            throw new IllegalArgumentException("Bad address");
        config.dnsServers.add(inet.getHostAddress());
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!config.disallowedApps.isEmpty())
            throw new UnsupportedOperationException("addDisallowedApplication already called");
        checkInstalled(packageName);
        config.allowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!config.allowedApps.isEmpty())
            throw new UnsupportedOperationException("addAllowedApplication already called");
        checkInstalled(packageName);
        config.disallowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null)
            return null;
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            config.descriptor = pipe[0];
            config.peer = pipe[1];
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        established.add(config);
        return config.descriptor;
    }

    private static void checkInstalled(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    /**
     * A numeric IPv4 or IPv6 address (never a name lookup) with a prefix length that fits it.
     */
    private static InetAddress parse(String address, int prefixLength) {
        if (address == null || !(address.contains(":") || IPV4.matcher(address).matches()))
            throw new IllegalArgumentException("Bad address");
        InetAddress inet;
        try {
            inet = InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address");
        }
        if (prefixLength < 0 || prefixLength > inet.getAddress().length * 8)
            throw new IllegalArgumentException("Bad prefixLength");
        return inet;
    }

    @Resetter
    public static void reset() {
        established.clear();
    }
}
