package net.zalnorio.mobilocker.ui.main.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.CountDownTimer;

import androidx.appcompat.widget.SwitchCompat;

import com.alreria.app.service.AlreRiaVpnService;

import java.io.File;
import java.time.Duration;

import minerel.Minerel;
import minerel.ShadowAdBlockMatcher;
import net.zalnorio.mobilocker.MainActivity;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.knox.SAUtils;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.helper.sync.RemoteSyncJob;
import net.zalnorio.mobilocker.service.LockOverlayService;
import net.zalnorio.mobilocker.stubs.ShadowVpnServiceBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Tests the VPN switch and the three timed bypass switches on the filter control screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterControlFragmentTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A registered device: the main screen opens instead of the login.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("idgenerated", "device-1").commit();
        AlreRiaVpnService.adBlockMatcher = null;
        // With a null prepare result, VpnService.prepare reports permission as already granted, so
        // no consent screen is started.
        ShadowVpnService.setPrepareResult(null);
        ShadowVpnServiceBuilder.reset();
    }

    @After
    public void tearDown() {
        // The bypass timers are static and keep running after a test. They are cancelled and
        // cleared so they can't fire into the next one.
        for (CountDownTimer timer : new CountDownTimer[]{SAUtils.timerVpnBypass, SAUtils.timerProxyBypass, SAUtils.timerLocalFilteringBypass})
            if (timer != null)
                timer.cancel();
        SAUtils.timerVpnBypass = SAUtils.timerProxyBypass = SAUtils.timerLocalFilteringBypass = null;
        Constants.VPN_RESTRICTIONS_DISABLED = Constants.LOCAL_BYPASS_ENABLED = false;
        Constants.uuid = "";
    }

    /** Opens the filter control screen as a "restart VPN" notification does, bound to the running service. */
    private FilterControlFragment open(String bypassMinutes) {
        // The bypass length is stored as a string of minutes. "0" disables the bypass switches.
        PrefUtils.prefs(app).edit().putString(app.getString(R.string.pref_key_android_global_bypass_minutes), bypassMinutes).commit();
        AlreRiaVpnService.start(app);
        Intent start = shadowOf(app).getNextStartedService();
        // start() only queues the intent under Robolectric. Building the service from that intent
        // and running its start command leaves it running before the screen binds to it.
        AlreRiaVpnService service = Robolectric.buildService(AlreRiaVpnService.class, start).create().startCommand(0, 1).get();
        Intent bind = new Intent(app, AlreRiaVpnService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        Intent overlay = new Intent(app, LockOverlayService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(overlay, overlay.getComponent(),
                Robolectric.buildService(LockOverlayService.class).get().onBind(overlay));
        // Cleared so later assertions see only the starts the screen itself causes.
        shadowOf(app).clearStartedServices();

        Intent intent = new Intent(app, MainActivity.class).setAction(RemoteSyncJob.ACTION_RESTART_VPN);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (FilterControlFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void vpnSwitchFollowsTheServiceAndStopsOrRestartsIt() {
        FilterControlFragment fragment = open("5");
        shadowOf(app).clearStartedServices();
        // Setting the switch from the running service must not start anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(fragment.vpn.isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        fragment.vpn.setChecked(false);
        // Unchecking sends a "stop" command to the service, and re-checking sends "restart".
        assertEquals("stop", shadowOf(app).getNextStartedService().getAction());
        fragment.vpn.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("restart", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void bypassSwitchesRunTimedBypassesAndAskBeforeEndingThem() throws Exception {
        File rules = new File(app.getFilesDir(), "rules.bin");
        // createNewFile returns false when the file already exists, so isFile accepts one left by
        // an earlier run.
        assertTrue(rules.createNewFile() || rules.isFile());
        AlreRiaVpnService.adBlockMatcher = Minerel.loadMatcherFromFile(rules.getPath());
        FilterControlFragment fragment = open("5");
        assertTrue(fragment.vpnByPass.isEnabled() && fragment.localBypassSwitch.isEnabled() && fragment.proxy.isEnabled());

        fragment.vpnByPass.setChecked(true);
        fragment.localBypassSwitch.setChecked(true);
        assertTrue(Constants.VPN_RESTRICTIONS_DISABLED);
        // The local bypass sets both the global flag and the matcher's own bypass state.
        assertTrue(Constants.LOCAL_BYPASS_ENABLED && ShadowAdBlockMatcher.of(AlreRiaVpnService.adBlockMatcher).bypass);
        assertNotNull(SAUtils.timerVpnBypass);

        // Switching a running bypass off asks first.
        fragment.vpnByPass.setChecked(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The bypass keeps running while the confirmation is still open.
        assertTrue(Constants.VPN_RESTRICTIONS_DISABLED);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Constants.VPN_RESTRICTIONS_DISABLED);
        assertNull(SAUtils.timerVpnBypass);

        // The local bypass ends by itself after the configured minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(1));
        assertFalse(Constants.LOCAL_BYPASS_ENABLED || ShadowAdBlockMatcher.of(AlreRiaVpnService.adBlockMatcher).bypass);
        // When the timer expires, the switch is also turned back off.
        assertFalse(fragment.localBypassSwitch.isChecked());
    }

    @Test
    public void confirmingAfterTheBypassEndedByItselfChangesNothing() {
        FilterControlFragment fragment = open("1");
        // For each switch: start a one-minute bypass, ask to end it, let it expire first, then
        // confirm. The switch must stay off rather than toggle back on.
        for (SwitchCompat bypass : new SwitchCompat[]{fragment.vpnByPass, fragment.localBypassSwitch, fragment.proxy}) {
            bypass.setChecked(true);
            bypass.setChecked(false);
            // The dialog is captured before time passes, so the confirm click lands on the dialog
            // opened for this switch.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1).plusSeconds(1));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(bypass.isChecked());
        }
    }

    @Test
    public void zeroBypassMinutesDisableTheBypassControls() {
        // Zero minutes leaves no bypass to run, so all three switches are disabled.
        FilterControlFragment fragment = open("0");
        for (SwitchCompat control : new SwitchCompat[]{fragment.vpnByPass, fragment.localBypassSwitch, fragment.proxy})
            assertFalse(control.isEnabled());
    }
}
