package net.zalnorio.mobilocker.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.net.ProxyInfo;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;

import com.samsung.android.knox.EnterpriseDeviceManager;

import net.zalnorio.mobilocker.MainActivity;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.stubs.ManagementServer;
import net.zalnorio.mobilocker.stubs.ShadowOwnerPolicyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Drives MLDeviceAdminReceiver directly with broadcast intents against a stub ManagementServer.
 * Constants fields are static and outlive a test, so setUp sets them and tearDown resets them.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdminTest {

    private Application app;
    private ManagementServer server;
    private DevicePolicyManager dpm;
    private ComponentName admin;
    private final MLDeviceAdminReceiver receiver = new MLDeviceAdminReceiver();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A fresh server is started for each test and stopped in tearDown. pointAppAt directs the
        // app's server calls to it.
        server = ManagementServer.start();
        server.pointAppAt(app);
        // This uuid is the one the notify assertions expect in the server's params.
        Constants.uuid = "device-7";
        Constants.READY_TO_BLOCK = true;
        Constants.ALLOW_DEACTIVATE = false;
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = MLDeviceAdminReceiver.getComponentName(app);
    }

    @After
    public void tearDown() {
        server.stop();
        // Knox state is static. It is cleared so later tests run without Knox.
        EnterpriseDeviceManager.setAPILevel(0);
        Constants.edm = null;
        Constants.KNOX_AVAILABLE = false;
        Constants.TEST_DEVICE_OWNER = false;
    }

    @Test
    public void enabledNotifiesServerAndOpensMain() throws Exception {
        receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));

        // Waits, with a limit of 10000, for notifyDeviceAdminGained to reach the server.
        // MainActivity must then be the next activity started.
        assertEquals("device-7", server.await("notifyDeviceAdminGained", 10000).params.get("uuid"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disableRequestedAnswersByPreference() {
        Intent intent = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED);
        // Without the allow-deactivate preference the warning text is returned. Once it is set,
        // the confirmation text is returned.
        assertEquals(app.getString(R.string.device_admin_removal_warning),
                receiver.onDisableRequested(app, intent).toString());

        new PrefUtils(app).put(R.string.pref_key_allow_deactivate_admin, true).commit();
        assertEquals(app.getString(R.string.device_admin_removal_confirmation),
                receiver.onDisableRequested(app, intent).toString());
    }

    @Test
    @Config(shadows = ShadowOwnerPolicyManager.class)
    public void disabledClearsProxiesNotifiesAndOffersWipe() throws Exception {
        // The shadow comes from @Config on this method, so it is only there in this test.
        ShadowOwnerPolicyManager owner = Shadow.extract(dpm);
        owner.setDeviceOwner(admin);
        // Both the shadow's owner and TEST_DEVICE_OWNER are set, so the disable path sees a device
        // owner.
        Constants.TEST_DEVICE_OWNER = true;
        // A proxy is set first, so the null check after disabling shows that it was cleared.
        dpm.setRecommendedGlobalProxy(admin, ProxyInfo.buildDirectProxy("proxy.example.org", 3128));
        // Knox level 20 with an edm instance and KNOX_AVAILABLE lets the disable path take its
        // Knox branch. tearDown undoes all three.
        EnterpriseDeviceManager.setAPILevel(20);
        Constants.edm = EnterpriseDeviceManager.getInstance(app);
        Constants.KNOX_AVAILABLE = true;

        receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));

        assertFalse(Constants.READY_TO_BLOCK);
        assertNull(owner.getRecommendedGlobalProxy());
        assertEquals("device-7", server.await("notifyDeviceAdminLost", 10000).params.get("uuid"));
        AlertDialog wipe = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.device_admin_removal_warning), shadowOf(wipe).getMessage().toString());
        // The wipe runs from the click's handler. The looper is idled before counting wipes, which
        // must come to exactly 1.
        wipe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());

        // Clears the first dialog, so the null check below sees only what the second disable
        // shows.
        ShadowAlertDialog.reset();
        new PrefUtils(app).put(R.string.pref_key_allow_deactivate_admin, true).commit();
        receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void disableDeviceCameraDisablesItForTheActiveAdmin() {
        shadowOf(dpm).setActiveAdmin(admin);
        receiver.disableDeviceCamera();
        assertTrue(dpm.getCameraDisabled(admin));
    }

    @Test
    public void provisioningGrantsRuntimePermissions() {
        // Grant states are checked as device owner. Only FINE_LOCATION is registered as dangerous,
        // and it is granted. INTERNET is not registered and stays at the default state.
        shadowOf(dpm).setDeviceOwner(admin);
        PermissionInfo location = new PermissionInfo();
        location.name = Manifest.permission.ACCESS_FINE_LOCATION;
        location.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(app.getPackageManager()).addPermissionInfo(location);

        receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE));

        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                dpm.getPermissionGrantState(admin, app.getPackageName(), Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT,
                dpm.getPermissionGrantState(admin, app.getPackageName(), Manifest.permission.INTERNET));
    }

    @Test
    public void bugreportFailureIsNotified() {
        // The action and extra are given as literal strings.
        receiver.onReceive(app, new Intent("android.app.action.BUGREPORT_FAILED")
                .putExtra("android.app.extra.BUGREPORT_FAILURE_REASON",
                        DeviceAdminReceiver.BUGREPORT_FAILURE_FILE_NO_LONGER_AVAILABLE));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The failure notification is posted with id 1.
        Notification posted = shadowOf(nm).getNotification(1);
        assertEquals(app.getString(R.string.bugreport_failure_message,
                        app.getString(R.string.bugreport_failure_file_no_longer_available)),
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void keyAliasOverriddenForOtherApps() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("override_key_selection", "corp-key").commit();
        Intent intent = new Intent(DeviceAdminReceiver.ACTION_CHOOSE_PRIVATE_KEY_ALIAS);

        // The preference alias is returned only for a uid other than the app's own. For the app's
        // own uid the result is null.
        assertEquals("corp-key", receiver.onChoosePrivateKeyAlias(app, intent, Process.myUid() + 1, null, "user-key"));
        assertNull(receiver.onChoosePrivateKeyAlias(app, intent, Process.myUid(), null, "user-key"));
    }
}
