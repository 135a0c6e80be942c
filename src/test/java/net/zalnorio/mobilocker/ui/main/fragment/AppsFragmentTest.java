package net.zalnorio.mobilocker.ui.main.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;


import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.db.model.App;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.app.AppHelper;

/**
 * The app list that locks and unlocks apps, and the statistics list.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsFragmentTest {
    private Application app;

    /**
     * Both packages get launcher activities before each test. The static lock maps persist across
     * tests, so they are emptied here.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        install("com.example.game", "Game");
        install("com.example.notes", "Notes");
        Constants.lockedPackages.clear();
        Constants.bothLockedPackages.clear();
        Constants.serverBlockedPackages.clear();
    }

    /**
     * Registers a package with a MAIN/LAUNCHER activity so launcher queries return it. The label
     * is the text rows are matched on.
     */
    private void install(String packageName, String label) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    private ListView show(Fragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow lets the fragment's view exist on return. Both fragments use the same list id.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView().findViewById(R.id.app_list);
    }

    private static int row(ListView list, String label) {
        for (int i = 0; i < list.getCount(); i++) {
            // Matches on the item's toString, so the adapter's items must print as the shown
            // label.
            if (list.getItemAtPosition(i).toString().equals(label)) return i;
        }
        throw new AssertionError(label + " not listed");
    }

    private static void choose(ListView list, int position) {
        // Builds a row view for the click to carry. The position is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void choosingAnAppLocksItAndChoosingItAgainUnlocksIt() {
        ListView list = show(new AppsFragment());
        int game = row(list, "Game");
        assertFalse(list.isItemChecked(game));

        // Locking updates the stored status, the checked row and both static maps.
        choose(list, game);
        assertTrue(AppHelper.testAppLocked(app, "com.example.game"));
        assertTrue(list.isItemChecked(game));
        assertTrue(Constants.lockedPackages.containsKey("com.example.game"));
        assertTrue(Constants.bothLockedPackages.containsKey("com.example.game"));

        choose(list, game);
        assertFalse(AppHelper.testAppLocked(app, "com.example.game"));
        assertFalse(list.isItemChecked(game));
        assertFalse(Constants.lockedPackages.containsKey("com.example.game"));
        assertFalse(Constants.bothLockedPackages.containsKey("com.example.game"));
    }

    /**
     * Notes is stored as locked and also server-blocked.
     */
    @Test
    public void localUnlockLeavesAServerBlockOnAndTheListShowsStoredLocks() {
        AppHelper.saveAppLocked(app, "com.example.notes", AppsFragment.STATUS_LOCKED);
        Constants.serverBlockedPackages.put("com.example.notes", true);
        Constants.bothLockedPackages.put("com.example.notes", true);
        ListView list = show(new AppsFragment());
        int notes = row(list, "Notes");
        assertTrue(list.isItemChecked(notes));

        choose(list, notes);
        assertFalse(AppHelper.testAppLocked(app, "com.example.notes"));
        // The local unlock clears the stored lock, but the server block keeps the package in
        // bothLockedPackages.
        assertTrue(Constants.bothLockedPackages.containsKey("com.example.notes"));
    }

    @Test
    public void statisticsListEachKnownAppWithItsBlockedCountMostBlockedFirst() {
        // Every row is stored under the name "Gone" with a different count. A package that isn't
        // installed ("com.example.gone") keeps that stored name.
        for (String[] entry : new String[][]{{"com.example.notes", "1"}, {"com.example.game", "3"}, {"com.example.gone", "2"}}) {
            App known = new App();
            known.app = entry[0];
            known.name = "Gone";
            known.status = AppsFragment.STATUS_LOCKED;
            known.blocked_count = Integer.parseInt(entry[1]);
            DatabaseHelper.getInstance(app).addOrUpdateApp(known);
        }
        ListView list = show(new StatisticsFragment());
        assertEquals(3, list.getCount());
        // Installed packages show their installed label, not the stored name. Rows sort by count,
        // highest first: 3, 2, 1.
        assertEquals(app.getString(R.string.statistics_blocked_count, "Game", 3), list.getItemAtPosition(0));
        assertEquals(app.getString(R.string.statistics_blocked_count, "Gone", 2), list.getItemAtPosition(1));
        assertEquals(app.getString(R.string.statistics_blocked_count, "Notes", 1), list.getItemAtPosition(2));
    }
}
