/*
 * Runs the app's main screen and its lock and setup flow. On create it requests runtime
 * permissions, builds the navigation drawer with an initial apps fragment, and starts and binds
 * LockOverlayService. On each resume, onResumeChecks either sends the user to login or re-runs the
 * permission and admin checks, shows the lock overlay, schedules sync and starts the VPN when
 * needed. startupResumeChecks writes its results into shared Constants flags, and READY_TO_BLOCK
 * then decides whether the setup dialog or the queued dialog sequence appears. Receivers
 * registered on resume are unregistered on pause, and drawer selections take effect only once the
 * drawer closes.
 */
package net.zalnorio.mobilocker;

import android.Manifest;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.api.GoogleApiClient;
import com.alreria.app.service.AlreRiaVpnService;

import java.util.ArrayList;
import java.util.List;

import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.LaunchIntentUtil;
import net.zalnorio.mobilocker.helper.PerformChecks;
import net.zalnorio.mobilocker.helper.WorkerHelper;
import net.zalnorio.mobilocker.helper.app.AppCheckerService;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.CheckOtherVpnIsRunningWorker;
import net.zalnorio.mobilocker.helper.device.Device;
import net.zalnorio.mobilocker.helper.knox.SAUtils;
import net.zalnorio.mobilocker.helper.location.LocationUtil;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.helper.sync.RemoteSyncJob;
import net.zalnorio.mobilocker.helper.update.SyncUpdater;
import net.zalnorio.mobilocker.receivers.BootCompleteReceiver;
import net.zalnorio.mobilocker.receivers.PackageInstalledReceiver;
import net.zalnorio.mobilocker.receivers.UserPresentReceiver;
import net.zalnorio.mobilocker.service.AppLockService;
import net.zalnorio.mobilocker.service.LockOverlayService;
import net.zalnorio.mobilocker.ui.authorization.login.EulaView;
import net.zalnorio.mobilocker.ui.main.adapter.navigation.NavigationElement;
import net.zalnorio.mobilocker.ui.main.dialog.Dialogs;
import net.zalnorio.mobilocker.ui.main.dialog.EnterPhoneDialogFragment;
import net.zalnorio.mobilocker.ui.main.dialog.RequestUnblockDialogFragment;
import net.zalnorio.mobilocker.ui.main.dialog.SetupDialogFragment;
import net.zalnorio.mobilocker.ui.main.dialog.UninstallDialogFragment;
import net.zalnorio.mobilocker.ui.main.dialog.helper.DialogSequencer;
import net.zalnorio.mobilocker.ui.main.fragment.AppsFragment;
import net.zalnorio.mobilocker.ui.main.fragment.FilterControlFragment;
import net.zalnorio.mobilocker.ui.main.fragment.NavigationFragment;
import net.zalnorio.mobilocker.ui.main.fragment.NfcProvisioningFragment;
import net.zalnorio.mobilocker.ui.main.fragment.SettingsFragment;
import net.zalnorio.mobilocker.ui.main.fragment.StatisticsFragment;
import net.zalnorio.mobilocker.ui.main.notification.AccessibilityNotification;

public class MainActivity extends AppCompatActivity implements NavigationFragment.NavigationListener, ServiceConnection {
    /**
     * Intent extra read by showLockerIfNotUnlocked; when true on the current intent, the lock
     * overlay is skipped for that resume.
     */
    public static final String EXTRA_UNLOCKED = "net.zalnorio.mobilocker.locker.unlocked";

    private static final String TAG = "MainActivity";

    /**
     * Static handle to the last activity that ran onCreate or onResume; it stays null until the
     * first onCreate.
     */
    public static MainActivity instance;

    private NavigationFragment navigationFragment;

    private CharSequence title;
    private boolean navPending;
    /**
     * Element type waiting to be shown after the drawer closes, or -1 when none has been chosen
     * yet; it only counts while navPending is true.
     */
    int navPendingType = -1;
    /**
     * Set false in onResumeChecks and true in onPause, so other code can tell whether this screen
     * is in the foreground.
     */
    public boolean paused;

    /**
     * Bound instance of the overlay service, non-null only between onServiceConnected and
     * onServiceDisconnected; while it is null, methods fall back to the static
     * LockOverlayService.show/hide helpers.
     */
    private LockOverlayService lockOverlayService;

    /**
     * Handed to the overlay service so that a successful unlock removes the covering overlayView
     * from this screen.
     */
    private Runnable onAppUnlockedRunnable = new Runnable() {
        @Override
        public void run() {
            overlayView.setVisibility(View.GONE);
        }
    };

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder comes from LockOverlayService, so it is cast to its local binder type to
        // reach the running service object directly.
        lockOverlayService = ((LockOverlayService.OverlayServiceBinder) service).getService();
        // Lets the service hide this activity's overlay when the user unlocks; onResume sets it
        // again for each resume while blocking is active.
        lockOverlayService.onUnlockedRunnable = onAppUnlockedRunnable;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the reference makes later calls use the static LockOverlayService helpers
        // instead of a dead service.
        lockOverlayService = null;
    }

    @BindView(R.id.main_overlay)
    View overlayView;

    private SharedPreferences adminLicensePrefs;

    private GoogleApiClient client;

    private DialogSequencer sequencer;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // Called when a response for a callback method is received
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // For each of the permission request codes named in the log messages below, the activity
        // is relaunched in a cleared task, so onCreate and onResume re-run every setup check
        // against the newly granted state.
        if (requestCode == 1236) {

            Logger.log(TAG, "Returning from requesting Accessibility");
            Intent i = new Intent(this, MainActivity.class);
            // CLEAR_TASK together with NEW_TASK drops the current stack, so only one fresh
            // MainActivity remains after the relaunch.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // start your next activity
            startActivity(i);
        } else if (requestCode == 1234) {

            Logger.log(TAG, "Returning from requesting Overlay Permissions");
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // start your next activity
            startActivity(i);
        } else if (requestCode == 1235) {

            Logger.log(TAG, "Returning from requesting Usage Stats Permissions");
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // start your next activity
            startActivity(i);
        } else if (requestCode == 47) {

            Logger.log(TAG, "Returning from requesting Device Admin Access");
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // start your next activity
            startActivity(i);
        } else if (requestCode == 45) {
            // Code 45 is the same code checkPhoneStatePermissions uses for its batch request, and
            // it is handled with the same fresh relaunch.
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // start your next activity
            startActivity(i);
        } else if (resultCode == RESULT_OK && requestCode == FilterControlFragment.VPN_REQ_CODE) {
            // VPN permission granted
            AlreRiaVpnService.restart(this);
        } else {
            // Any other code, including a VPN consent that was refused, is only logged.
            Logger.log(TAG, "onActivityResult: Request Code: " + requestCode + " resultCode: " + resultCode + " data: " + intent);
        }
    }

    /**
     * Returns the static instance field, which can still point at an activity that has already
     * been paused or destroyed.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Element type of the fragment now in the container; navigateToFragment compares against it to
     * skip reloading the same screen.
     */
    int currentFragmentType;
    private Fragment currentFragment;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so that helpers called during startup can already reach this
        // activity through getInstance.
        instance = this;

        // Permission prompts are requested first; their results arrive asynchronously through
        // onRequestPermissionsResult while setup continues.
        checkPhoneStatePermissions();

        LockerApplication.init(this);

        new EulaView(this).show();

        setContentView(R.layout.activity_main);
        // ButterKnife fills overlayView and toolbar here, so neither field may be used before this
        // call.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);

        // The receiver and filter are only built here; onResumeChecks registers them once the
        // usage stats and overlay checks pass.
        receiver = new ServiceStateReceiver();
        filter = new IntentFilter();
        filter.addCategory("net.zalnorio.mobilocker.locker.intent.category.service_start_stop_event");
        filter.addAction("net.zalnorio.mobilocker.locker.intent.action.service_started");
        filter.addAction("net.zalnorio.mobilocker.locker.intent.action.service_stopped");

        // Handles a START_UNINSTALL launch action right away by opening the uninstall dialog.
        handleIntent();

        // The notification is shown with true or false depending on whether accessibility access
        // is already granted.
        if (PerformChecks.checkAccessibilitySettings(this)) {
            AccessibilityNotification.showNotification(this, true);
        } else {
            AccessibilityNotification.showNotification(this, false);
        }

        // Created in onCreate because showDialogs, toggleService and onPause all use it later and
        // would fail if it were null.
        sequencer = new DialogSequencer();

        this.navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Set up the drawer.
        navigationFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        title = getTitle();

        // The apps fragment is the starting screen, and currentFragmentType is set to match it so
        // that selecting Apps again does nothing.
        currentFragment = new AppsFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        currentFragmentType = NavigationElement.TYPE_APPS;

        if (Constants.ALWAYS_OPEN_MENU) {
            this.navigationFragment.open();
        }

        getSupportActionBar();

        // Asks for the draw-over-apps permission when it is missing; the overlay lock cannot be
        // shown without it.
        if (!LaunchIntentUtil.isSystemAlertPermissionGranted(this)) {
            LaunchIntentUtil.requestSystemAlertPermission(this, null, 0xD9);
        }

        // The service is started as well as bound, so it keeps running after unbindService in
        // onDestroy; binding delivers the instance to onServiceConnected.
        try {
            Intent lockServiceIntent = new Intent(this, LockOverlayService.class);
            startService(lockServiceIntent);
            bindService(lockServiceIntent, MainActivity.this, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the location request code acts on its result, and then only when both the first
        // result and the fine location permission itself are granted.
        if (requestCode != 37) {
            if (requestCode != LocationUtil.REQUEST_LOCATION) {
                return;
            }
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocationUtil.checkLocation(this);
                }
            } else {
                super.onResume();
            }
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            super.onResume();
        } else {
            super.onResume();
        }
    }

    /**
     * Collects every listed permission that is not yet granted and asks for all of them in one
     * prompt with request code 45. When all are already granted the list is empty and no prompt
     * appears.
     */
    public void checkPhoneStatePermissions() {
        int hasPermissionSendSMS = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS);
        int hasPermissionLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int hasPermissionPhoneReadState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int hasPermissionSystemOverlay = ContextCompat.checkSelfPermission(this, Manifest.permission.SYSTEM_ALERT_WINDOW);
        int hasPermissionAccessibility = ContextCompat.checkSelfPermission(this, Manifest.permission.BIND_ACCESSIBILITY_SERVICE);
        int hasPermissionWriteExternal = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int hasPermissionReadExternal = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int hasPermissionBindDeviceAdmin = ContextCompat.checkSelfPermission(this, Manifest.permission.BIND_DEVICE_ADMIN);
        int hasPermissionsNFC = ContextCompat.checkSelfPermission(this, Manifest.permission.NFC);

        List<String> permissions = new ArrayList<String>();
        if (hasPermissionLocation != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (hasPermissionSendSMS != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.SEND_SMS);
        }
        if (hasPermissionPhoneReadState != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (hasPermissionSystemOverlay != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.SYSTEM_ALERT_WINDOW);
        }
        if (hasPermissionAccessibility != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.BIND_ACCESSIBILITY_SERVICE);
        }
        if (hasPermissionWriteExternal != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (hasPermissionReadExternal != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (hasPermissionBindDeviceAdmin != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.BIND_DEVICE_ADMIN);
        }
        if (hasPermissionsNFC != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.NFC);
        }
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 45);
        }

    }

    /**
     * Shows a new UninstallDialogFragment under the tag "Uninstall"; it is called from
     * handleIntent when the launch action is START_UNINSTALL.
     */
    public void triggerUninstall() {
        FragmentManager fm = getSupportFragmentManager();
        UninstallDialogFragment fragment = new UninstallDialogFragment();
        if (fragment.isVisible()) {
            fragment.dismiss();
        }

        fragment.show(fm, "Uninstall");
    }

    /**
     * Re-evaluates the device state on every resume and stores each result in a Constants flag. It
     * then either shows the setup requirements dialog or the normal dialog sequence.
     */
    public void startupResumeChecks() {

        // All queued and finished work is dropped before the sync is scheduled again, so repeated
        // resumes do not pile up duplicate jobs.
        WorkManager.getInstance(this).cancelAllWork();
        WorkManager.getInstance(this).pruneWork();
        BootCompleteReceiver.scheduleSync(this);

        if (Constants.CHANGE_PASSWORD) {
            Logger.log(TAG, "Password MUST be changed.");
            Dialogs.getChangePasswordDialog(MainActivity.this).show();
        }

        // First run only: a sync that needs network is queued, and the timestamp is set right
        // away, so later resumes in this process skip this branch even before the sync has
        // finished.
        if(Constants.LAST_SYNC_TIMESTAMP.equals("NEVER")){
            // KEEP leaves an already queued sync with the same unique name in place rather than
            // replacing it.
            WorkManager.getInstance(this).enqueueUniqueWork(RemoteSyncJob.class.getName(), ExistingWorkPolicy.KEEP,
                    WorkerHelper.getWorkRequestWithNetwork(RemoteSyncJob.class));
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.app_name) + " is synchronizing settings with the management server.", Toast.LENGTH_LONG).show();
            Constants.LAST_SYNC_TIMESTAMP = String.valueOf(System.currentTimeMillis());
        }

        Logger.log(TAG, "API Version: " + Build.VERSION.SDK_INT);

        // These calls refresh TEST_USAGE_STATS, TEST_OVERLAY_PERMISSIONS and
        // TEST_ACCESSIBILITY_SETTINGS, which the fault chain below reads.
        MainActivity.testUsageStats(this);
        testOverlayPermissions(this);
        testAccessibilitySettings(this);

        PerformChecks.isCurrentPasswordEmpty(this);

        // Pass blocked to external apps like CloudLauncher
        passBlockedToLauncher();

        // Device admin status controls the vendor MDM branch below; without admin rights,
        // READY_TO_BLOCK is forced false.
        boolean active = PerformChecks.isActiveAdmin();
        if (active) {

            Logger.log(TAG, "DEVICE ADMIN - TRUE");
            Constants.TEST_DEVICE_ADMIN = true;

            Context context = getApplicationContext();

            // MDM: Camera Status
            String strCameraStatus = new PrefUtils(context).getString(R.string.pref_camera_status);
            if (strCameraStatus != null) {
                int CAMERA_STATE = Integer.parseInt(strCameraStatus);
                Logger.log(TAG, "MDM: Camera Status: " + strCameraStatus);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // MDM: Camera Disabled
                    if (CAMERA_STATE == 0) {
                        Logger.log(TAG, "MDM: Camera Disabled");
                    } else {
                        Logger.log(TAG, "Camera Enabled");
                    }
                }
            }

            Constants.PACKAGE_NAME = this.getResources()
                    .getString(R.string.application_id);

            // When SAUtils reports MDM API level 6 support, activation is attempted through
            // knoxEnableRunnable, which retries every second while the device is offline.
            if (SAUtils.isMDMAPISupported(6)) {

                Logger.log(TAG, "KNOX IS SUPPORTED.  Attempting Use.");
                // adminLicensePrefs must be set before knoxEnableRunnable runs, because the
                // runnable reads the "elm" flag from it.
                adminLicensePrefs = getSharedPreferences("net.zalnorio.mobilocker.locker.prefs.default", 0);

                knoxEnableRunnable.run();


                // If the "elm" flag is still false and there is no connection, a toast asks the
                // user to go online.
                if (!adminLicensePrefs.getBoolean("elm",
                        false)) {

                    if (!LockerApplication.getInstance().isConnectedToInternet()) {
                        Toast.makeText(this, R.string.enable_the_internet, Toast.LENGTH_LONG)
                                .show();

                    }
                }

            } else {
                Logger.log(TAG, "KNOX IS NOT SUPPORTED.");

                Constants.KNOX_AVAILABLE = false;
                Constants.TEST_KNOX = false;
            }

        } else {
            Logger.log(TAG, "DEVICE ADMIN - FALSE");
            Constants.TEST_DEVICE_ADMIN = false;
            Constants.READY_TO_BLOCK = false;
        }

        // Only on N and later does this ask DevicePolicyManager whether this package is the device
        // owner, and TEST_DEVICE_OWNER is updated only then.
        if (!Device.isBeforeN()) {
            DevicePolicyManager myDevicePolicyClient = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                //Check if device owner enabled or not
                String myPackageName = getPackageName();
                Constants.TEST_DEVICE_OWNER = myDevicePolicyClient.isDeviceOwnerApp(myPackageName);
            }
        }

        Logger.log(TAG, "Device Owner: " + Constants.TEST_DEVICE_OWNER);



        FragmentManager fm = getSupportFragmentManager();
        SetupDialogFragment fragment = new SetupDialogFragment();
        if (fragment.isVisible()) {
            fragment.dismiss();
        }


        // The checks run in a fixed order and stop at the first failure, so only that failure is
        // logged. For example, with overlay permission granted and accessibility missing on API
        // 15+, only "Accessibilty Failed." is logged, even if device admin is also missing.
        boolean fault = false;
        if (!Constants.TEST_OVERLAY_PERMISSIONS) {
            fault = true;
            Logger.log(TAG, "Overlay Permissions failed.");
        } else if (!Constants.TEST_ACCESSIBILITY_SETTINGS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            fault = true;
            Logger.log(TAG, "Accessibilty Failed.");
        } else if (!Constants.TEST_USAGE_STATS && !Constants.IS_KINDLE) {
            fault = true;
            Logger.log(TAG, "Usage Stats Failed.");
        } else if (!Constants.TEST_DEVICE_ADMIN) {
            fault = true;
            Logger.log(TAG, "Device Admin Failed.");
        } else {
            // Even when every check passes, blocking is turned on only if a password is set.
            if (!Constants.CURRENT_PASSWORD_EMPTY) {
                Constants.READY_TO_BLOCK = true;
            }
        }

        // Any failed check turns blocking off and opens the setup requirements dialog; otherwise
        // the regular dialogs run in sequence.
        if (fault) {
            Constants.READY_TO_BLOCK = false;
            Logger.log(TAG, "Showing Setup Fragment");
            fragment.show(fm, "Setup Requirements");
        } else {
            if (fragment.isVisible()) {
                fragment.dismiss();
            }
            showDialogs();
        }
    }

    /**
     * Sends the package names of server apps with status 2 to an external launcher as broadcasts.
     * Each broadcast holds at most 101 names; for example, 250 blocked apps go out as batches of
     * 101, 101 and 48.
     */
    public void passBlockedToLauncher() {
        List<ServerApp> apps;
        ArrayList<String> appList = new ArrayList<>();

        // status 2 = blocked apps
        apps = DatabaseHelper.getInstance(this).getServerAppsByStatus(2);

        if (apps != null) {
            int appsCount = apps.size();

            if (appsCount > 100) {
                Logger.log(TAG, "AppsCount is more than 100: " + appsCount);
            }

            for (ServerApp app : apps) {
                appList.add(app.app);
                // The batch is sent once it grows past 100 entries, which is at 101 names.
                if (appList.size() > 100) {
                    passBlockedAppsToLauncher(appList);
                    appList.clear();
                }
            }
            // Whatever is left after the loop, between 1 and 100 names, goes out in one final
            // broadcast.
            if (appList.size() > 0) {
                passBlockedAppsToLauncher(appList);
                appList.clear();
            }

        }
    }

    /**
     * Broadcasts the list under a fixed action with the extra "blockedAppsList", then clears it so
     * the caller can reuse the same list for the next batch.
     */
    private void passBlockedAppsToLauncher(ArrayList<String> appList) {
        Logger.log(TAG, "Passing list of blocked apps to CloudLauncher");
        Intent intent = new Intent();
        intent.setAction("org.cloudveil.launcher3.BlockedAppsReceiver");
        intent.putStringArrayListExtra("blockedAppsList", appList);
        sendBroadcast(intent);
        appList.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.instance = this;

        // While blocking is active, the overlay covers the screen until the overlay service runs
        // onAppUnlockedRunnable after a successful unlock.
        if (Constants.READY_TO_BLOCK) {
            overlayView.setVisibility(View.VISIBLE);
            if (lockOverlayService != null) {
                lockOverlayService.onUnlockedRunnable = onAppUnlockedRunnable;
            }
        }

        if (Constants.ALWAYS_OPEN_MENU) {
            // The drawer fragment is looked up again here before opening rather than relying on
            // the field set in onCreate.
            this.navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            this.navigationFragment.open();
        }

        onResumeChecks();

        Logger.log(TAG, "Locker version is ");
        printDnsServers();
    }

    /**
     * Without a uuid the user is sent to LoginActivity in a cleared task. Otherwise it registers
     * the receivers, shows the lock, runs startupResumeChecks, and starts the VPN if it should be
     * running.
     */
    private void onResumeChecks() {
        paused = false;

        if (TextUtils.isEmpty(Constants.uuid)) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            IntentFilter intentFilter = new IntentFilter(RemoteSyncJob.ACTION_RESTART_VPN);
            // Registered on every resume and unregistered in onPause, so VPN restart requests are
            // only handled while this screen is in front.
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);

            Logger.log(TAG, "onResume");

            // The lock overlay, service state receiver and app checker need both usage stats
            // access and overlay permission; without them, only the later checks run.
            if (MainActivity.testUsageStats(this) && testOverlayPermissions(this)) {
                showLockerIfNotUnlocked(true);

                // onPause unregisters this receiver behind the same permission test and catches
                // IllegalArgumentException in case it was never registered.
                registerReceiver(receiver, filter);
                updateLayout();
                // The app checker runs only on API 22 and later, or on devices flagged IS_KINDLE,
                // and is started only if it is not already running.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 || Constants.IS_KINDLE) {
                    AppCheckerService appCheckerService = AppCheckerService.getInstance(this);

                    if (!appCheckerService.isStarted()) {
                        appCheckerService.start();
                    }
                }
            }

            startupResumeChecks();

            // An intent carrying the VPN restart action opens the filter control screen.
            if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(RemoteSyncJob.ACTION_RESTART_VPN)) {
                // filter control screen
                navigateToFragment(NavigationElement.TYPE_FILTER_CONTROL);
            }

            checkVpn(this);
        }
    }

    /**
     * Sets up the periodic check for another running VPN, and starts this app's VPN when Constants
     * reports it should be running but is not.
     */
    private static void checkVpn(Context context) {
        CheckOtherVpnIsRunningWorker.setupPeriodically();
        if (Constants.isOurVpnNotRunningButShould()) {
            AlreRiaVpnService.start(context);
        }
    }

    /**
     * Logs the interface name and DNS servers of each network, for diagnostics only. It needs API
     * 21 for getAllNetworks and LinkProperties and skips networks that lack either NetworkInfo or
     * LinkProperties.
     */
    private void printDnsServers() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager == null) {
            return;
        }

        Network[] networks = manager.getAllNetworks();
        for (Network network : networks) {
            NetworkInfo networkInfo = manager.getNetworkInfo(network);
            if (networkInfo == null) continue;

            LinkProperties linkProperties = manager.getLinkProperties(network);
            if (linkProperties == null) continue;

            Logger.log(TAG, "iface = " + linkProperties.getInterfaceName());
            Logger.log(TAG, "dns = "+linkProperties.getDnsServers());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;

        // The overlay is hidden while the activity is in the background, except during the
        // uninstall flow.
        maybeHideOverlayView();

        if (MainActivity.testUsageStats(this) && testOverlayPermissions(this)) {
            try {
                // This can throw IllegalArgumentException when the permissions changed since
                // resume and the receiver was never registered, so the exception is caught and
                // logged.
                unregisterReceiver(receiver);

            } catch (IllegalArgumentException e) {
                Logger.log(TAG, e.getMessage());
                e.printStackTrace();
            }
            sequencer.stop();
        }
        // Stops pending retries so the runnable does not keep reposting itself while the screen is
        // paused.
        handler.removeCallbacks(knoxEnableRunnable);
        try {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            Logger.log(TAG, e.toString());
        }
    }

    /**
     * Leaves the overlay alone when the current intent action is START_UNINSTALL. Otherwise it
     * hides the overlay through the bound service when that service has a parent view, and through
     * the static helper when it does not.
     */
    private void maybeHideOverlayView() {
        String action = null;
        if (getIntent() != null) {
            action = getIntent().getAction();
        }
        if (action == null || !action.equals("START_UNINSTALL")) {
            if (lockOverlayService != null && lockOverlayService.lastParent != null) {
                lockOverlayService.hideView();
            } else {
                LockOverlayService.hide(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Logger.log(TAG, "onDestroy");
        super.onDestroy();

        // The overlay is hidden only while the bound service is still connected, and the binding
        // is released afterwards.
        if (lockOverlayService != null) {
            maybeHideOverlayView();
        }
        unbindService(this);

        unregisterReceiver(PackageInstalledReceiver.instance);
        unregisterReceiver(UserPresentReceiver.instance);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back sends the whole task to the background instead of finishing, so this activity and
        // its lock state stay alive.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.log(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // The new intent replaces the old one so that handleIntent, showLockerIfNotUnlocked and
        // maybeHideOverlayView read the latest action and extras.
        setIntent(intent);
        handleIntent();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.apps, menu);
        return true;
    }

    /**
     * Queues the recovery code, battery warning and empty password dialogs on the sequencer and
     * then starts it. The phone number dialog is shown directly, and only when no number is
     * stored.
     */
    private void showDialogs() {
        if (getResources().getBoolean(R.bool.enable_send_recovery_code)) {
            sequencer.addDialog(Dialogs.getRecoveryCodeDialog(this));
        } else {
            // When sending the recovery code is turned off, the dialog is still created but never
            // queued or shown.
            Dialogs.getRecoveryCodeDialog(this);
        }
        AlertDialog dialog = Dialogs.getBatteryWarningDialog(this);
        // The battery warning can be null, and it is queued only when a dialog was returned.
        if (dialog != null) {
            sequencer.addDialog(dialog);
        }
        Dialogs.addEmptyPasswordDialog(this, sequencer);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String numberPhone = pref.getString("DEVICE_PHONE_NUMBER", "");
        // An empty stored number opens the entry dialog; a stored number is copied into
        // Constants.DEVICE_PHONE_NUMBER instead.
        if (numberPhone.isEmpty()) {
            EnterPhoneDialogFragment fragment = EnterPhoneDialogFragment.newInstance();
            if (!fragment.isAdded()) {
                fragment.show(getSupportFragmentManager(), null);
            }
        } else {
            Constants.DEVICE_PHONE_NUMBER = pref.getString("DEVICE_PHONE_NUMBER", "");
        }
        sequencer.start();
    }

    /**
     * Shows the lock overlay unless the intent says the app was just unlocked or no password is
     * set. Afterwards the extra is set to !pass, so with pass true it becomes false and the next
     * resume locks again.
     */
    private void showLockerIfNotUnlocked(boolean pass) {
        Logger.log(TAG, "showLockerIfNotUnlocked: " + pass);
        boolean unlocked = getIntent()
                .getBooleanExtra(EXTRA_UNLOCKED, false);

        if (new PrefUtils(this).isCurrentPasswordEmpty()) {
            unlocked = true;
        }
        Logger.log(TAG, "showLockerIfNotUnlocked status of unlocked: " + unlocked);
        if (!unlocked) {
            // A bound service draws the lock right away into this window's content view; otherwise
            // the static helper asks the service to show it.
            if (lockOverlayService != null) {
                lockOverlayService.showViewCompareImmediate(
                        this,
                        (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content),
                        getPackageName());
            } else {
                LockOverlayService.showCompare(this, getPackageName());
            }
        }
        getIntent().putExtra(EXTRA_UNLOCKED, !pass);
    }

    /**
     * Updates the drawer's service toggle to match whether AppLockService is running;
     * ServiceStateReceiver calls it on start/stop broadcasts and onResumeChecks calls it on
     * resume.
     */
    private void updateLayout() {
        Logger.log(TAG, "UPDATE LAYOUT Setting service state: " + AppLockService.isRunning(this));

        navigationFragment.getAdapter().setServiceState(AppLockService.isRunning(this));
    }

    /**
     * Opens the uninstall dialog when the launch action is START_UNINSTALL; it is called from
     * onCreate and onNewIntent.
     */
    private void handleIntent() {
        String action = getIntent().getAction();
        Logger.log(TAG, "handleIntent Action: " + action);
        if (action != null && action.equals("START_UNINSTALL")) {
            triggerUninstall();
        }
    }

    //
    // Navigation handling
    //
    @Override
    public boolean onNavigationElementSelected(int elementType) {
        // exit item
        if (elementType == NavigationElement.TYPE_EXIT) {
            // Exit and lock service toggle return false and record no pending navigation.
            return false;
        }

        // service toggle item
        if (elementType == NavigationElement.TYPE_LOCK_SERVICE) {
            toggleService();
            return false;
        }

        // Navigation is deferred until onDrawerClosed, so the fragment swap happens only after the
        // drawer has closed.
        navPending = true;
        navPendingType = elementType;

        return true;
    }

    private BroadcastReceiver receiver;
    private IntentFilter filter;

    /**
     * Restarts or stops the running service depending on the toggle preference, and starts it only
     * when no empty password dialog had to be queued. Afterwards the drawer shows the service as
     * stopped until updateLayout runs again.
     */
    private void toggleService() {
        if (AppLockService.isRunning(this)) {
            Logger.log(TAG, "toggleService() Service is running already.  Restarting if necessary.");
            if (!new PrefUtils(this).getBoolean(R.string.pref_enable_toggle_lock_service, R.bool.pref_def_enable_toggle_lock_service)) {
                AppLockService.restart(this);
            } else {
                AppLockService.stop(this);
            }
        } else {
            // If an empty password dialog was added, the sequencer shows it instead of starting
            // the service.
            if (Dialogs.addEmptyPasswordDialog(this, sequencer)) {
                sequencer.start();
            } else {
                AppLockService.start(this);
            }
        }
        if (navigationFragment != null) {
            navigationFragment.getAdapter().setServiceState(false);
        }
    }

    @Override
    public void onDrawerOpened(View view) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onDrawerClosed(View view) {
        getSupportActionBar().setTitle(title);
        // Runs the navigation chosen in onNavigationElementSelected exactly once, then clears the
        // flag.
        if (navPending) {
            navigateToFragment(navPendingType);
            navPending = false;
        }
    }

    /**
     * Replaces the content fragment for the chosen element type and records that type. Choosing
     * the type already shown does nothing.
     */
    public void navigateToFragment(int elementType) {

        if (elementType == currentFragmentType) return;

        // change password item
        if (elementType == NavigationElement.TYPE_CHANGE_PASSWORD) {
            Dialogs.getChangePasswordDialog(this)
                    .show();
            return;
        }
        switch (elementType) {
            case NavigationElement.TYPE_FILTER_CONTROL:
                currentFragment = new FilterControlFragment();
                break;
            case NavigationElement.TYPE_REQUEST_UNBLOCK:
                currentFragment = new RequestUnblockDialogFragment();
                break;
            case NavigationElement.TYPE_SETTINGS:
                currentFragment = new SettingsFragment();
                break;
            case NavigationElement.TYPE_STATISTICS:
                currentFragment = new StatisticsFragment();
                break;
            case NavigationElement.TYPE_APPS:
                currentFragment = new AppsFragment();
                break;
            case NavigationElement.TYPE_NFC_PROVISIONING:
                currentFragment = new NfcProvisioningFragment();
                break;
            default:
                break;
        }

        // update the main content by replacing fragments
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, currentFragment)
                .commit();
        currentFragmentType = elementType;
    }

    // Instance state is intentionally not saved
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Queues a sync that needs network and observes its WorkInfo, with the SyncUpdater also set on
     * RemoteSyncJob. With KEEP, a sync already queued under the same name is kept and this new
     * request is dropped.
     */
    @Override
    public void onRemoteSyncButton() {
        Logger.log(TAG, "User manually selected REMOTE SYNC");
        SyncUpdater syncUpdater = new SyncUpdater(getApplicationContext());
        OneTimeWorkRequest workRequest = WorkerHelper.getWorkRequestWithNetwork(RemoteSyncJob.class);
        RemoteSyncJob.setSyncUpdateManager(syncUpdater);
        WorkManager.getInstance(this).enqueueUniqueWork(RemoteSyncJob.class.getName(), ExistingWorkPolicy.KEEP,
                workRequest);
        // The observation is tied to this activity's lifecycle, so updates stop after it is
        // destroyed.
        WorkManager.getInstance(this).getWorkInfoByIdLiveData(workRequest.getId()).observe(this, syncUpdater);
    }

    @Override
    public void onShareButton() {
        Dialogs.getShareEditDialog(this, false)
                .show();
    }

    @Override
    public void onRateButton() {
        toGooglePlay();
    }

    private void toGooglePlay() {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW);
        rateIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
        PackageManager pm = getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(rateIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() >= 1) {
            startActivity(rateIntent);
        }
    }

    /**
     * Stores the overlay permission result in TEST_OVERLAY_PERMISSIONS, which the fault chain in
     * startupResumeChecks reads, and also returns it.
     */
    public boolean testOverlayPermissions(Context context) {
        boolean overlayTest = PerformChecks.checkOverlayPermissions(context);
        Constants.TEST_OVERLAY_PERMISSIONS = overlayTest;
        return overlayTest;
    }

    /**
     * Below API 15 this returns true without checking and leaves the Constants flag and the
     * notification unchanged.
     */
    public boolean testAccessibilitySettings(Context context) {
        boolean accessibilityTest = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            accessibilityTest = PerformChecks.checkAccessibilitySettings(context);
            Constants.TEST_ACCESSIBILITY_SETTINGS = accessibilityTest;
            Logger.log(TAG, "Setting Constants.TEST_ACCESSIBILITY_SETTINGS to: " + accessibilityTest);

            AccessibilityNotification.showNotification(context, accessibilityTest);
        }
        return accessibilityTest;
    }

    /**
     * Static so it can run with any Context; it stores the result in TEST_USAGE_STATS as well as
     * returning it.
     */
    public static boolean testUsageStats(Context context) {
        boolean usageTest = PerformChecks.checkUsageStats(context);
        Constants.TEST_USAGE_STATS = usageTest;
        return usageTest;
    }

    /**
     * Registered with the service start/stop filter built in onCreate; each broadcast it receives
     * refreshes the drawer's service state.
     */
    private class ServiceStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MobiLocker", "Received broadcast (action=" + intent.getAction());
            updateLayout();
        }
    }

    /**
     * Created during field initialisation on the main thread, so posted runnables run on the UI
     * thread.
     */
    Handler handler = new Handler();

    // KNOX API: retries every second until the device is online or the license is active
    Runnable knoxEnableRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing pending copies first keeps at most one retry scheduled at a time.
            handler.removeCallbacks(knoxEnableRunnable);
            if (LockerApplication.getInstance()
                    .isConnectedToInternet()) {
                Constants.KNOX_AVAILABLE = true;
                SAUtils.startKNOX(MainActivity.this);
                SAUtils.applyKNOX(MainActivity.this);
            } else if (!adminLicensePrefs.getBoolean("elm", false)) {
                handler.postDelayed(knoxEnableRunnable, 1000);
            }

        }
    };

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equals(
                    RemoteSyncJob.ACTION_RESTART_VPN)) {
                // VpnService.prepare returns an Intent only while user consent is still needed;
                // null means consent was already given.
                Intent vpnPrepareIntent = VpnService.prepare(MainActivity.this);
                if (vpnPrepareIntent != null) {
                    startActivityForResult(
                            vpnPrepareIntent, FilterControlFragment.VPN_REQ_CODE);

                } else {
                    // With consent already given, onActivityResult is called directly with
                    // RESULT_OK so the same branch restarts the VPN service.
                    onActivityResult(FilterControlFragment.VPN_REQ_CODE, AppCompatActivity.RESULT_OK, null);

                }
            }
        }
    };
}
