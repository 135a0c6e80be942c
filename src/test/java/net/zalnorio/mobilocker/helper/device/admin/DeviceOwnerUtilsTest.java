package net.zalnorio.mobilocker.helper.device.admin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ProxyInfo;
import android.os.Looper;
import android.os.UserManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.samsung.android.knox.EnterpriseDeviceManager;

import java.util.function.BooleanSupplier;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.stubs.ManagementServer;
import net.zalnorio.mobilocker.stubs.ShadowOwnerPolicyManager;
import net.zalnorio.mobilocker.ui.main.dialog.UninstallDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/**
 * Each test makes the app device owner through the policy shadow and points the app at a local
 * ManagementServer. It also installs the two packages used in the suspension tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOwnerPolicyManager.class)
public class DeviceOwnerUtilsTest {

    private static final String BLOCKED = "com.example.game";
    private static final String FREE = "com.example.chat";

    private Application app;
    private DevicePolicyManager dpm;
    private ShadowOwnerPolicyManager policy;
    private ComponentName admin;
    private PrefUtils prefs;
    private ManagementServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        policy = Shadow.extract(dpm);
        admin = Constants.adminMobiLocker;
        policy.setDeviceOwner(admin);
        // This is a static flag, so tearDown must reset it, or the next test class would run as
        // device owner.
        Constants.TEST_DEVICE_OWNER = true;
        prefs = new PrefUtils(app);
        server = ManagementServer.start();
        server.pointAppAt(app);
        for (String pkg : new String[]{BLOCKED, FREE}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    @After
    public void tearDown() {
        server.stop();
        // Knox level, manager and flags are static and outlive a test, so they are reset here.
        EnterpriseDeviceManager.setAPILevel(0);
        Constants.edm = null;
        Constants.KNOX_AVAILABLE = false;
        Constants.TEST_DEVICE_OWNER = false;
    }

    /**
     * Polls up to 400 times, 25 ms apart, which is about 10 s. The main looper is idled each round
     * so posted results run. It fails if the condition never holds.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean proxySet() {
        return PrefUtils.prefs(app).getBoolean(app.getString(R.string.pref_key_android_global_proxy_set), false);
    }

    private boolean restricted(String restriction) {
        return ((UserManager) app.getSystemService(Context.USER_SERVICE)).hasUserRestriction(restriction);
    }

    @Test
    public void eachPreferenceMapsToItsPolicy() {
        // Each allow_* preference set to false must show up as a user restriction or a global
        // setting below.
        for (int key : new int[]{R.string.pref_key_android_allow_safe_mode, R.string.pref_key_android_allow_multiple_users,
                R.string.pref_key_android_allow_adb, R.string.pref_key_android_allow_time_change,
                R.string.pref_key_android_allow_tethering}) {
            prefs.put(key, false);
        }
        prefs.put(R.string.pref_key_android_block_screenshot, true);
        prefs.put(R.string.pref_key_android_block_debugging_features, true);
        prefs.put(R.string.pref_key_android_block_install_unknown_sources, true).commit();
        // An old proxy is set first, so the null check below proves applyDeviceOwner removes a
        // proxy when none is configured.
        dpm.setRecommendedGlobalProxy(admin, ProxyInfo.buildDirectProxy("old.example.org", 8080));

        DeviceOwnerUtils.applyDeviceOwner(app);

        assertTrue(restricted(UserManager.DISALLOW_SAFE_BOOT));
        assertTrue(restricted(UserManager.DISALLOW_ADD_USER));
        assertTrue(restricted(UserManager.DISALLOW_DEBUGGING_FEATURES));
        assertTrue(restricted(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES));
        assertTrue(restricted(UserManager.DISALLOW_CONFIG_TETHERING));
        // Disallowing adb writes ADB_ENABLED "0", and disallowing time change forces AUTO_TIME to
        // "1".
        assertEquals("0", Settings.Global.getString(app.getContentResolver(), Settings.Global.ADB_ENABLED));
        assertEquals("1", Settings.Global.getString(app.getContentResolver(), Settings.Global.AUTO_TIME));
        assertTrue(dpm.getScreenCaptureDisabled(admin));
        // No preference above asks for backup, yet applying device owner leaves the backup service
        // enabled.
        assertTrue(dpm.isBackupServiceEnabled(admin));
        assertNull(policy.getRecommendedGlobalProxy());
        assertFalse(proxySet());
    }

    @Test
    public void pacValueRule() {
        // The two values differ by one trailing character. The first is refused and leaves no
        // proxy, while the second becomes the PAC URL.
        prefs.put(R.string.pref_key_android_enable_global_proxy_pac, "a.b.c").commit();
        DeviceOwnerUtils.setGlobalProxy(app);
        assertNull(policy.getRecommendedGlobalProxy());
        assertFalse(proxySet());

        prefs.put(R.string.pref_key_android_enable_global_proxy_pac, "a.b.cd").commit();
        DeviceOwnerUtils.setGlobalProxy(app);
        assertEquals("a.b.cd", policy.getRecommendedGlobalProxy().getPacFileUrl().toString());
        assertTrue(proxySet());
    }

    @Test
    public void staticProxyWithoutAPortIsSkippedAndTheLaterPoliciesApply() {
        prefs.put(R.string.pref_key_android_enable_global_proxy, "proxy.example.org");
        prefs.put(R.string.pref_key_android_enable_global_proxy_port, "");
        prefs.put(R.string.pref_key_android_allow_multiple_users, false).commit();
        DeviceOwnerUtils.applyDeviceOwner(app);
        assertFalse(proxySet());
        assertTrue(restricted(UserManager.DISALLOW_ADD_USER));
    }

    @Test
    public void staticProxyExclusions() throws Exception {
        // The server's exclusion is appended after the three built-in ones, in that order.
        server.answer("getProxyExclusion", "{\"exclusions\":[\"intranet.example.org\"]}");
        prefs.put(R.string.pref_key_android_enable_global_proxy, "proxy.example.org");
        prefs.put(R.string.pref_key_android_enable_global_proxy_port, "3128").commit();

        DeviceOwnerUtils.setGlobalProxy(app);
        // The proxy is set only after the exclusions are fetched in the background, so right after
        // the call it is still unset.
        assertFalse(proxySet());
        until(this::proxySet);
        ProxyInfo proxy = policy.getRecommendedGlobalProxy();
        assertEquals("proxy.example.org:3128", proxy.getHost() + ":" + proxy.getPort());
        assertArrayEquals(new String[]{"www.samsung.com", "localhost", "*.local", "intranet.example.org"},
                proxy.getExclusionList());

        // With the server down the fetch fails, but the proxy is still set, with only the built-in
        // exclusions.
        server.stop();
        DeviceOwnerUtils.setGlobalProxy(app);
        until(this::proxySet);
        assertArrayEquals(new String[]{"www.samsung.com", "localhost", "*.local"},
                policy.getRecommendedGlobalProxy().getExclusionList());
    }

    @Test
    public void appLocksSuspendServerBlockedApps() throws Exception {
        // Server status 2 marks an app as blocked, and 0 does not. FREE is suspended beforehand,
        // so the call must also lift suspensions.
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        db.addUpdateServerAppSplit(BLOCKED, 2, "Game", "");
        db.addUpdateServerAppSplit(FREE, 0, "Chat", "");
        db.addUpdateAppSplit(BLOCKED, 0, "Game", "");
        db.addUpdateAppSplit(FREE, 0, "Chat", "");
        dpm.setPackagesSuspended(admin, new String[]{FREE}, true);

        DeviceOwnerUtils.applyDeviceOwnerAppLocks(app);
        assertTrue(dpm.isPackageSuspended(admin, BLOCKED));
        assertFalse(dpm.isPackageSuspended(admin, FREE));

        // Turning the app-lock preference off unsuspends even apps the server blocks.
        prefs.put(R.string.pref_key_android_device_owner_app_lock, false).commit();
        DeviceOwnerUtils.applyDeviceOwnerAppLocks(app);
        assertFalse(dpm.isPackageSuspended(admin, BLOCKED));
    }

    @Test
    public void uninstallUnlocksEverythingAndFinishes() throws Exception {
        DatabaseHelper.getInstance(app).addUpdateServerAppSplit(BLOCKED, 2, "Game", "");
        dpm.setPackagesSuspended(admin, new String[]{BLOCKED}, true);
        // A Knox manager is present, so the uninstall runs with Knox available too.
        EnterpriseDeviceManager.setAPILevel(20);
        Constants.edm = EnterpriseDeviceManager.getInstance(app);
        prefs.put(R.string.pref_key_android_block_screenshot, true).commit();
        prefs.put(R.string.pref_key_recovery_code, "#12345678").commit();

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        UninstallDialogFragment dialog = new UninstallDialogFragment();
        dialog.show(activity.getSupportFragmentManager(), "uninstall");
        shadowOf(Looper.getMainLooper()).idle();
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.uninstall_recovery_code)).setText("#12345678");
        view.findViewById(R.id.button_uninstall_confirm_code).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        view.findViewById(R.id.button_uninstall_locker).performClick();
        // The uninstall finishes the activity asynchronously, so the assertions wait for it.
        until(activity::isFinishing);

        assertTrue(DatabaseHelper.getInstance(app).getAllServerApps().isEmpty());
        assertFalse(dpm.getScreenCaptureDisabled(admin));
        assertFalse(dpm.isPackageSuspended(admin, BLOCKED));
    }
}
