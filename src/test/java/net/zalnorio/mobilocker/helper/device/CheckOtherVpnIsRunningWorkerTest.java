package net.zalnorio.mobilocker.helper.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.preference.PreferenceManager;

import androidx.work.WorkManager;

import com.google.gson.Gson;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.api.model.response.app.VpnSettingsResponse;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Every test starts with the active network reporting a VPN transport, so the worker always sees a
 * VPN. Whether it counts as interference depends only on the preferences each test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckOtherVpnIsRunningWorkerTest {
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A bare capabilities object with only TRANSPORT_VPN added, attached to the current active
        // network.
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), vpn);
        // Device caches its VPN lookup for 100 ms.
        Thread.sleep(150);
    }

    /**
     * Builds the JSON split list, with one entry per id that routes "com.example.app<id>" to
     * server <id>. For example, split(5, -2) gives two entries, for servers 5 and -2.
     */
    private static String split(int... serverIds) {
        VpnSettingsResponse.SplitList list = new VpnSettingsResponse.SplitList();
        for (int id : serverIds) {
            VpnSettingsResponse.AppServers servers = new VpnSettingsResponse.AppServers();
            servers.apps.add("com.example.app" + id);
            servers.server = new VpnSettingsResponse.AppServers.Server();
            servers.server.id = id;
            list.add(servers);
        }
        return new Gson().toJson(list);
    }

    /**
     * Matches on the vpn_is_disabled title only, so other notifications the app posts do not
     * count.
     */
    private boolean interferenceShown() {
        for (Notification notification : shadowOf(notifications).getAllNotifications())
            if (app.getString(R.string.vpn_is_disabled).equals(notification.extras.getString(Notification.EXTRA_TITLE)))
                return true;
        return false;
    }

    /**
     * Uses commit rather than apply, so the worker reads the new values at once.
     */
    private void setPrefs(String proxyHost, String splitList) {
        PrefUtils.prefs(app).edit()
                .putString(app.getString(R.string.pref_key_socks_proxy_host), proxyHost)
                .putString(app.getString(R.string.pref_key_vpn_split_apps), splitList).commit();
    }

    @Test
    public void anotherVpnWhileOursIsNotRunningPostsTheInterferenceNotification() throws Exception {
        setPrefs("proxy.example", "");
        CheckOtherVpnIsRunningWorker.setupPeriodically();
        // Periodic setup must leave exactly one unique work named "CheckOtherVpn", and must not
        // add duplicates.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("CheckOtherVpn").get().size());

        // Calls the check directly, so the assertion does not wait for WorkManager to schedule it.
        CheckOtherVpnIsRunningWorker.run(app);

        assertTrue(interferenceShown());
    }

    @Test
    public void noNotificationWhileOursIsMarkedRunningOrTheAppIsOnTheNonVpnClass() {
        setPrefs("proxy.example", "");
        // socks_running is written to the default shared preferences. The clear on the next line
        // resets it, so the second run sees our VPN as stopped.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_socks_running), true).commit();
        CheckOtherVpnIsRunningWorker.run(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // No proxy host and an empty list put the app on the non-VPN class, so the foreign VPN is
        // not reported.
        setPrefs("", "[]");
        CheckOtherVpnIsRunningWorker.run(app);
        assertFalse(interferenceShown());

        // A split list makes it a VPN app even without a global proxy.
        setPrefs("", split(5));
        assertFalse(CheckOtherVpnIsRunningWorker.isAppOnNonVpnClass(app));
        setPrefs("", "");
        assertTrue(CheckOtherVpnIsRunningWorker.isAppOnNonVpnClass(app));
    }

    @Test
    public void localFilteringOnlyWithTheLocalServerId() {
        setPrefs("", "");
        assertFalse(CheckOtherVpnIsRunningWorker.isOnLocalFiltering(app));
        // Server id -1 does not turn local filtering on. Only -2 does, as the next pair shows.
        setPrefs("", split(5, -1));
        assertFalse(CheckOtherVpnIsRunningWorker.isOnLocalFiltering(app));
        setPrefs("", split(5, -2));
        assertTrue(CheckOtherVpnIsRunningWorker.isOnLocalFiltering(app));
    }
}
