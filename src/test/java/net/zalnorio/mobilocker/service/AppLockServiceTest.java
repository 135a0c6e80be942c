package net.zalnorio.mobilocker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;


import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.app.AppCheckerService;
import net.zalnorio.mobilocker.helper.app.AppHelper;
import net.zalnorio.mobilocker.helper.app.AppLockExecutor;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

/**
 * Enforcement: the lock service, the two foreground watchers and AppLockExecutor's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockServiceTest {
    /**
     * LOCKED is locked by the user in setUp; OTHER is not.
     */
    static final String LOCKED = "com.example.game";
    static final String OTHER = "com.example.notes";

    private Application app;

    /**
     * Lock state in Constants outlives a test under Robolectric; each test starts from the defaults.
     */
    static void resetLockState() {
        Constants.READY_TO_BLOCK = true;
        Constants.enableLockService = true;
        Constants.TEST_ACCESSIBILITY_SETTINGS = false;
        Constants.CHANGE_PASSWORD = false;
        Constants.unlockMap.clear();
    }

    @Before
    public void setUp() throws Exception {
        resetLockState();
        app = RuntimeEnvironment.getApplication();
        AppHelper.saveAppLocked(app, LOCKED, 2);
        // Starts made during setup must not be read as a test's result.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        // The watcher is a singleton polling on the main looper; left running, it keeps posting
        // into the next test.
        AppCheckerService.getInstance(app).stop();
    }

    /** The next service start with this action, skipping others. */
    static Intent nextStarted(Application app, String action) {
        Intent intent;
        // The empty body discards starts with other actions. The result is null when no start with
        // this action is left, and tests use that to assert nothing was shown.
        while ((intent = shadowOf(app).getNextStartedService()) != null && !action.equals(intent.getAction())) {
        }
        return intent;
    }

    private Intent nextStarted(String action) {
        return nextStarted(app, action);
    }

    @Test
    public void serviceToggleStartsAndStopsLockingAndThePollingWatcher() {
        AppLockService.start(app);
        Intent start = nextStarted(AppLockService.ACTION_START);
        // Robolectric only records startService, so the recorded start intent is replayed into a
        // built service to run it.
        ServiceController<AppLockService> service = Robolectric.buildService(AppLockService.class, start).create().startCommand(0, 1);
        assertTrue(AppLockService.isRunning(app));
        assertTrue(AppCheckerService.getInstance(app).isStarted());

        AppLockService.stop(app);
        // The stop is only recorded; the checks below need destroy() to have run onDestroy.
        assertEquals(AppLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(AppLockService.isRunning(app));
        assertFalse(AppCheckerService.getInstance(app).isStarted());
        assertFalse(new PrefUtils(app).getBoolean(R.string.pref_enable_lock_service, R.bool.pref_def_enable_lock_service));
        // Locking is off: a locked app goes through.
        AppLockExecutor.getInstance(app).checkPackageChanged(LOCKED, java.util.Collections.emptyList());
        assertNull(nextStarted(LockOverlayService.ACTION_COMPARE));
    }

    @Test
    public void pollingWatcherShowsTheLockOverALockedAppAndCountsTheBlock() {
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Events 2 s and 1 s ago: the later one, LOCKED, is the foreground app at the first poll.
        shadowOf(usm).addEvent(OTHER, System.currentTimeMillis() - 2000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usm).addEvent(LOCKED, System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);

        // idle() runs only the first poll; each idleFor(2500) below runs exactly one more.
        Constants.INTERVAL = 2500; // the check interval, as the settings screen sets it
        AppCheckerService.getInstance(app).start();
        shadowOf(Looper.getMainLooper()).idle();

        Intent lock = nextStarted(LockOverlayService.ACTION_COMPARE);
        assertEquals(LOCKED, lock.getStringExtra(LockOverlayService.EXTRA_PACKAGENAME));
        assertTrue(lock.getBooleanExtra("userLocked", false));
        assertFalse(lock.getBooleanExtra("serverLocked", true));
        assertEquals(1, DatabaseHelper.getInstance(app).getAppByName(LOCKED).blocked_count);
        assertEquals(LOCKED, AppLockExecutor.getInstance(app).getLastPackageName());

        // The next poll, one check interval later, sees the same app: the lock already shown is not shown again.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2500));
        // The block count stays at 1, so a repeat poll of the same app is not counted again.
        assertNull(nextStarted(LockOverlayService.ACTION_COMPARE));
        assertEquals(1, DatabaseHelper.getInstance(app).getAppByName(LOCKED).blocked_count);
        // The app the user moves to is seen at the poll after that, not before.
        shadowOf(usm).addEvent(OTHER, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        // 2400 ms after the last poll is short of the 2500 ms interval; the 100 ms after reaches
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2400));
        assertEquals(LOCKED, AppLockExecutor.getInstance(app).getLastPackageName());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(OTHER, AppLockExecutor.getInstance(app).getLastPackageName());
    }

    @Test
    public void accessibilityWindowChangeLocksAServerBlockedAppAndAnotherAppHidesTheLock() {
        ServerApp blocked = new ServerApp();
        blocked.app = OTHER;
        blocked.name = "Notes";
        // OTHER is blocked by the server only, so the lock intent carries serverLocked and not
        // userLocked.
        blocked.status = 2;
        blocked.requireVpn = false;
        DatabaseHelper.getInstance(app).addOrUpdateServerApp(blocked);
        LockAccessibilityService accessibility = Robolectric.buildService(LockAccessibilityService.class).create().get();

        accessibility.onAccessibilityEvent(windowChange(OTHER));
        Intent lock = nextStarted(LockOverlayService.ACTION_COMPARE);
        assertEquals(OTHER, lock.getStringExtra(LockOverlayService.EXTRA_PACKAGENAME));
        assertTrue(lock.getBooleanExtra("serverLocked", false));
        assertFalse(lock.getBooleanExtra("userLocked", true));

        accessibility.onAccessibilityEvent(windowChange("com.example.free"));
        Intent hide = nextStarted(LockOverlayService.ACTION_NOTIFY_PACKAGE_CHANGED);
        assertEquals("com.example.free", hide.getStringExtra(LockOverlayService.EXTRA_PACKAGENAME));

        // This app's own windows (the lock screen itself) change nothing.
        accessibility.onAccessibilityEvent(windowChange(app.getPackageName()));
        // No start at all, not even a hide, and the last package stays the previous one.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("com.example.free", AppLockExecutor.getInstance(app).getLastPackageName());
    }

    @Test
    public void justUnlockedAppIsNotLockedAgainUntilTheUserLeavesIt() {
        AppLockExecutor executor = AppLockExecutor.getInstance(app);
        executor.checkPackageChanged(LOCKED, java.util.Collections.emptyList());
        assertEquals(LOCKED, nextStarted(LockOverlayService.ACTION_COMPARE).getStringExtra(LockOverlayService.EXTRA_PACKAGENAME));

        // What the lock screen does on a right password.
        AppLockService service = Robolectric.buildService(AppLockService.class).create().get();
        // Same order as the lock screen: mark the package unlocked, unlock it in the service, then
        // clear the shown-lock flag.
        executor.setUnlockedPackageName(LOCKED);
        service.unlockApp(LOCKED);
        executor.setLockerForLastPackageNameShown(false);

        executor.checkPackageChanged(LOCKED, java.util.Collections.emptyList());
        assertNull(nextStarted(LockOverlayService.ACTION_COMPARE));

        // Leaving for OTHER ends the unlock, so coming back to LOCKED locks it again.
        executor.checkPackageChanged(OTHER, java.util.Collections.emptyList());
        executor.checkPackageChanged(LOCKED, java.util.Collections.emptyList());
        assertEquals(LOCKED, nextStarted(LockOverlayService.ACTION_COMPARE).getStringExtra(LockOverlayService.EXTRA_PACKAGENAME));
    }

    @Test
    public void lockedAppOpenedWhileBlockingIsNotReadyIsLetThrough() {
        Constants.READY_TO_BLOCK = false;
        AppLockExecutor.getInstance(app).checkPackageChanged(LOCKED, java.util.Collections.emptyList());
        assertNull(shadowOf(app).getNextStartedService());
        // An app let through is not counted as blocked.
        assertEquals(0, DatabaseHelper.getInstance(app).getAppByName(LOCKED).blocked_count);

        Constants.READY_TO_BLOCK = true;
        AppLockExecutor.getInstance(app).checkPackageChanged(LOCKED, java.util.Collections.emptyList());
        assertEquals(LOCKED, nextStarted(LockOverlayService.ACTION_COMPARE).getStringExtra(LockOverlayService.EXTRA_PACKAGENAME));
    }

    private static AccessibilityEvent windowChange(String packageName) {
        // Only the package name is set; the watcher is fed window state changes.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        return event;
    }
}
