package net.zalnorio.mobilocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import com.alreria.app.service.AlreRiaVpnService;
import com.samsung.android.knox.EnterpriseDeviceManager;

import net.zalnorio.mobilocker.admin.MLDeviceAdminReceiver;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.helper.sync.RemoteSyncJob;
import net.zalnorio.mobilocker.receivers.BootCompleteReceiver;
import net.zalnorio.mobilocker.service.LockOverlayService;
import net.zalnorio.mobilocker.ui.main.adapter.NavigationAdapter;
import net.zalnorio.mobilocker.ui.main.adapter.navigation.NavigationElement;
import net.zalnorio.mobilocker.ui.main.dialog.RequestUnblockDialogFragment;
import net.zalnorio.mobilocker.ui.main.fragment.AppsFragment;
import net.zalnorio.mobilocker.ui.main.fragment.FilterControlFragment;
import net.zalnorio.mobilocker.ui.main.fragment.NavigationFragment;
import net.zalnorio.mobilocker.ui.main.fragment.SettingsFragment;
import net.zalnorio.mobilocker.ui.main.fragment.StatisticsFragment;
import net.zalnorio.mobilocker.ui.main.notification.AccessibilityNotification;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restoreStatics() {
        // These statics outlive a test, so every value a test may change is put back to what the
        // other tests expect.
        Constants.READY_TO_BLOCK = true;
        Constants.tamperingDetected = false;
        LockerApplication.LicenseActive = true;
        EnterpriseDeviceManager.setAPILevel(0);
        Constants.KNOX_AVAILABLE = false;
        Constants.edm = null;
    }

    /** Opens MainActivity the way LoginActivity does for a registered device. */
    private MainActivity launch() {
        // With an id stored, LoginActivity forwards at once, and its intent opens MainActivity
        // exactly as on a real start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("idgenerated", "device-1").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent intent = shadowOf(login).getNextStartedActivity();
        hostBinds(LockOverlayService.class);
        hostBinds(AlreRiaVpnService.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        return activity;
    }

    /** The host's part: binding a service hands the caller that service's binder. */
    private void hostBinds(Class<? extends Service> type) {
        Intent intent = new Intent(app, type);
        // Without a registered binder, the host would give MainActivity nothing when it binds
        // these services.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                Robolectric.buildService(type, intent).create().get().onBind(intent));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<AlertDialog> dialogsSaying(int messageId) {
        List<AlertDialog> found = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getMessage returns a CharSequence, so contentEquals compares text rather than object
            // identity.
            if (dialog instanceof AlertDialog && app.getString(messageId).contentEquals(shadowOf((AlertDialog) dialog).getMessage())) {
                found.add((AlertDialog) dialog);
            }
        }
        return found;
    }

    private Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Picks a drawer row as the user does, then lets the drawer close. */
    private void select(MainActivity activity, int type) {
        NavigationFragment nav = (NavigationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // false skips the animation, so the drawer is open at once and no animation needs to
        // finish.
        drawer.openDrawer(GravityCompat.START, false);
        ListView list = activity.findViewById(R.id.nav_list);
        int position = nav.getAdapter().getPositionFor(type);
        // performItemClick needs a row view, so the adapter builds one for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        drawer.closeDrawer(GravityCompat.START, false);
        idle();
    }

    private String statusText() {
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void mainScreenShowsAppsFirstWithItsToolbarAndTheEulaUntilAccepted() {
        MainActivity activity = launch();

        assertNotNull(activity.getSupportActionBar());
        assertSame(activity.toolbar, activity.findViewById(R.id.toolbar));
        assertTrue(shown(activity) instanceof AppsFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer) instanceof NavigationFragment);
        assertNotNull(activity.findViewById(R.id.main_overlay));

        List<AlertDialog> eula = dialogsSaying(R.string.eula_text);
        assertEquals(1, eula.size());
        eula.get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new PrefUtils(app).getBoolean(R.string.pref_key_eula_accepted, R.bool.pref_def_eula_accepted));
        assertFalse(activity.isFinishing());

        launch();
        // The count covers every dialog shown so far, so still 1 means the second launch showed no
        // new EULA.
        assertEquals(1, dialogsSaying(R.string.eula_text).size());
    }

    @Test
    public void resumeChecksSyncOnceAndPassBlockedAppsInChunksAndStartKnoxAsDeviceOwner() throws Exception {
        for (int i = 0; i < 150; i++) {
            DatabaseHelper.getInstance(app).addUpdateServerAppSplit("com.example.app" + i, 2, "App " + i, "");
        }
        ComponentName admin = new ComponentName(app, MLDeviceAdminReceiver.class);
        ShadowDevicePolicyManager dpm = shadowOf((DevicePolicyManager) app.getSystemService(Application.DEVICE_POLICY_SERVICE));
        dpm.setActiveAdmin(admin);
        dpm.setDeviceOwner(admin);
        // A Knox API level above 0 makes Knox available; @After puts it back to 0.
        EnterpriseDeviceManager.setAPILevel(20);

        MainActivity activity = launch();

        assertEquals(45, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A one-off sync is enqueued as unique work named after the job class, separate from the
        // periodic one.
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork(RemoteSyncJob.class.getName()).get().isEmpty());
        List<WorkInfo> periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork(BootCompleteReceiver.PERIODIC_SYNC).get();
        assertEquals(WorkInfo.State.ENQUEUED, periodic.get(periodic.size() - 1).getState());
        assertFalse("NEVER".equals(Constants.LAST_SYNC_TIMESTAMP));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("synchronizing"));
        int chunks = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("org.cloudveil.launcher3.BlockedAppsReceiver".equals(sent.getAction())) chunks++;
        }
        // 150 blocked apps are sent in 2 broadcasts. That holds only for a chunk size from 75 to
        // 149.
        assertEquals(2, chunks);
        assertTrue(Constants.TEST_DEVICE_ADMIN);
        assertTrue(Constants.TEST_DEVICE_OWNER);
        assertTrue(Constants.KNOX_AVAILABLE);
    }

    @Test
    public void resumeStartsTheVpnTheSettingsSayIsRunning() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_key_socks_running), true).commit();
        Constants.setVpnRunning(false);
        launch();
        Intent vpn = null;
        // Reads every started service and keeps the last VPN intent, whatever else launch started.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (AlreRiaVpnService.class.getName().equals(started.getComponent().getClassName())) vpn = started;
        }
        assertEquals("start", vpn.getAction());
    }

    @Test
    public void decliningTheEulaClosesTheApp() {
        MainActivity activity = launch();
        dialogsSaying(R.string.eula_text).get(0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(new PrefUtils(app).getBoolean(R.string.pref_key_eula_accepted, R.bool.pref_def_eula_accepted));
    }

    @Test
    public void drawerNavigatesToEachScreenAndShowsTheServiceState() {
        MainActivity activity = launch();
        NavigationAdapter adapter = ((NavigationFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer)).getAdapter();
        // Drawer order by element type. Type 10 has no row, so its position is -1.
        int[] expected = {0, 1, 2, 3, 4, 8, 11, 6};
        assertEquals(expected.length, adapter.getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((NavigationElement) adapter.getItem(i)).type);
            assertEquals(i, adapter.getPositionFor(expected[i]));
        }
        assertEquals(-1, adapter.getPositionFor(10));

        select(activity, NavigationElement.TYPE_SETTINGS);
        assertTrue(shown(activity) instanceof SettingsFragment);
        select(activity, NavigationElement.TYPE_STATISTICS);
        assertTrue(shown(activity) instanceof StatisticsFragment);
        select(activity, NavigationElement.TYPE_REQUEST_UNBLOCK);
        assertTrue(shown(activity) instanceof RequestUnblockDialogFragment);
        select(activity, NavigationElement.TYPE_FILTER_CONTROL);
        assertTrue(shown(activity) instanceof FilterControlFragment);
        Fragment filter = shown(activity);
        select(activity, NavigationElement.TYPE_CHANGE_PASSWORD);
        // The change-password row leaves the shown fragment in place.
        assertSame(filter, shown(activity));
        select(activity, NavigationElement.TYPE_APPS);
        assertTrue(shown(activity) instanceof AppsFragment);

        // the same index again does nothing
        Fragment apps = shown(activity);
        activity.navigateToFragment(NavigationElement.TYPE_APPS);
        idle();
        assertSame(apps, shown(activity));

        ListView list = activity.findViewById(R.id.nav_list);
        adapter.setServiceState(true);
        // Row 0's checkbox mirrors the service state set on the adapter.
        assertTrue(((CheckBox) adapter.getView(0, null, list).findViewById(R.id.nav_item_state)).isChecked());
        adapter.setServiceState(false);
        assertFalse(((CheckBox) adapter.getView(0, null, list).findViewById(R.id.nav_item_state)).isChecked());
    }

    @Test
    public void versionShareAndRateRows() {
        MainActivity activity = launch();

        activity.findViewById(R.id.nav_b_version).performClick();
        AlertDialog changeLog = dialogsSaying(R.string.changelog_notes).get(0);
        assertTrue(changeLog.isShowing());

        int before = ShadowDialog.getShownDialogs().size();
        activity.findViewById(R.id.nav_b_share).performClick();
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // no store app: nothing is opened
        activity.findViewById(R.id.nav_b_rate).performClick();
        // With nothing resolving the market link, the rate row opens no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.store";
        info.activityInfo.name = "Store";
        info.isDefault = true;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, info);
        activity.findViewById(R.id.nav_b_rate).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(store.getData(), opened.getData());
    }

    @Test
    public void settingsAreStoredWhereTheirReadersReadThem() {
        MainActivity activity = launch();
        select(activity, NavigationElement.TYPE_SETTINGS);
        Fragment settings = shown(activity);

        ((EditText) settings.getView().findViewById(R.id.settings_check_interval)).setText("2500");
        LockerApplication.init(app);
        // The interval typed in settings is stored where init reads it back into
        // Constants.INTERVAL.
        assertEquals(2500, Constants.INTERVAL);

        Constants.READY_TO_BLOCK = true;
        CheckBox hideIcon = settings.getView().findViewById(R.id.settings_hide_notification_icon);
        hideIcon.performClick();
        assertTrue(new PrefUtils(app).getBoolean(R.string.pref_key_hide_notification_icon, R.bool.pref_def_hide_notification_icon));
        // Hiding the icon removes the status notification, and unticking it posts the notification
        // again.
        assertNull(statusText());
        hideIcon.performClick();
        assertNotNull(statusText());

        CheckBox show = settings.getView().findViewById(R.id.settings_show_notification);
        // The show-notification box starts ticked; unticking it stores false and removes the
        // notification.
        assertTrue(show.isChecked());
        show.performClick();
        assertFalse(new PrefUtils(app).getBoolean(R.string.pref_key_show_notification, R.bool.pref_def_show_notification));
        assertNull(statusText());
    }

    @Test
    public void statusNotificationFollowsTheAccessibilityServiceAndTampering() {
        new PrefUtils(app).put(R.string.pref_key_password, "1234").apply();
        Constants.READY_TO_BLOCK = true;
        launch();
        // a password is set but the accessibility service is off: the main screen reports "not functioning"
        assertEquals(app.getString(R.string.notification_state_not_functioning), statusText());

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getString(R.string.accessibility_service_name));
        Constants.READY_TO_BLOCK = true;
        AccessibilityNotification.showNotification(app, true);
        assertEquals(app.getString(R.string.notification_state_locked), statusText());
        Constants.tamperingDetected = true;
        AccessibilityNotification.showNotification(app, true);
        assertEquals(app.getString(R.string.notification_state_tampering_detected), statusText());
        Constants.READY_TO_BLOCK = false;
        AccessibilityNotification.showNotification(app, true);
        // Not being ready to block outranks tampering, which in turn outranks the locked state.
        assertEquals(app.getString(R.string.notification_state_not_functioning), statusText());

        new PrefUtils(app).put(R.string.pref_key_hide_notification_icon, true).apply();
        AccessibilityNotification.showNotification(app, true);
        // With the icon hidden, showNotification posts nothing, yet changeToActive and
        // changeToTampered still post.
        assertNull(statusText());
        AccessibilityNotification.changeToActive(app);
        assertEquals(app.getString(R.string.notification_state_locked), statusText());
        AccessibilityNotification.changeToTampered(app);
        assertEquals(app.getString(R.string.notification_state_tampering_detected), statusText());
    }

    @Test
    public void licenceCheckAnswersWithTheLicenceFlag() {
        for (boolean active : new boolean[]{true, false}) {
            LockerApplication.LicenseActive = active;
            Activity check = Robolectric.buildActivity(LicenseCheckActivity.class).create().get();
            assertTrue(check.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
            // The fallback is the opposite of the expected value, so a missing extra fails for
            // both true and false.
            assertEquals(active, shadowOf(check).getResultIntent().getBooleanExtra("LicenseStatus", !active));
        }
    }
}
