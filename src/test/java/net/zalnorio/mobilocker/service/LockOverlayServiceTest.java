package net.zalnorio.mobilocker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alreria.app.service.AlreRiaVpnService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Collections;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.MainActivity;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.app.AppLockExecutor;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.service.prefs.LockPreferences;
import net.zalnorio.mobilocker.service.view.PasswordView;
import net.zalnorio.mobilocker.service.view.PatternView;

/**
 * The lock screen: unlocking with password or pattern, the recovery code, server locks and the
 * create flow, driven through its keypad, pattern grid and footer buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class LockOverlayServiceTest {
    /**
     * The same package setUp installs with the label "Game".
     */
    private static final String LOCKED = AppLockServiceTest.LOCKED;
    /**
     * Indexed by digit: KEYS[c - '0'] is the key for character c.
     */
    private static final int[] KEYS = {R.id.password_button_0, R.id.password_button_1, R.id.password_button_2,
            R.id.password_button_3, R.id.password_button_4, R.id.password_button_5, R.id.password_button_6,
            R.id.password_button_7, R.id.password_button_8, R.id.password_button_9};

    private Application app;
    private PrefUtils prefs;
    private LockOverlayService overlay;

    @Before
    public void setUp() throws Exception {
        AppLockServiceTest.resetLockState();
        app = RuntimeEnvironment.getApplication();
        // Overlay permission is granted so the lock window can be added.
        ShadowSettings.setCanDrawOverlays(true);
        // Binding the VPN service returns false, so the lock screen runs without it.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AlreRiaVpnService.class));
        AppLockService lockService = Robolectric.buildService(AppLockService.class).create().get();
        // Binds to AppLockService get this created instance's binder, so the lock screen reaches a
        // live service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AppLockService.class),
                new ComponentName(app, AppLockService.class), lockService.onBind(null));
        prefs = new PrefUtils(app);
        // Password "1234", password lock type and a recovery code are the starting lock for every
        // test.
        prefs.put(R.string.pref_key_password, "1234");
        prefs.putString(R.string.pref_key_lock_type, R.string.pref_val_lock_type_password);
        prefs.put(R.string.pref_key_recovery_code, "#55555555");
        prefs.apply();
        PackageInfo game = new PackageInfo();
        game.packageName = LOCKED;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = LOCKED;
        game.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(app.getPackageManager()).installPackage(game);
        // Starts made by setup must not be read as a test's result.
        shadowOf(app).clearStartedServices();
    }

    /** Locks the app as the lock service does and shows the lock screen it starts. */
    private View showLock(String packageName) {
        AppLockService.showLocker(packageName, app);
        return show(AppLockServiceTest.nextStarted(app, LockOverlayService.ACTION_COMPARE));
    }

    private View show(Intent intent) {
        // The intent arrives through onStartCommand as from a real start; idling lets posted work
        // add the window.
        overlay = Robolectric.buildService(LockOverlayService.class, intent).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return shown();
    }

    /** The lock screen window, if one is shown. */
    private View shown() {
        // An activity's decor view holds android.R.id.content, so requiring its absence keeps the
        // main screen from being taken for the lock window.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(overlay.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view.findViewById(R.id.lock_container) != null && view.findViewById(android.R.id.content) == null) {
                return view;
            }
        }
        return null;
    }

    private void type(View root, String digits) {
        for (char c : digits.toCharArray()) {
            // Only digits are valid here; any other character indexes outside KEYS.
            root.findViewById(KEYS[c - '0']).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(View root, int buttonId) {
        root.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search through every TextView under the root.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Draws the cells (index row * 3 + column) on a 300 x 300 grid in one stroke. */
    private static void draw(View root, int... cells) {
        PatternView grid = root.findViewById(R.id.patternView);
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 300, 300);
        long now = SystemClock.uptimeMillis();
        // The loop runs cells.length + 1 times: DOWN on the first cell, MOVE through the rest, UP
        // again on the last. A single cell gets DOWN and UP.
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            grid.dispatchTouchEvent(MotionEvent.obtain(now, now, action, cell % 3 * 100 + 50, cell / 3 * 100 + 50, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storedPasswordUnlocksAndTheAppStaysOpen() {
        View root = showLock(LOCKED);
        assertEquals("Game", text(root, R.id.lock_tv_title));
        assertEquals(app.getString(R.string.message_blocked_user), text(root, R.id.lock_tv_server));

        // A matching password unlocks as soon as it is typed, without OK.
        type(root, "1234");
        assertNull(shown());
        // The lock window is removed and the service stops itself.
        assertTrue(shadowOf(overlay).isStoppedBySelf());
        assertEquals(Boolean.TRUE, Constants.unlockMap.get(LOCKED));
        AppLockExecutor.getInstance(app).checkPackageChanged(LOCKED, Collections.emptyList());
        assertNull(AppLockServiceTest.nextStarted(app, LockOverlayService.ACTION_COMPARE));
    }

    @Test
    public void mainScreenIsCoveredByTheLockUntilThePasswordIsEntered() {
        // The same device id DialogsTest stores before launching the main screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("idgenerated", "device-1").commit();
        Intent bind = new Intent(app, LockOverlayService.class);
        ServiceController<LockOverlayService> service = Robolectric.buildService(LockOverlayService.class, bind).create();
        // The main screen's bind to the lock screen gets this instance, so its start below lands
        // on the same service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_overlay).getVisibility());

        Intent compare = AppLockServiceTest.nextStarted(app, LockOverlayService.ACTION_COMPARE);
        // The main screen locks this app's own package.
        assertEquals(app.getPackageName(), compare.getStringExtra(LockOverlayService.EXTRA_PACKAGENAME));
        overlay = service.withIntent(compare).startCommand(0, 1).get();
        type(shown(), "1234");
        assertEquals(View.GONE, activity.findViewById(R.id.main_overlay).getVisibility());
        assertNull(shown());
    }

    @Test
    public void wrongPasswordShowsTheSnackbarAndClears() {
        View root = showLock(LOCKED);
        // A wrong password needs OK to be checked.
        type(root, "99");
        press(root, R.id.password_button_ok);
        assertTrue(showsText(root, app.getString(R.string.locker_invalid_password)));
        // The PasswordView is the OK key's grandparent; its input is cleared after the failure.
        assertEquals("", ((PasswordView) root.findViewById(R.id.password_button_ok).getParent().getParent()).getPassword());
        assertEquals(root, shown());
    }

    @Test
    public void recoveryCodeResetsTheLockAndIssuesANewOne() {
        // The recovery code is typed without its leading "#".
        type(showLock(LOCKED), "55555555");
        assertNull(shown());
        assertNull(prefs.getString(R.string.pref_key_password));
        assertNull(prefs.getString(R.string.pref_key_lock_type));
        String code = prefs.getString(R.string.pref_key_recovery_code);
        assertTrue(code.startsWith("#"));
        assertNotEquals("#55555555", code);
        assertTrue(Constants.CHANGE_PASSWORD);
    }

    @Test
    public void serverLockedAppCannotBeUnlockedAndShowsItsNotes() {
        // This static flag is not among those resetLockState restores.
        LockerApplication.serverForceLock = true;
        ServerApp blocked = new ServerApp();
        blocked.app = LOCKED;
        blocked.notes = "Ask a parent";
        blocked.status = 2;
        blocked.requireVpn = false;
        DatabaseHelper.getInstance(app).addOrUpdateServerApp(blocked);

        View root = showLock(LOCKED);
        // The input view is hidden, so the typed password has no effect.
        assertEquals(View.GONE, root.findViewById(R.id.lock_lockview).getVisibility());
        type(root, "1234");
        assertEquals(root, shown());
        assertTrue(showsText(root, app.getString(R.string.locker_server_locked) + ": Ask a parent"));
    }

    @Test
    public void patternUnlocksAndAWrongOneIsShownThenCleared() {
        // Cells are numbered row * 3 + column, so 0-1-2-5-8 is the top row, then down the right
        // column.
        prefs.put(R.string.pref_key_pattern, "0-1-2-5-8");
        prefs.putString(R.string.pref_key_lock_type, R.string.pref_val_lock_type_pattern);
        prefs.apply();
        View root = showLock(LOCKED);

        draw(root, 0, 3, 6);
        PatternView grid = root.findViewById(R.id.patternView);
        assertEquals("0-3-6", grid.getPatternString());
        // A wrong pattern stays on the grid for a while and is gone after 700 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals("", grid.getPatternString());
        assertEquals(root, shown());

        // Unlocks although only 0, 2 and 8 are touched: cells 1 and 5 lie on the stroke between
        // them and are added by the grid.
        draw(root, 0, 2, 8);
        assertNull(shown());
    }

    @Test
    public void createdPasswordIsTheOneCompareAccepts() {
        LockOverlayService.showCreate(app, LockPreferences.TYPE_PASSWORD);
        View root = show(AppLockServiceTest.nextStarted(app, LockOverlayService.ACTION_CREATE));

        // OK with nothing typed only shows the empty-password message.
        press(root, R.id.lock_footer_b_right);
        assertTrue(showsText(root, app.getString(R.string.password_empty)));
        type(root, "2468");
        press(root, R.id.lock_footer_b_right);
        assertEquals(app.getString(R.string.password_change_confirm), text(root, R.id.lock_tv_footer));
        // A confirmation that differs sends the flow back to the first entry and stores nothing.
        type(root, "1357");
        press(root, R.id.lock_footer_b_right);
        assertEquals(app.getString(R.string.password_change_head), text(root, R.id.lock_tv_footer));
        assertEquals("1234", prefs.getString(R.string.pref_key_password));

        type(root, "2468");
        press(root, R.id.lock_footer_b_right);
        type(root, "2468");
        press(root, R.id.lock_footer_b_right);
        assertNull(shown());
        assertEquals("2468", prefs.getString(R.string.pref_key_password));
        assertEquals(app.getString(R.string.pref_val_lock_type_password), prefs.getString(R.string.pref_key_lock_type));
        // Saving the new lock asks the lock service to restart.
        assertNotNull(AppLockServiceTest.nextStarted(app, AppLockService.ACTION_RESTART));

        type(showLock(LOCKED), "2468");
        assertNull(shown());
    }

    @Test
    public void createdPatternIsTheOneCompareAccepts() {
        LockOverlayService.showCreate(app, LockPreferences.TYPE_PATTERN);
        View root = show(AppLockServiceTest.nextStarted(app, LockOverlayService.ACTION_CREATE));
        draw(root, 6, 4, 2, 5);
        press(root, R.id.lock_footer_b_right);
        draw(root, 6, 4, 2, 5);
        press(root, R.id.lock_footer_b_right);
        assertNull(shown());
        assertEquals(app.getString(R.string.pref_val_lock_type_pattern), prefs.getString(R.string.pref_key_lock_type));
        // The grid size is stored as a string.
        assertEquals("3", prefs.getString(R.string.pref_key_pattern_size));

        root = showLock(LOCKED);
        draw(root, 6, 4, 2, 5);
        assertNull(shown());
        // Creating the lock clears a pending password change.
        assertFalse(Constants.CHANGE_PASSWORD);
    }
}
