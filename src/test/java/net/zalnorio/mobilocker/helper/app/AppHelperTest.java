package net.zalnorio.mobilocker.helper.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.db.model.App;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.helper.usage.UsageStats;

/**
 * Static Constants are reset in setUp so that each test starts with no VPN lists, the VPN down and
 * no tampering.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {

    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    private Application context;
    private DatabaseHelper db;
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        db = DatabaseHelper.getInstance(context);
        // Empty arrays mean no VPN list applies.
        Constants.vpnAllowedApps = new String[0];
        Constants.vpnDisallowedApps = new String[0];
        Constants.VPN_RESTRICTIONS_DISABLED = false;
        Constants.tamperingDetected = false;
        Constants.setVpnRunning(false);
        Constants.usm = UsageStats.getUsageStatsManager(context);
        // A zone where it is noon now, so the last minutes are always today.
        zone = TimeZone.getDefault();
        // The offset moves local time to noon. For example, at 10:00 UTC now % DAY_MS is
        // 36,000,000, so the offset is 43,200,000 − 36,000,000 = +2 h. The offset always lies
        // within ±12 h, so it fits in an int. The zone is restored in @After.
        TimeZone.setDefault(new SimpleTimeZone((int) (DAY_MS / 2 - System.currentTimeMillis() % DAY_MS), "Noon"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static ServerApp serverApp(String app, int status, boolean requireVpn, long maxSec) {
        ServerApp sa = new ServerApp();
        sa.app = app;
        sa.status = status;
        sa.requireVpn = requireVpn;
        sa.maxUsageSecPerDay = maxSec;
        return sa;
    }

    private boolean locked(String app) {
        return AppHelper.testBothAppLocked(context, app);
    }

    @Test
    public void testBothAppLockedBlocksOnTheFirstRuleThatHolds() {
        // VPN lists while the VPN is down: allowed apps need it, and a disallowed list frees only
        // its own apps.
        Constants.vpnAllowedApps = new String[]{"com.needs.vpn"};
        // List entries match regardless of case.
        assertTrue(locked("com.Needs.VPN"));
        Constants.vpnDisallowedApps = new String[]{"com.bypass"};
        // With a disallowed list set, every app not on it is locked while the VPN is down.
        assertTrue(locked("com.any"));
        assertFalse(locked("com.bypass"));
        Constants.setVpnRunning(true);
        assertFalse(locked("com.needs.vpn"));

        // Server status 2 and 3 block even with the VPN up; requireVpn only while it is down.
        db.addOrUpdateServerApp(serverApp("com.blocked", 2, false, 0));
        db.addOrUpdateServerApp(serverApp("com.removed", 3, false, 0));
        db.addOrUpdateServerApp(serverApp("com.tunnel", 1, true, 0));
        assertTrue(locked("com.blocked"));
        assertTrue(locked("com.removed"));
        assertFalse(locked("com.tunnel"));
        Constants.setVpnRunning(false);
        Constants.vpnAllowedApps = new String[0];
        Constants.vpnDisallowedApps = new String[0];
        assertTrue(locked("com.tunnel"));
        // A row written without the VPN flag reads as not requiring it.
        db.addUpdateServerAppSplit("com.plain", 1, null, null);
        assertFalse(locked("com.plain"));

        // Usage limit used up today.
        long now = System.currentTimeMillis();
        // The app came to the foreground 2 minutes ago and never left. The 120 s counted is over
        // the 60 s limit.
        shadowOf(Constants.usm).addEvent("com.limited", now - 120_000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        db.addOrUpdateServerApp(serverApp("com.limited", 1, false, 60));
        assertTrue(locked("com.limited"));

        // Local status 2 blocks, whatever the server row says.
        App local = new App();
        local.app = "com.tunnel.local";
        local.status = 2;
        db.addOrUpdateApp(local);
        db.addOrUpdateServerApp(serverApp("com.tunnel.local", 1, false, 0));
        // Local status 2 wins over server status 1.
        assertTrue(locked("com.tunnel.local"));

        // System UI only when tampering was detected.
        assertFalse(locked("com.android.systemui"));
        Constants.tamperingDetected = true;
        assertTrue(locked("com.android.SystemUI"));
        // Tampering locks System UI only. Other unknown apps stay free.
        assertFalse(locked("com.unknown"));
    }

    @Test
    public void usageLimitAllowsAnAppWhileTodaysForegroundTimeIsBelowIt() {
        UsageStatsManager usm = Constants.usm;
        ShadowUsageStatsManager events = shadowOf(usm);
        long now = System.currentTimeMillis();
        events.addEvent("com.limited", now - 300_000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        events.addEvent("com.limited", now - 180_000, UsageEvents.Event.MOVE_TO_BACKGROUND);
        // Another app's event in between does not count towards com.limited.
        events.addEvent("com.other", now - 170_000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Still in the foreground: counts up to now, 3 minutes in all.
        events.addEvent("com.limited", now - 60_000, UsageEvents.Event.MOVE_TO_FOREGROUND);

        // The first stretch is 300 − 180 = 120 s, and the stretch still open adds 60 s, for 180 s
        // in all. A limit of exactly 180 blocks, 200 allows, 0 means no limit, and a null manager
        // always allows.
        assertFalse(UsageStats.isAppAllowedToRun(serverApp("com.limited", 1, false, 180), usm));
        assertTrue(UsageStats.isAppAllowedToRun(serverApp("com.limited", 1, false, 200), usm));
        assertTrue(UsageStats.isAppAllowedToRun(serverApp("com.limited", 1, false, 0), usm));
        assertTrue(UsageStats.isAppAllowedToRun(serverApp("com.limited", 1, false, 180), null));
    }

    @Test
    public void prefUtilsFallsBackToResourceDefaultsAndSharesItsFile() {
        PrefUtils pref = new PrefUtils(context);
        int defPort = context.getResources().getInteger(R.integer.pref_def_socks_proxy_port);
        assertEquals(defPort, pref.parseInt(R.string.pref_key_socks_proxy_port, R.integer.pref_def_socks_proxy_port));
        assertEquals(context.getResources().getBoolean(R.bool.pref_def_show_notification),
                pref.getBoolean(R.string.pref_key_show_notification, R.bool.pref_def_show_notification));

        // An empty port string parses to the resource default.
        pref.put(R.string.pref_key_socks_proxy_port, "");
        pref.put(R.string.pref_key_socks_proxy_host, "proxy.test");
        pref.apply();
        assertEquals(defPort, pref.parseInt(R.string.pref_key_socks_proxy_port, R.integer.pref_def_socks_proxy_port));
        // The file LockerApplication and the VPN service open by name.
        assertEquals("proxy.test", context.getSharedPreferences("net.zalnorio.mobilocker.locker.prefs.default", 0)
                .getString(context.getString(R.string.pref_key_socks_proxy_host), null));
        pref.put(R.string.pref_key_socks_proxy_port, "8080").apply();
        // A new PrefUtils reads the stored "8080" string as the int 8080.
        assertEquals(8080, new PrefUtils(context).parseInt(R.string.pref_key_socks_proxy_port, R.integer.pref_def_socks_proxy_port));
    }
}
