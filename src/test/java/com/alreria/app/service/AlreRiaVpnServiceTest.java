package com.alreria.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import minerel.ShadowMinerel;
import net.purifeye.appatropas.R;
import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.MainActivity;
import net.zalnorio.mobilocker.admin.MLDeviceAdminReceiver;
import net.zalnorio.mobilocker.api.model.response.app.VpnSettingsResponse;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.app.AppLockExecutor;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.service.LockOverlayService;
import net.zalnorio.mobilocker.stubs.DeviceCaStore;
import net.zalnorio.mobilocker.stubs.ShadowOwnerPolicyManager;
import net.zalnorio.mobilocker.stubs.ShadowVpnServiceBuilder;
import net.zalnorio.mobilocker.stubs.ShadowVpnServiceBuilder.Interface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class AlreRiaVpnServiceTest {
    private static final String LOCAL_SPLIT = "[{\"apps\":[\"com.example.local\"],\"server\":{\"id\":-2}}]";

    private Application app;
    private ServiceController<AlreRiaVpnService> controller;
    private int startId;

    @Before
    public void setUp() {
        // The service's statics outlive a test in the same JVM, so each one the service touches is
        // put back before every test.
        app = RuntimeEnvironment.getApplication();
        // Cleared so that deliver() only sees intents sent during this test.
        shadowOf(app).clearStartedServices();
        AlreRiaVpnService.adBlockMatcher = null;
        Constants.setVpnRunning(false);
        // The user has given the app VPN consent.
        ShadowVpnService.setPrepareResult(null);
        ShadowMinerel.reset();
        MainActivity.instance = null;
        ShadowVpnServiceBuilder.reset();
    }

    /** Delivers the next intent the app sent to the service, as Android would. */
    private AlreRiaVpnService deliver() {
        Intent intent = shadowOf(app).getNextStartedService();
        // The service is created once. Later intents reach the same instance, so its state carries
        // over as in a live service.
        if (controller == null)
            controller = Robolectric.buildService(AlreRiaVpnService.class, intent).create();
        // Each delivery gets a fresh start id, as Android gives every start command.
        controller.withIntent(intent).startCommand(0, ++startId);
        return controller.get();
    }

    private boolean socksRunning() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.pref_key_socks_running), false);
    }

    private void install(String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * The engine is stopped off the calling thread, so this polls for up to 100 × 20 ms = 2 s. It
     * then asserts the exact count, so an extra stop made by then fails as well.
     */
    private static void awaitStops(int count) throws InterruptedException {
        for (int i = 0; i < 100 && ShadowMinerel.stopCount.get() < count; i++)
            Thread.sleep(20);
        assertEquals(count, ShadowMinerel.stopCount.get());
    }

    private static long ip(String address) {
        long value = 0;
        for (String octet : address.split("\\."))
            value = value << 8 | Integer.parseInt(octet);
        return value;
    }

    @Test
    public void startBuildsAndRunsTheTunnel_stopClosesIt() throws Exception {
        install("com.example.any", 10100);
        // The configured DNS host must reach both the tunnel builder and the engine.
        PrefUtils.prefs(app).edit().putString(app.getString(R.string.pref_local_dns_host), "192.0.2.53").commit();

        AlreRiaVpnService.start(app);
        AlreRiaVpnService service = deliver();

        Interface tun = ShadowVpnServiceBuilder.last();
        assertEquals(1, ShadowVpnServiceBuilder.established.size());
        assertTrue(tun.addresses.contains("10.253.253.253/32"));
        assertEquals(10240, tun.mtu);
        assertEquals(List.of("192.0.2.53"), tun.dnsServers);
        assertEquals("192.0.2.53", ShadowMinerel.dnsServer);
        // No global proxy and no split list: every installed app stays out of the tunnel.
        assertTrue(tun.disallowedApps.containsAll(Arrays.asList("com.example.any", app.getPackageName())));
        assertTrue(ShadowMinerel.running);
        // The engine must run on the descriptor of the interface that was just established.
        assertEquals(tun.descriptor.getFd(), ShadowMinerel.tunFd);
        assertSame(service, ShadowMinerel.uidCallback);
        assertTrue(socksRunning() && Constants.isVpnRunning() && service.isRunning());

        AlreRiaVpnService.stop(app);
        deliver();
        assertFalse(socksRunning() || Constants.isVpnRunning() || service.isRunning());
        // Stop closes the tunnel descriptor; a closed descriptor throws IllegalStateException from
        // getFd.
        assertThrows(IllegalStateException.class, tun.descriptor::getFd);
        // The engine stop finishes asynchronously after the stop intent is handled.
        awaitStops(1);
        assertFalse(ShadowMinerel.running);
    }

    @Test
    public void repeatedStartsAndRestartsKeepOneLiveInterface_restartIfRunningNeedsARunningTunnel() {
        AlreRiaVpnService.start(app);
        deliver();
        AlreRiaVpnService.start(app);
        deliver();
        // A second start on a running tunnel neither rebuilds the interface nor stops the engine.
        assertEquals(1, ShadowVpnServiceBuilder.established.size());
        assertEquals(0, ShadowMinerel.stopCount.get());
        AlreRiaVpnService.restart(app);
        AlreRiaVpnService service = deliver();

        List<Interface> all = ShadowVpnServiceBuilder.established;
        // Every interface but the newest must be closed by the restart. The engine runs once per
        // interface and ends up on the newest descriptor.
        for (Interface old : all.subList(0, all.size() - 1))
            assertThrows(IllegalStateException.class, old.descriptor::getFd);
        assertEquals(ShadowVpnServiceBuilder.last().descriptor.getFd(), ShadowMinerel.tunFd);
        assertEquals(all.size(), ShadowMinerel.runCount);
        assertTrue(service.isRunning());

        AlreRiaVpnService.stop(app);
        deliver();
        int count = all.size();
        AlreRiaVpnService.restartIfRunning(app);
        deliver();
        // After a stop, restartIfRunning must not establish a new interface.
        assertEquals(count, all.size());
        assertFalse(service.isRunning());
    }

    @Test
    public void establishWithoutConsentLeavesTheTunnelStopped() {
        // A non-null prepare result means VPN consent is still needed.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        AlreRiaVpnService.start(app);
        AlreRiaVpnService service = deliver();

        assertFalse(service.isRunning() || socksRunning() || Constants.isVpnRunning());
        assertEquals(0, ShadowMinerel.runCount);
    }

    @Test
    public void routesLeaveOutThePrivateRanges() {
        AlreRiaVpnService.start(app);
        deliver();

        String[] excluded = {"10.0.0.0/8", "100.64.0.0/10", "172.16.0.0/12", "192.168.0.0/16"};
        long covered = 0;
        // Expected coverage is 2^32 minus the four blocks: 4294967296 − (16777216 + 4194304 +
        // 1048576 + 65536) = 4272881664 addresses.
        long expected = 1L << 32;
        for (String block : excluded)
            expected -= 1L << (32 - Integer.parseInt(block.split("/")[1]));
        for (String route : ShadowVpnServiceBuilder.last().routes) {
            // IPv6 routes contain ':' and are left out of the IPv4 count.
            if (route.contains(":"))
                continue;
            long start = ip(route.split("/")[0]);
            long size = 1L << (32 - Integer.parseInt(route.split("/")[1]));
            covered += size;
            for (String block : excluded) {
                long blockStart = ip(block.split("/")[0]);
                // blockEnd is exclusive, so a route ending exactly at blockStart or starting at
                // blockEnd does not overlap.
                long blockEnd = blockStart + (1L << (32 - Integer.parseInt(block.split("/")[1])));
                assertTrue(route + " overlaps " + block, start + size <= blockStart || start >= blockEnd);
            }
        }
        assertEquals(expected, covered);
    }

    @Test
    public void splitProxiesReachTheEngine_localServerInstallsTheFilteringCertificate() {
        install("com.example.split", 10111);
        install("com.example.local", 10222);
        VpnSettingsResponse.AppServers remote = new VpnSettingsResponse.AppServers();
        // com.example.missing is never installed, so it has no uid and gets no proxy entry. That
        // is why only two servers are expected.
        remote.apps.addAll(Arrays.asList("com.example.split", "com.example.missing"));
        remote.server = new VpnSettingsResponse.AppServers.Server();
        remote.server.id = 5;
        remote.server.address = "split.example";
        remote.server.port = 8080;
        remote.server.type = 1;
        remote.server.username = "user";
        VpnSettingsResponse.AppServers local = new VpnSettingsResponse.AppServers();
        local.apps.add("com.example.local");
        local.server = new VpnSettingsResponse.AppServers.Server();
        local.server.id = -2;
        VpnSettingsResponse.SplitList list = new VpnSettingsResponse.SplitList();
        list.add(remote);
        list.add(local);
        PrefUtils.prefs(app).edit()
                .putString(app.getString(R.string.pref_key_socks_proxy_host), "proxy.example")
                .putString(app.getString(R.string.pref_key_socks_proxy_port), "3128")
                .putString(app.getString(R.string.pref_key_vpn_user_id), "device-1")
                .putString(app.getString(R.string.pref_key_vpn_split_apps), new Gson().toJson(list))
                .commit();

        AlreRiaVpnService.start(app);
        deliver();

        assertEquals("proxy.example:3128", ShadowMinerel.defaultProxy.address);
        assertEquals(2, ShadowMinerel.defaultProxy.type);
        // The default proxy's auth header is the user id followed by ":1", Base64-encoded with no
        // line wrap.
        assertEquals(Base64.encodeToString("device-1:1".getBytes(), Base64.NO_WRAP), ShadowMinerel.defaultProxy.authHeader);
        assertEquals(2, ShadowMinerel.proxyServers.size());
        // Per-app proxies are keyed by the app's uid, not its package name.
        assertEquals("split.example:8080", ShadowMinerel.proxyServers.get(10111L).address);
        assertEquals(1, ShadowMinerel.proxyServers.get(10111L).type);
        assertEquals("user", ShadowMinerel.proxyServers.get(10111L).user);
        assertEquals("127.0.0.1:23500", ShadowMinerel.proxyServers.get(10222L).address);
        assertTrue(ShadowMinerel.localFiltering);
        // The local server makes the service generate its filtering key into the cache directory.
        assertTrue(new File(app.getCacheDir(), "self_cert_key.key").isFile());
    }

    /** Starts local filtering with the main screen in front; returns the certificate dialog it shows. */
    private Dialog askForTheCertificate() {
        install("com.example.local", 10222);
        PrefUtils.prefs(app).edit().putString(app.getString(R.string.pref_key_vpn_split_apps), LOCAL_SPLIT).commit();
        // Makes the main screen the activity in front, as the service finds it.
        MainActivity.instance = Robolectric.buildActivity(MainActivity.class).get();

        AlreRiaVpnService.start(app);
        deliver();
        // The certificate dialog is posted to the main looper, so it only appears once the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The user path, the main screen in front: the app asks once; the certificate the user installs is found. */
    @Test
    public void localFilteringAsksTheUserOnceToInstallTheGeneratedCertificate() throws Exception {
        // button1 is the dialog's positive button. It must open security settings exactly once
        // (the second next-activity read must be null).
        askForTheCertificate().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
        // A certificate that has only been generated does not count as installed.
        assertFalse(AlreRiaVpnService.checkCustomCertInstalled());

        // The host's part: the user installs the generated certificate in Settings.
        assertTrue(DeviceCaStore.install(Files.readAllBytes(new File(app.getCacheDir(), "self_certificate.pem").toPath())));
        assertTrue(AlreRiaVpnService.checkCustomCertInstalled());
        int dialogs = ShadowDialog.getShownDialogs().size();
        AlreRiaVpnService.restart(app);
        deliver();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the certificate is installed, a restart shows no further dialog and opens nothing.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void decliningTheCertificateDialogOpensNothing() {
        askForTheCertificate().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    @Config(shadows = ShadowOwnerPolicyManager.class)
    public void asDeviceOwnerTheFilteringCertificateIsInstalledAndTheVpnStartsAtAppStart() throws Exception {
        // The device owner comes from the shadow policy manager, not from a real provisioning
        // step.
        ShadowOwnerPolicyManager owner = Shadow.extract(app.getSystemService(DevicePolicyManager.class));
        owner.setDeviceOwner(new ComponentName(app, MLDeviceAdminReceiver.class));
        install("com.example.local", 10222);
        PrefUtils.prefs(app).edit().putString(app.getString(R.string.pref_key_vpn_split_apps), LOCAL_SPLIT).commit();
        try {
            ((LockerApplication) app).onCreate();
            // Before the certificate is installed, app start must not start the VPN.
            assertNull(shadowOf(app).getNextStartedService());

            AlreRiaVpnService.start(app);
            deliver();
            // As device owner, the certificate is installed off the main thread. This polls for up
            // to 200 × 25 ms = 5 s.
            for (int i = 0; i < 200 && !AlreRiaVpnService.checkCustomCertInstalled(); i++)
                Thread.sleep(25);
            assertTrue(AlreRiaVpnService.checkCustomCertInstalled());
            shadowOf(app).clearStartedServices();

            ((LockerApplication) app).onCreate();
            // With the certificate in place, app start now launches the VPN service.
            assertEquals(AlreRiaVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        } finally {
            // TEST_DEVICE_OWNER is a static that the app sets; it is cleared so later tests do not
            // inherit device-owner mode.
            Constants.TEST_DEVICE_OWNER = false;
        }
    }

    @Test
    public void dozeCapsThenPausesTheEngine_networkChangeRestartsTheTunnel() throws Exception {
        AlreRiaVpnService.start(app);
        AlreRiaVpnService service = deliver();
        PowerManager power = app.getSystemService(PowerManager.class);

        shadowOf(power).setIsDeviceIdleMode(true);
        shadowOf(Looper.getMainLooper()).idle();
        deliver();
        // Entering doze restarts the tunnel with the engine limited to one CPU, giving a second
        // interface and stopping the first engine.
        assertEquals(1, ShadowMinerel.maxCpus);
        assertEquals(2, ShadowVpnServiceBuilder.established.size());
        awaitStops(1);

        shadowOf(power).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        deliver();
        // With the screen also off, the engine is paused (a second stop), while the service still
        // reports itself as running.
        assertEquals(2, ShadowMinerel.stopCount.get());
        assertFalse(ShadowMinerel.running);
        assertTrue(service.isRunning());

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // A connectivity change with no active network restarts nothing.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        deliver();
        // Once Wi-Fi is connected, the same broadcast restarts the tunnel on a third interface.
        assertEquals(3, ShadowVpnServiceBuilder.established.size());
        assertTrue(service.isRunning());
    }

    @Test
    public void revokeRestartsThreeTimesInQuickSuccessionThenShowsTheLockerForAVpnLockedApp() {
        AlreRiaVpnService.start(app);
        AlreRiaVpnService service = deliver();
        // The lock executor must be enabled and com.example.bank reported as the current package.
        // Otherwise the fourth revoke has no app to lock.
        Constants.READY_TO_BLOCK = Constants.enableLockService = true;
        AppLockExecutor.getInstance(app).checkPackageChanged("com.example.bank", null);
        Constants.vpnAllowedApps = new String[]{"com.example.bank"};
        // Cleared so that the next started service read below is the locker.
        shadowOf(app).clearStartedServices();
        try {
            for (int i = 0; i < 3; i++) {
                service.onRevoke();
                assertTrue(service.isRunning());
            }
            // Each revoke closed the taken tunnel and stopped its core before the next one ran.
            for (Interface revoked : ShadowVpnServiceBuilder.established.subList(0, 3))
                assertThrows(IllegalStateException.class, revoked.descriptor::getFd);
            assertTrue(ShadowMinerel.running && ShadowMinerel.stopCount.get() == 3);
            service.onRevoke();
            assertFalse(service.isRunning());
            // The fourth revoke builds no interface: the initial one plus three restarts makes 4.
            assertEquals(4, ShadowVpnServiceBuilder.established.size());
            Intent locker = shadowOf(app).getNextStartedService();
            assertEquals(LockOverlayService.class.getName(), locker.getComponent().getClassName());
            assertEquals("com.example.bank", locker.getStringExtra(LockOverlayService.EXTRA_PACKAGENAME));

            // Idling the main looper for 3 s moves past the quick-succession window, so the next
            // revoke restarts again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            service.onRevoke();
            assertTrue(service.isRunning());
        } finally {
            // vpnAllowedApps is static; it is reset so later tests do not see com.example.bank as
            // VPN-locked.
            Constants.vpnAllowedApps = new String[0];
        }
    }
}
