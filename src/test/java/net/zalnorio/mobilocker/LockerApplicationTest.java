package net.zalnorio.mobilocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;
import java.util.concurrent.FutureTask;

import com.alreria.app.service.AlreRiaVpnService;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.helper.sync.RemoteSyncJob;
import net.zalnorio.mobilocker.receivers.BootCompleteReceiver;

@RunWith(RobolectricTestRunner.class)
public class LockerApplicationTest {

    private LockerApplication app;
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        app = (LockerApplication) RuntimeEnvironment.getApplication();
        db = DatabaseHelper.getInstance(app);
        // Cleared so that the null check at the end only sees services started by onCreate.
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void startUpLoadsSettingsAndLocksRegistersReceiversNotifiesAndSchedulesSync() throws Exception {
        // These values are stored before onCreate, which reads them into Constants.
        new PrefUtils(app).put(R.string.pref_enable_lock_service, false)
                .putString(app.getString(R.string.pref_last_sync), "1700000000000")
                .putString(app.getString(R.string.pref_camera_status), "0")
                .apply();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("idgenerated", "device-42").apply();
        // Only status-2 rows are locked. The asserts expect one local and one server package, and
        // two in the combined map.
        db.addUpdateAppSplit("com.local.locked", 2, null, null);
        db.addUpdateAppSplit("com.local.free", 1, null, null);
        db.addUpdateServerAppSplit("com.server.blocked", 2, null, null);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // An active admin is required for onCreate to disable the camera, which the stored camera
        // status asks for.
        shadowOf(dpm).setActiveAdmin(new android.content.ComponentName(app, "net.zalnorio.mobilocker.admin.MLDeviceAdminReceiver"));

        app.onCreate();

        assertFalse(Constants.enableLockService);
        assertEquals("device-42", Constants.uuid);
        assertEquals("1700000000000", Constants.LAST_SYNC_TIMESTAMP);
        assertEquals(1, Constants.lockedPackages.size());
        assertTrue(Constants.lockedPackages.containsKey("com.local.locked"));
        assertEquals(1, Constants.serverBlockedPackages.size());
        assertTrue(Constants.serverBlockedPackages.containsKey("com.server.blocked"));
        assertEquals(2, Constants.bothLockedPackages.size());
        assertTrue(dpm.getCameraDisabled(Constants.adminMobiLocker));

        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_USER_PRESENT)));
        // The package-added receiver only matches an intent that carries a package: data URI.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:x"))));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(11259186));

        List<WorkInfo> sync = WorkManager.getInstance(app).getWorkInfosForUniqueWork(BootCompleteReceiver.PERIODIC_SYNC).get();
        assertEquals(1, sync.size());
        // Room rejects queries on the main thread by default, so the work spec is read on its own
        // thread and spec.get() waits for it.
        FutureTask<WorkSpec> spec = new FutureTask<>(() -> WorkManagerImpl.getInstance(app).getWorkDatabase()
                .workSpecDao().getWorkSpec(sync.get(0).getId().toString()));
        new Thread(spec).start();
        assertEquals(RemoteSyncJob.class.getName(), spec.get().workerClassName);
        // The periodic sync must only run on a connected network.
        assertEquals(NetworkType.CONNECTED, spec.get().constraints.getRequiredNetworkType());

        // No proxy and no split list: the VPN is not started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startUpStartsTheVpnWhenAProxyIsSet() {
        // A proxy host plus VPN consent is enough for app start to start the VPN, even without a
        // split list.
        new PrefUtils(app).put(R.string.pref_key_socks_proxy_host, "proxy.test").apply();
        // VPN consent was given.
        ShadowVpnService.setPrepareResult(null);

        app.onCreate();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlreRiaVpnService.class.getName(), started.getComponent().getClassName());
    }
}
