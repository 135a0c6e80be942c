package net.zalnorio.mobilocker.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.app.AppCheckerService;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.service.AppLockService;

/**
 * Static Constants flags outlive a test under Robolectric, so each case sets the ones its outcome
 * depends on.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Service starts recorded during app start-up or earlier tests would otherwise be read as
        // the receiver's.
        shadowOf(app).clearStartedServices();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so it is idled to deliver the broadcast before
        // anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsTheLockServiceOnlyWhenItIsEnabled() {
        Constants.enableLockService = false;
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        Constants.enableLockService = true;
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AppLockService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void packageAddedRefreshesTheInstalledMapAndTheVpnLists() {
        // commit() writes synchronously, so the receiver reads these lists. The split entry with
        // server id -1 adds nothing; only "com.routed" joins the allowed apps.
        PrefUtils.prefs(app).edit()
                .putStringSet(app.getString(R.string.pref_key_socks_allowed_apps), new HashSet<>(Arrays.asList("com.stored")))
                .putStringSet(app.getString(R.string.pref_key_socks_disallowed_apps), new HashSet<>(Arrays.asList("com.direct")))
                .putString(app.getString(R.string.pref_key_vpn_split_apps),
                        "[{\"apps\":[\"com.routed\"],\"server\":{\"id\":3}},{\"apps\":[\"com.skipped\"],\"server\":{\"id\":-1}}]")
                .commit();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.New.Game";
        shadowOf(app.getPackageManager()).installPackage(info);

        send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.New.Game")));

        // The map is keyed by the lower-cased package name and keeps the installed spelling as its
        // value.
        assertEquals("com.New.Game", Constants.appCaseMap.get("com.new.game"));
        assertEquals(new HashSet<>(Arrays.asList("com.stored", "com.routed")), new HashSet<>(Arrays.asList(Constants.vpnAllowedApps)));
        assertEquals(Arrays.asList("com.direct"), Arrays.asList(Constants.vpnDisallowedApps));
    }

    @Test
    public void userPresentRestartsForegroundCheckingOnlyWhenReadyToBlock() throws Exception {
        // With the accessibility check off, the outcome turns on READY_TO_BLOCK alone.
        Constants.TEST_ACCESSIBILITY_SETTINGS = false;

        Constants.READY_TO_BLOCK = false;
        send(new Intent(Intent.ACTION_USER_PRESENT));
        assertFalse(AppCheckerService.getInstance(app).isStarted());

        Constants.READY_TO_BLOCK = true;
        send(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(AppCheckerService.getInstance(app).isStarted());
        // The checker is a singleton, so it is stopped here or it stays started into later tests.
        AppCheckerService.getInstance(app).stop();
    }
}
