package net.zalnorio.mobilocker.helper.knox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.net.ProxyProperties;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.device.admin.CertUtils;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.stubs.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SAUtilsTest {

    private Application app;
    private PrefUtils prefs;
    private ManagementServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = new PrefUtils(app);
        server = ManagementServer.start();
        server.pointAppAt(app);
        Constants.TEST_KNOX = false;
    }

    @After
    public void tearDown() {
        server.stop();
        EnterpriseDeviceManager.setAPILevel(0);
        Constants.edm = null;
        Constants.KNOX_AVAILABLE = false;
    }

    private EnterpriseDeviceManager knoxDevice(int level) {
        EnterpriseDeviceManager.setAPILevel(level);
        return EnterpriseDeviceManager.getInstance(app);
    }

    private void blockEverything() {
        for (int key : new int[]{R.string.pref_key_android_allow_safe_mode, R.string.pref_key_android_allow_multiple_users,
                R.string.pref_key_android_allow_factory_reset, R.string.pref_key_android_allow_adb,
                R.string.pref_key_android_allow_time_change, R.string.pref_key_android_allow_screen_pinning,
                R.string.pref_key_android_allow_tethering}) {
            prefs.put(key, false);
        }
        for (int key : new int[]{R.string.pref_key_android_block_screenshot, R.string.pref_key_android_block_config_wifi,
                R.string.pref_key_android_block_install_unknown_sources, R.string.pref_key_android_block_disable_device_admin}) {
            prefs.put(key, true);
        }
        prefs.put(R.string.pref_key_android_enable_global_proxy_pac, "http://wpad.example.org/proxy.pac");
        prefs.put(R.string.pref_elm_key, "KNOX-KEY-1").commit();
    }

    @Test
    public void startKnoxOnlyOnKnoxLicenceRefused() {
        EnterpriseDeviceManager none = knoxDevice(0);
        blockEverything();
        SAUtils.startKNOX(app);
        assertFalse(Constants.KNOX_AVAILABLE);
        assertNull(Constants.edm);
        assertTrue(none.getRestrictionPolicy().isSafeModeAllowed());

        EnterpriseDeviceManager edm = knoxDevice(25);
        SAUtils.startKNOX(app);

        assertTrue(Constants.KNOX_AVAILABLE);
        assertSame(edm, Constants.edm);
        RestrictionPolicy r = edm.getRestrictionPolicy();
        assertFalse(r.isSafeModeAllowed() || r.isFactoryResetAllowed() || r.isDeveloperModeAllowed()
                || r.isUsbDebuggingEnabled() || r.isScreenCaptureEnabled() || r.isNonMarketAppsAllowed()
                || r.isScreenPinningAllowed() || r.isTetheringEnabled());
        assertFalse(edm.getMultiUserManager().isMultipleUsersAllowed());
        assertFalse(edm.getDateTimePolicy().isDateTimeChangeEnabled());
        assertFalse(edm.getWifiPolicy().isUserProfilesAllowed());
        assertFalse(edm.isAdminRemovable());
        assertEquals("http://wpad.example.org/proxy.pac", edm.getGlobalProxy().getGlobalProxy().getPacFileUrl());
        assertEquals("KNOX-KEY-1", KnoxEnterpriseLicenseManager.getLastRequestedKey());
        assertFalse(PrefUtils.prefs(app).getBoolean("elm", false));

        String key = "A1B2C3D4E5F6G7H8I9J0".repeat(3);
        prefs.put(R.string.pref_elm_key, key).commit();
        SAUtils.activateKNOX(app);
        assertEquals(key, EnterpriseLicenseManager.getLastRequestedKey());
        assertFalse(Constants.TEST_KNOX);
    }

    @Test
    public void apiSupportStrictlyAbove() {
        knoxDevice(17);
        assertTrue(SAUtils.isMDMAPISupported(16));
        assertFalse(SAUtils.isMDMAPISupported(17));
        assertFalse(SAUtils.isMDMAPISupported(18));
        assertTrue(SAUtils.isMDMAPISupported(0));
    }

    @Test
    public void appLocksClearThenDisable() {
        EnterpriseDeviceManager edm = knoxDevice(20);
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        db.addUpdateServerAppSplit("com.example.game", 2, "Game", "");
        db.addUpdateServerAppSplit("com.example.chat", 0, "Chat", "");
        edm.getApplicationPolicy().setDisableApplication("com.example.chat");

        SAUtils.applyKNOXAppLocks(app, edm);
        assertArrayEquals(new String[]{"com.example.game"}, edm.getApplicationPolicy().getApplicationStateList(false));

        prefs.put(R.string.pref_enable_samsung_knox_app_lock, false).commit();
        SAUtils.applyKNOXAppLocks(app, edm);
        assertNull(edm.getApplicationPolicy().getApplicationStateList(false));
    }

    private ProxyProperties proxyAfter(EnterpriseDeviceManager edm, ProxyProperties previous) throws InterruptedException {
        SAUtils.setGlobalProxy(app, edm);
        for (int i = 0; i < 400 && edm.getGlobalProxy().getGlobalProxy() == previous; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return edm.getGlobalProxy().getGlobalProxy();
    }

    @Test
    public void staticProxyExclusionsAndNullBody() throws Exception {
        EnterpriseDeviceManager edm = knoxDevice(25);
        server.answer("getProxyExclusion", "{\"exclusions\":[\"intranet.example.org\"]}");
        prefs.put(R.string.pref_key_android_enable_global_proxy, "proxy.example.org");
        prefs.put(R.string.pref_key_android_enable_global_proxy_port, "3128").commit();

        ProxyProperties proxy = proxyAfter(edm, null);
        assertEquals("proxy.example.org:3128", proxy.getHostname() + ":" + proxy.getPortNumber());
        assertEquals(Arrays.asList("www.samsung.com", "localhost", "*.local", "intranet.example.org"),
                proxy.getExclusionList());

        server.answer("getProxyExclusion", "null");
        proxy = proxyAfter(edm, proxy);
        assertEquals(Arrays.asList("www.samsung.com", "localhost", "*.local"), proxy.getExclusionList());
    }

    @Test
    public void caCertificateInstalled() throws Exception {
        EnterpriseDeviceManager edm = knoxDevice(20);
        Constants.edm = edm;
        Constants.KNOX_AVAILABLE = true;
        byte[] cert = "-----BEGIN CERTIFICATE-----".getBytes();
        Files.write(new File(app.getCacheDir(), "ca.crt").toPath(), cert);

        CertUtils.installCertificate(app, null, "ca.crt", "Corp CA", true);

        assertArrayEquals(cert, edm.getCertificateProvisioning().getInstalledCertificate("Corp CA"));
    }
}
