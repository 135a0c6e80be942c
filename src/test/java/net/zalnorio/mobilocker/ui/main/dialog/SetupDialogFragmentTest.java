package net.zalnorio.mobilocker.ui.main.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import net.zalnorio.mobilocker.MainActivity;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.admin.MLDeviceAdminReceiver;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.service.LockOverlayService;

/**
 * Tests the setup requirements dialog. Each row shows a tick or a warning, and dismiss is enabled
 * only once every requirement is met.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupDialogFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private FragmentActivity host;

    /**
     * The Constants flags are static and outlive a test. Each test starts with every requirement
     * met and switches off only the ones it needs missing.
     */
    @Before
    public void allMet() {
        Constants.TEST_USAGE_STATS = true;
        Constants.TEST_OVERLAY_PERMISSIONS = true;
        Constants.TEST_ACCESSIBILITY_SETTINGS = true;
        Constants.TEST_DEVICE_ADMIN = true;
        Constants.IS_KINDLE = false;
    }

    @Test
    public void mainScreenShowsSetupWhileRequirementsAreMissing() {
        new PrefUtils(app).put(R.string.pref_key_eula_accepted, true).apply();
        // MainActivity needs an accepted EULA and a generated device id before it reaches the main
        // screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("idgenerated", "device-1").commit();
        Intent overlay = new Intent(app, LockOverlayService.class);
        // Robolectric delivers this binder when the activity binds LockOverlayService, so the bind
        // connects.
        shadowOf(app).setComponentNameAndServiceForBindService(overlay.getComponent(),
                Robolectric.buildService(LockOverlayService.class, overlay).create().get().onBind(overlay));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        idle();

        // The tag must match the one the dialog is shown under. If it differs, the lookup returns
        // null and the next line throws.
        SetupDialogFragment setup = (SetupDialogFragment) main.getSupportFragmentManager().findFragmentByTag("Setup Requirements");
        assertTrue(setup.getDialog().isShowing());
        assertWarning(setup.deviceAdminButton);
        assertFalse(setup.dismissButton.isEnabled());
    }

    @Test
    public void rowsAndDismissFollowTheRequirements() {
        SetupDialogFragment met = show();
        assertTick(met.usageStatsAccessButton);
        assertTick(met.overlayAccessButton);
        assertTick(met.deviceAdminButton);
        // A met accessibility requirement hides its row instead of showing a tick.
        assertEquals(View.GONE, met.accessibilityAccessButton.getVisibility());
        assertTrue(met.dismissButton.isEnabled());

        Constants.TEST_ACCESSIBILITY_SETTINGS = false;
        // This reuses the same host, so a second dialog is added on top of the first.
        SetupDialogFragment missing = show();
        assertEquals(View.VISIBLE, missing.accessibilityAccessButton.getVisibility());
        assertWarning(missing.accessibilityAccessButton);
        assertTick(missing.overlayAccessButton);
        assertFalse(missing.dismissButton.isEnabled());
    }

    /**
     * 1234 (overlay), 1235 (usage) and 1236 (accessibility) are the request codes MainActivity
     * handles. Device admin uses 47 and only starts after a confirmation dialog.
     */
    @Test
    public void rowButtonsOpenSettingsWithTheRequestCodesMainHandles() {
        Constants.TEST_ACCESSIBILITY_SETTINGS = false;
        SetupDialogFragment setup = show();
        ShadowActivity shadow = shadowOf(host);

        assertStarted(setup.usageStatsAccessButton, Settings.ACTION_USAGE_ACCESS_SETTINGS, 1235);
        assertStarted(setup.accessibilityAccessButton, Settings.ACTION_ACCESSIBILITY_SETTINGS, 1236);
        assertStarted(setup.overlayAccessButton, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, 1234);

        setup.deviceAdminButton.performClick();
        idle();
        // Nothing is started until the confirmation is accepted.
        assertEquals(null, shadow.getNextStartedActivityForResult());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult admin = shadow.getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.intent.getAction());
        assertEquals(47, admin.requestCode);
        // The admin request names MLDeviceAdminReceiver as the component to activate.
        assertEquals(new ComponentName(host, MLDeviceAdminReceiver.class),
                admin.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    }

    /**
     * The first back press starts nothing. The second starts the home screen exactly once, and the
     * dialog stays open throughout.
     */
    @Test
    public void firstBackIsSwallowedAndTheNextGoesHomeOnce() {
        SetupDialogFragment setup = show();
        pressBack(setup);
        assertNull(shadowOf(host).getNextStartedActivity());
        pressBack(setup);
        assertTrue(shadowOf(host).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(setup.getDialog().isShowing());
    }

    /**
     * Sends a full press, down then up, so the handler sees the key whichever action it reacts to.
     */
    private static void pressBack(SetupDialogFragment setup) {
        setup.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        setup.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private SetupDialogFragment show() {
        if (host == null) {
            ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
            // The theme has to be set before setup() inflates anything, because AppCompat widgets
            // and dialogs require an AppCompat theme.
            controller.get().setTheme(R.style.AppTheme);
            host = controller.setup().get();
        }
        SetupDialogFragment fragment = new SetupDialogFragment();
        fragment.show(host.getSupportFragmentManager(), null);
        // show() commits asynchronously. Idling runs the transaction, so the dialog and its
        // buttons exist on return.
        idle();
        return fragment;
    }

    private void assertStarted(Button button, String action, int requestCode) {
        button.performClick();
        idle();
        // This pops the next queued request. A click that started nothing gives null, and the line
        // after throws.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
    }

    private static void idle() {
        // Runs the queued main-looper tasks without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertWarning(Button row) {
        assertRow(row, R.drawable.ic_warning_white_24dp, true);
    }

    private static void assertTick(Button row) {
        assertRow(row, R.drawable.ic_done_white_24dp, false);
    }

    private static void assertRow(Button row, int icon, boolean enabled) {
        // Index 0 is the left drawable. The assertion compares the resource it was loaded from.
        assertEquals(icon, shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(enabled, row.isEnabled());
    }
}
