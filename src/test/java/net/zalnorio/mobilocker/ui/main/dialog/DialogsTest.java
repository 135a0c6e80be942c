package net.zalnorio.mobilocker.ui.main.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import net.zalnorio.mobilocker.MainActivity;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.admin.MLDeviceAdminReceiver;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.service.LockOverlayService;
import net.zalnorio.mobilocker.service.prefs.LockPreferences;
import net.zalnorio.mobilocker.stubs.ManagementServer;
import net.zalnorio.mobilocker.ui.main.adapter.navigation.NavigationElement;
import net.zalnorio.mobilocker.ui.main.dialog.helper.DialogSequencer;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * Fields are set up fresh for each test instance.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefUtils prefs = new PrefUtils(app);
    private final SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);
    private final ComponentName admin = new ComponentName(app, MLDeviceAdminReceiver.class);

    /**
     * Each test starts past the EULA, with a device id stored and no pending password change.
     */
    @Before
    public void registered() {
        prefs.put(R.string.pref_key_eula_accepted, true).apply();
        defaults.edit().putString("idgenerated", "device-1").commit();
        Constants.CHANGE_PASSWORD = false;
    }

    @Test
    public void mainScreenWithAllRequirementsShowsItsDialogsOneAfterAnother() {
        // Everything is granted, so no permission prompt joins the dialogs counted below.
        grantAll();
        launchMain(new Intent(app, MainActivity.class));

        String code = prefs.getString(R.string.pref_key_recovery_code);
        List<Dialog> showing = showing();
        assertEquals(2, showing.size());
        AlertDialog recovery = withMessage(showing, code); // and the phone number

        // The battery warning appears only once the recovery dialog is dismissed; the sequencer
        // shows one at a time.
        recovery.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog battery = withMessage(showing(), app.getString(R.string.dialog_battery_message));
        battery.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(withMessage(showing(), app.getString(R.string.dialog_empty_password_message)).isShowing());
    }

    @Test
    public void sequencerShowsTheNextOnlyAfterTheCurrentIsDismissedAndStopDropsTheRest() {
        FragmentActivity host = host();
        AlertDialog first = new AlertDialog.Builder(host).setMessage("1").create();
        AlertDialog second = new AlertDialog.Builder(host).setMessage("2").create();
        AlertDialog third = new AlertDialog.Builder(host).setMessage("3").create();
        DialogSequencer sequencer = new DialogSequencer();
        sequencer.addDialog(first);
        sequencer.addDialog(second);
        sequencer.start();
        // A second start does not show a second dialog at once.
        sequencer.start();
        idle();
        assertTrue(first.isShowing());
        assertFalse(second.isShowing());

        first.dismiss();
        idle();
        assertTrue(second.isShowing());

        sequencer.addDialog(third);
        // stop() dismisses the one showing and drops the queued third, which is never shown.
        sequencer.stop();
        idle();
        assertFalse(second.isShowing());
        assertFalse(ShadowDialog.getShownDialogs().contains(third));
    }

    @Test
    public void recoveryCodeIsStoredOnlyWhenNoneExists() {
        FragmentActivity host = host();
        Dialogs.getRecoveryCodeDialog(host);
        String code = prefs.getString(R.string.pref_key_recovery_code);
        // The code is "#" followed by 8 digits.
        assertTrue(code.matches("#\\d{8}"));

        // A second call leaves the stored code unchanged.
        Dialogs.getRecoveryCodeDialog(host);
        assertEquals(code, prefs.getString(R.string.pref_key_recovery_code));
    }

    @Test
    public void batteryWarningOnlyWhileOptimisedAndAsksForTheExemption() {
        FragmentActivity host = host();
        AlertDialog dialog = Dialogs.getBatteryWarningDialog(host);
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent request = shadowOf(host).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), request.getData());

        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Returns null once the app is exempt from battery optimisation.
        assertNull(Dialogs.getBatteryWarningDialog(host));
    }

    @Test
    public void emptyPasswordPromptLeadsToCreatingTheChosenLock() {
        FragmentActivity host = host();
        DialogSequencer sequencer = new DialogSequencer();
        // Returns true when it queued the prompt, which happens only while no password is stored.
        assertTrue(Dialogs.addEmptyPasswordDialog(host, sequencer));
        sequencer.start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // List item 1 leads to the create screen with lock type 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        Intent create = shadowOf(app).getNextStartedService();
        assertEquals(LockOverlayService.ACTION_CREATE, create.getAction());
        assertEquals(2, ((LockPreferences) create.getExtras().get(LockOverlayService.EXTRA_PREFERENCES)).type);

        prefs.put(R.string.pref_key_password, "1234").apply();
        assertFalse(Dialogs.addEmptyPasswordDialog(host, new DialogSequencer()));
    }

    @Test
    public void phoneNumberIsRefusedWhenEmptyAndKeptOtherwise() {
        EnterPhoneDialogFragment fragment = EnterPhoneDialogFragment.newInstance();
        fragment.show(host().getSupportFragmentManager(), null);
        idle();
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        ok.performClick();
        idle();
        // An empty number keeps the dialog open and stores nothing.
        assertTrue(dialog.isShowing());
        assertEquals("", defaults.getString("DEVICE_PHONE_NUMBER", ""));

        ((EditText) dialog.findViewById(R.id.phone_number)).setText(" +15550100 ");
        ok.performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("+15550100", defaults.getString("DEVICE_PHONE_NUMBER", ""));
        assertEquals("+15550100", Constants.DEVICE_PHONE_NUMBER);
    }

    @Test
    public void uninstallIntentAsksForTheRecoveryCodeThenRemovesTheAdminAndStartsDelete() {
        prefs.put(R.string.pref_key_recovery_code, "#12345678").apply();
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        MainActivity main = launchMain(new Intent("START_UNINSTALL").setClass(app, MainActivity.class));
        UninstallDialogFragment uninstall = (UninstallDialogFragment) main.getSupportFragmentManager().findFragmentByTag("Uninstall");
        View confirm = uninstall.getView().findViewById(R.id.button_uninstall_confirm_code);

        uninstall.editTextRecoveryCode.setText("#87654321");
        confirm.performClick();
        idle();
        // A wrong code only shows a toast and leaves the uninstall button disabled.
        assertEquals("Incorrect Recovery Code!", ShadowToast.getTextOfLatestToast());
        assertFalse(uninstall.buttonUninstallLocker.isEnabled());

        uninstall.editTextRecoveryCode.setText("#12345678");
        confirm.performClick();
        idle();
        // The right code enables uninstall and disables confirming again.
        assertTrue(uninstall.buttonUninstallLocker.isEnabled());
        assertFalse(confirm.isEnabled());

        uninstall.buttonUninstallLocker.performClick();
        idle();
        assertTrue(prefs.getBoolean(R.string.pref_key_allow_deactivate_admin, R.bool.pref_def_allow_deactivate_admin));
        assertFalse(app.getSystemService(DevicePolicyManager.class).isAdminActive(admin));
        Intent delete = shadowOf(main).getNextStartedActivity();
        // Other activities may start first; the loop skips to the delete request and fails with a
        // null if none was started.
        while (!Intent.ACTION_DELETE.equals(delete.getAction())) {
            delete = shadowOf(main).getNextStartedActivity();
        }
        // The package to delete comes from the application_id resource.
        assertEquals(Uri.parse("package:" + app.getString(R.string.application_id)), delete.getData());
    }

    @Test
    public void requestUnblockListsServerBlockedAppsAndAsksTheServerForTheChosenOne() throws Exception {
        ManagementServer server = ManagementServer.start();
        server.pointAppAt(app);
        MainActivity main = launchMain(new Intent(app, MainActivity.class));
        main.navigateToFragment(NavigationElement.TYPE_REQUEST_UNBLOCK);
        View empty = null;
        // Up to 5000 rounds, each sleeping about 2 ms, until the empty notice shows, since nothing
        // is server-blocked yet.
        for (int i = 0; i < 5000 && (empty == null || empty.getVisibility() != View.VISIBLE); i++, idle()) {
            empty = main.findViewById(R.id.request_unblock_empty);
        }
        assertEquals(View.VISIBLE, empty.getVisibility());

        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(app.getPackageManager()).installPackage(game);
        // Now one installed app is blocked by the server.
        DatabaseHelper.getInstance(app).addUpdateServerAppSplit(game.packageName, 2, "Game", "");
        // Leaving and coming back makes the list load again.
        main.navigateToFragment(NavigationElement.TYPE_APPS);
        List<Runnable> loads = new ArrayList<>();
        // AsyncTask work is captured rather than run, so the list can be checked at the moment the
        // loads finish; passing null restores normal execution.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        main.navigateToFragment(NavigationElement.TYPE_REQUEST_UNBLOCK);
        idle();
        ShadowPausedAsyncTask.overrideExecutor(null);
        ListView list = main.findViewById(R.id.request_unblock_list);
        loads.forEach(Runnable::run);
        // The loaded apps reach the list only together with the notice to the list view.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        for (int i = 0; i < 5000 && (list == null || list.getCount() < 2); i++, idle()) {
            list = main.findViewById(R.id.request_unblock_list);
        }
        // Two rows; the server-blocked "Game" is at position 1.
        assertEquals(2, list.getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);

        // Waits up to 5000 ms for the unblock request carrying the device id and the chosen
        // package.
        ManagementServer.Request request = server.await("requestUnblock", 5000);
        assertEquals("device-1", request.params.get("uuid"));
        assertEquals(game.packageName, request.params.get("package"));
        String sent = app.getString(R.string.unblock_request_sent, "Game");
        for (int i = 0; i < 5000 && !sent.equals(ShadowToast.getTextOfLatestToast()); i++) idle();
        assertEquals(sent, ShadowToast.getTextOfLatestToast());
        server.stop();
    }

    private void grantAll() {
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getString(R.string.accessibility_service_name));
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
    }

    private MainActivity launchMain(Intent intent) {
        Intent overlay = new Intent(app, LockOverlayService.class);
        // Binds to the lock screen get this created instance.
        shadowOf(app).setComponentNameAndServiceForBindService(overlay.getComponent(),
                Robolectric.buildService(LockOverlayService.class, overlay).create().get().onBind(overlay));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    private static FragmentActivity host() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme must be set before setup; AlertDialogs built on this host take it.
        controller.get().setTheme(R.style.AppTheme);
        return controller.setup().get();
    }

    // Also gives background loads time.
    private static void idle() {
        try {
            // The short sleep lets background threads move between main-looper idles; an interrupt
            // fails the test.
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getShownDialogs() also keeps dismissed dialogs, so only those still showing are returned.
     */
    private static List<Dialog> showing() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    private static AlertDialog withMessage(List<Dialog> dialogs, String text) {
        for (Dialog dialog : dialogs) {
            // Matches on a substring, so a dialog showing the code among other text is still
            // found.
            CharSequence message = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : null;
            if (message != null && message.toString().contains(text)) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no dialog showing " + text);
    }
}
