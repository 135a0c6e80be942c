package net.zalnorio.mobilocker.helper.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import com.alreria.app.service.AlreRiaVpnService;
import com.samsung.android.knox.EnterpriseDeviceManager;

import net.zalnorio.mobilocker.LoginActivity;
import net.zalnorio.mobilocker.MainActivity;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.admin.MLDeviceAdminReceiver;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.device.CheckOtherVpnIsRunningWorker;
import net.zalnorio.mobilocker.helper.device.admin.DeviceOwnerUtils;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.helper.update.OnSyncUpdate;
import net.zalnorio.mobilocker.service.LockOverlayService;
import net.zalnorio.mobilocker.stubs.ManagementServer;
import net.zalnorio.mobilocker.stubs.ShadowOwnerPolicyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Each test fixes the device id, points the app at a local server, and records progress messages
 * and VPN-restart broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSyncJobTest {

    private static final String UUID_42 = "device-42";

    private Application app;
    private SharedPreferences prefs;
    private DatabaseHelper db;
    private ManagementServer server;
    private final List<String> progress = new ArrayList<>();
    private final List<Intent> restarts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = DatabaseHelper.getInstance(app);
        prefs = PrefUtils.prefs(app);
        // The same id goes into the "idgenerated" preference and Constants.uuid. Every request
        // must carry it as its uuid parameter.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("idgenerated", UUID_42).commit();
        Constants.uuid = UUID_42;
        Constants.TEST_DEVICE_OWNER = false;
        Constants.KNOX_AVAILABLE = false;
        server = ManagementServer.start();
        server.pointAppAt(app);
        // The progress listener is static, so tearDown removes it again.
        RemoteSyncJob.setSyncUpdateManager(new OnSyncUpdate() {
            @Override
            public void updateStatus(String status) {
                progress.add(status);
            }

            @Override
            public void finishUpdate() {
                progress.add("finished");
            }
        });
        // Counts ACTION_RESTART_VPN broadcasts sent through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                restarts.add(intent);
            }
        }, new IntentFilter(RemoteSyncJob.ACTION_RESTART_VPN));
    }

    @After
    public void tearDown() {
        server.stop();
        RemoteSyncJob.removeSyncUpdateManager();
    }

    /** Runs the job as WorkManager does: its default factory builds it, startWork runs it. */
    private ListenableWorker.Result runSync() throws Exception {
        // Runnable::run runs background work inline, so startWork().get() returns once the whole
        // sync is done.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null,
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory()
                .createWorkerWithDefaultFallback(app, RemoteSyncJob.class.getName(), params);
        ListenableWorker.Result result = worker.startWork().get();
        // Idles the main looper so that progress callbacks and broadcasts posted by the sync
        // arrive before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private String key(int resId) {
        return app.getString(resId);
    }

    @Test
    public void syncAppliesServerSettingsAppsAndVpnAndReportsProgress() throws Exception {
        // Server values are strings. "false" is stored as a boolean, and the comma-separated list
        // becomes a string set without the spaces.
        server.answer("getSettings", "{\"values\":{"
                + "\"pref_key_android_allow_adb\":\"false\","
                + "\"pref_key_socks_proxy_host\":\"proxy.example.org\","
                + "\"pref_key_socks_allowed_apps\":\"com.example.mail, com.example.news\"}}");
        // Status 2 puts an app into serverBlockedPackages. Status 1 is stored in the database but
        // does not block.
        server.answer("getServerApps", "[{\"app\":\"com.example.game\",\"status\":2},"
                + "{\"app\":\"com.example.chat\",\"status\":1}]");

        assertEquals(ListenableWorker.Result.success(), runSync());

        assertEquals(UUID_42, server.received("getSettings").get(0).params.get("uuid"));
        assertEquals(UUID_42, server.received("getServerApps").get(0).params.get("uuid"));
        assertEquals(UUID_42, server.received("getVpnSettings").get(0).params.get("uuid"));
        assertFalse(prefs.getBoolean(key(R.string.pref_key_android_allow_adb), true));
        assertEquals("proxy.example.org", prefs.getString(key(R.string.pref_key_socks_proxy_host), null));
        assertEquals(new HashSet<>(List.of("com.example.mail", "com.example.news")),
                prefs.getStringSet(key(R.string.pref_key_socks_allowed_apps), null));
        assertEquals(Boolean.TRUE, Constants.serverBlockedPackages.get("com.example.game"));
        assertFalse(Constants.serverBlockedPackages.containsKey("com.example.chat"));
        assertEquals(Integer.valueOf(1), db.getServerAppByName("com.example.chat").status);
        assertEquals(Constants.LAST_SYNC_TIMESTAMP, prefs.getString(key(R.string.pref_last_sync), null));
        assertTrue(Long.parseLong(Constants.LAST_SYNC_TIMESTAMP) > 0);
        assertEquals(1, restarts.size());
        // Progress arrives in a fixed order: settings, apps, VPN, then finished.
        assertEquals(List.of(app.getString(R.string.sync_status_settings), app.getString(R.string.sync_status_apps),
                app.getString(R.string.sync_status_vpn), "finished"), progress);
    }

    @Test
    public void failedSyncKeepsOldSettingsAndAsksForRetryWhenServerIsUnreachable() throws Exception {
        // These stored values must survive a sync that fails at the last step.
        String split = "[{\"apps\":[\"com.example.browser\"],\"server\":{\"id\":-2}}]";
        prefs.edit().putBoolean(key(R.string.pref_key_android_allow_adb), true)
                .putString(key(R.string.pref_key_vpn_split_apps), split)
                .putString(key(R.string.pref_last_sync), "1700000000000").commit();
        server.answer("getSettings", "{\"values\":{\"pref_key_android_allow_adb\":\"false\"}}");
        server.answer("getServerApps", "[{\"app\":\"com.example.chat\",\"status\":2}]");
        // Settings and apps succeed, but the VPN step fails with 500. Nothing from the earlier
        // steps is kept, and the result is failure, not retry.
        server.fail("getVpnSettings", 500);

        assertEquals(ListenableWorker.Result.failure(), runSync());

        assertTrue(prefs.getBoolean(key(R.string.pref_key_android_allow_adb), false));
        assertEquals(split, prefs.getString(key(R.string.pref_key_vpn_split_apps), null));
        assertEquals("1700000000000", prefs.getString(key(R.string.pref_last_sync), null));
        assertNull(db.getServerAppByName("com.example.chat"));
        assertTrue(restarts.isEmpty());
        // finishUpdate is called even when the sync fails.
        assertEquals("finished", progress.get(progress.size() - 1));

        // An unreachable server yields retry instead of failure, and the settings are still left
        // untouched.
        server.stop();
        assertEquals(ListenableWorker.Result.retry(), runSync());
        assertTrue(prefs.getBoolean(key(R.string.pref_key_android_allow_adb), false));
    }

    @Test
    public void splitListRoundTripsIntoVpnChecksAndRestartsVpnOnlyWhenChanged() throws Exception {
        // Id -2 is the local server and id 7 is a remote proxy. The entry without a server is
        // dropped from the stored list.
        server.answer("getVpnSettings", "{\"split\":["
                + "{\"apps\":[\"com.example.browser\"],\"server\":{\"id\":-2,\"address\":\"\",\"port\":0}},"
                + "{\"apps\":[\"com.example.video\"],\"server\":{\"id\":7,\"address\":\"proxy.example.org\","
                + "\"port\":3128,\"type\":0,\"username\":\"u\",\"password\":\"p\"}},"
                + "{\"apps\":[\"com.example.orphan\"]}]}");

        assertEquals(ListenableWorker.Result.success(), runSync());
        assertTrue(CheckOtherVpnIsRunningWorker.isOnLocalFiltering(app));
        assertFalse(CheckOtherVpnIsRunningWorker.isAppOnNonVpnClass(app));
        assertFalse(prefs.getString(key(R.string.pref_key_vpn_split_apps), "").contains("com.example.orphan"));
        assertEquals(1, restarts.size());

        // The same list synced again causes no further VPN restart.
        assertEquals(ListenableWorker.Result.success(), runSync());
        assertEquals(1, restarts.size());

        // An empty list counts as a change, so it restarts the VPN and puts the app on the non-VPN
        // class.
        server.answer("getVpnSettings", "{\"split\":[]}");
        assertEquals(ListenableWorker.Result.success(), runSync());
        assertFalse(CheckOtherVpnIsRunningWorker.isOnLocalFiltering(app));
        assertTrue(CheckOtherVpnIsRunningWorker.isAppOnNonVpnClass(app));
        assertEquals(2, restarts.size());
    }

    @Test
    @Config(shadows = ShadowOwnerPolicyManager.class)
    public void refusedProxyIsNoticedToTheServerSetInThePreferences() throws Exception {
        // Device owner mode with the app's own admin receiver, so setGlobalProxy takes the
        // device-owner path.
        Constants.TEST_DEVICE_OWNER = true;
        Constants.devicePolicyManager = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        Constants.adminMobiLocker = new ComponentName(app, MLDeviceAdminReceiver.class);
        prefs.edit().putString(key(R.string.pref_key_android_enable_global_proxy_pac), "http://pac.example.org/proxy.pac")
                .commit();

        DeviceOwnerUtils.setGlobalProxy(app);

        // The refusal is reported to the server in the background, so this waits up to 5000 ms for
        // the request.
        ManagementServer.Request notice = server.await("globalProxySetupFailed", 5000);
        assertNotNull(notice);
        assertEquals(UUID_42, notice.params.get("uuid"));
        assertFalse(prefs.getBoolean(key(R.string.pref_key_android_global_proxy_set), true));
    }

    /** Opens the main screen as LoginActivity does for a registered device, the host binding its services. */
    private MainActivity launchMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent intent = shadowOf(login).getNextStartedActivity();
        for (Class<? extends Service> type : List.of(LockOverlayService.class, AlreRiaVpnService.class)) {
            Intent bind = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    Robolectric.buildService(type, bind).create().get().onBind(bind));
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Knox device, licence key from the server: the activation is refused, so every Knox policy and
     * app lock is refused too, and the app goes on through resume and sync.
     */
    @Test
    public void knoxLicenceFromTheServerIsRefusedSoNoKnoxPolicyOrAppLockTakesEffect() throws Exception {
        // The licence key arrives through the settings sync, together with a Knox policy and a
        // blocked app.
        server.answer("getSettings", "{\"values\":{\"pref_elm_key\":\"KNOX-KEY-1\","
                + "\"pref_key_android_allow_safe_mode\":\"false\"}}");
        server.answer("getServerApps", "[{\"app\":\"com.example.game\",\"status\":2}]");
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, MLDeviceAdminReceiver.class));
        EnterpriseDeviceManager.setAPILevel(22);
        // The finally block resets the static Knox state even when an assertion fails, and the log
        // checks below run afterwards.
        try {
            assertEquals(ListenableWorker.Result.success(), runSync());
            MainActivity activity = launchMain();
            assertEquals(ListenableWorker.Result.success(), runSync());

            assertTrue(Constants.KNOX_AVAILABLE);
            assertFalse(activity.isFinishing());
        } finally {
            EnterpriseDeviceManager.setAPILevel(0);
            Constants.KNOX_AVAILABLE = false;
            Constants.edm = null;
        }
        List<ShadowLog.LogItem> licence = ShadowLog.getLogsForTag("KnoxEnterpriseLicenseManager");
        assertEquals("Licence activation refused for key KNOX-KEY-1", licence.get(licence.size() - 1).msg);
        // The "elm" preference stays false after a refused activation.
        assertFalse(prefs.getBoolean("elm", false));
        List<String> knox = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SAUtils")) knox.add(item.msg);
        // A refused policy call is logged with its exception, and the success messages for safe
        // mode and app disabling never appear.
        assertTrue(knox.contains("BlockSafeMode: SecurityException: java.lang.SecurityException: No active Knox licence"));
        assertFalse(knox.contains("KNOX: Safe Mode Blocked"));
        assertFalse(knox.contains("KNOX Disabling com.example.game has been successful!"));
    }

    /** Drawer's "remote sync": the request MainActivity enqueues runs, and its progress dialog closes. */
    @Test
    public void manualSyncFromMainScreenRunsAndClosesItsProgressDialog() throws Exception {
        prefs.edit().putString(key(R.string.pref_last_sync), "1700000000000").commit();
        Constants.LAST_SYNC_TIMESTAMP = "1700000000000";
        MainActivity activity = launchMain();

        // This only enqueues the sync. It waits on a network constraint that is satisfied by hand
        // below.
        activity.onRemoteSyncButton();
        // The host's part: the device reports a validated network, as WorkManager's constraint waits for.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The callbacks are invoked directly so the constraint tracker learns of the validated
        // network.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        }
        List<WorkInfo> work = null;
        // Polls up to 1200 times, 25 ms apart, which is about 30 s, until the single unique work
        // has succeeded.
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(RemoteSyncJob.class.getName()).get();
            if (work.size() == 1 && work.get(0).getState() == WorkInfo.State.SUCCEEDED) break;
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());
        assertEquals(UUID_42, server.received("getSettings").get(0).params.get("uuid"));
        List<Dialog> progress = new ArrayList<>();
        // Exactly one AlertDialog, the progress dialog, must have been shown, and it must be
        // closed by now.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof androidx.appcompat.app.AlertDialog) progress.add(dialog);
        }
        assertEquals(1, progress.size());
        assertFalse(progress.get(0).isShowing());
    }
}
