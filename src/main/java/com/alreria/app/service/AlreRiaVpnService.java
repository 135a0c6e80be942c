/*
 * Runs a device-wide VPN whose tunnel descriptor is handed to the native Minerel core, after the
 * core has been given a default proxy, per-app proxies keyed by uid, and DNS settings. Callers
 * send start, stop, restart and doze intents through the static helpers at the end. onStartCommand
 * puts the service in the foreground and dispatches each action to start, stop, restart or
 * onDozeModeChanged. start builds the tunnel with setupBuilder and runs the core on the
 * descriptor. stop closes the descriptor and stops the core on a background thread that the next
 * start joins. A non-null parcelFileDescriptor is the running state, and dozeMode decides how many
 * CPUs the core is given.
 */
package com.alreria.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.alreria.app.ip.IpRangeToCidr;
import com.alreria.app.receiver.ConnectivityChangeReceiver;
import com.alreria.app.receiver.DeviceDozeModeChangeReceiver;

import minerel.AdBlockMatcher;
import minerel.Minerel;
import minerel.JavaUidCallback;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.api.model.response.app.VpnSettingsResponse;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.app.AppHelper;
import net.zalnorio.mobilocker.helper.app.AppLockExecutor;
import net.zalnorio.mobilocker.helper.app.Apps;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.CheckOtherVpnIsRunningWorker;
import net.zalnorio.mobilocker.helper.device.Device;
import net.zalnorio.mobilocker.helper.device.admin.CertUtils;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.service.AppLockService;
import net.purifeye.appatropas.R;

/**
 * Implements JavaUidCallback so the native core can ask findUid which app uid owns a TCP
 * connection; the callback is registered only where Device.isAndroidMoreThanQ holds.
 */
public class AlreRiaVpnService extends VpnService implements JavaUidCallback {
    private static final String TAG = "Tun2HttpVpnService";

    /**
     * Each static helper at the end sets one of these actions, and onStartCommand matches it with
     * equals, so both sides must use the same values.
     */
    private static final String ACTION_START = "start";
    private static final String ACTION_STOP = "stop";
    private static final String ACTION_RESTART = "restart";
    private static final String ACTION_RESTART_IF_RUNNING = "restart_if_running";
    private static final String ACTION_DOZE_MODE_CHANGED = "doze_mode_changed";

    /**
     * Proxy type codes passed to the native core by setDefaultProxy and addProxyServer.
     */
    private static final int PROXY_TYPE_SOCKS = 1;
    private static final int PROXY_TYPE_HTTP = 2;

    /**
     * Notification id given to startForeground.
     */
    private static final int FOREGROUND_ID = 6452;

    /**
     * Number of onRevoke restarts allowed within the reset window before onRevoke stops restarting
     * and turns to the locker check.
     */
    private static final int MAX_REVOKE_ATTEMPTS = 3;
    /**
     * Shared static matcher filled in the background by loadFromFile. start only begins a load
     * while this is null, so a missing or failed load is tried again on the next start.
     */
    public static AdBlockMatcher adBlockMatcher;
    /**
     * Tunnel descriptor from Builder.establish. Non-null means running; stop closes it and sets it
     * back to null.
     */
    private ParcelFileDescriptor parcelFileDescriptor = null;
    /**
     * Thread running the last Minerel.stop. start joins it before Minerel.run, so a new core never
     * starts while the old one is still shutting down.
     */
    private Thread nativeStopThread;
    /**
     * Bound to the looper of the thread that constructs the service, so resetRevokeAttempts runs
     * on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Restarts made by onRevoke, cleared by resetRevokeAttempts once 2000 ms pass without another
     * revoke restart.
     */
    private int revokeAttempts = 0;
    private static final long VPN_ATTEMPTS_TIMEOUT = 2000;
    /**
     * Loopback proxy used in place of any split entry whose server id is -2; setupProxyServers
     * also sets up the filtering certificate when this server is used.
     */
    private static final VpnSettingsResponse.AppServers.Server localServer = new VpnSettingsResponse.AppServers.Server();

    private ConnectivityChangeReceiver connectivityChangeReceiver;
    private DeviceDozeModeChangeReceiver deviceDozeModeChangeReceiver;

    static {
        localServer.id = -2;
        localServer.address = "127.0.0.1";
        localServer.port = 23500;
        // Type 0 makes setupProxyServers register this server as PROXY_TYPE_HTTP.
        localServer.type = 0;
    }

    /**
     * Posted with a 2000 ms delay after each revoke restart. Any pending copy is removed before it
     * is posted again, so the counter clears only after a quiet 2000 ms.
     */
    Runnable resetRevokeAttempts = new Runnable() {
        @Override
        public void run() {
            revokeAttempts = 0;
        }
    };
    private ConnectivityManager connectivityManager;

    /**
     * Binder returned to every bind; it routes the revoke transaction into onRevoke.
     */
    public class ServiceBinder extends Binder {
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // LAST_CALL_TRANSACTION is treated as the revoke notice and sent to onRevoke; every
            // other code falls through to Binder's default handling.
            if (code == IBinder.LAST_CALL_TRANSACTION) {
                onRevoke();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Lets a bound caller in the same process reach this service instance, for example to call
         * isRunning.
         */
        public AlreRiaVpnService getService() {
            return AlreRiaVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A fresh binder per bind; it holds no state of its own, so separate instances behave the
        // same.
        return new ServiceBinder();
    }

    public boolean isRunning() {
        return parcelFileDescriptor != null;
    }

    /**
     * Creates the certificate and key in the cache directory only if either file is missing. It
     * then asks CertUtils to install the certificate under the name that checkCustomCertInstalled
     * looks up, and passes whether the files were just generated. start hands the same two paths
     * to Minerel.run, so they must change together.
     */
    public void checkCustomCerts() {
        String mCachePath = getCacheDir().getAbsolutePath();
        String certificatePath = mCachePath + "/self_certificate.pem";
        String privateKeyPath = mCachePath + "/self_cert_key.key";
        File certificateFile = new File(certificatePath);
        File privateKeyFile = new File(privateKeyPath);

        boolean generated = false;
        if (!certificateFile.exists() || !privateKeyFile.exists()) {
            generated = true;
            Minerel.generateCerts(certificatePath, privateKeyPath);
        }
        CertUtils.installCertificate(this, null, certificateFile.getName(), "Locker Filtering Certificate", generated);
    }

    /**
     * Looks up the same display name that checkCustomCerts installs under, so the two strings must
     * match.
     */
    public static boolean checkCustomCertInstalled() {
        return CertUtils.checkCertificate("Locker Filtering Certificate");
    }

    /**
     * When parcelFileDescriptor is already set, tunnel setup is skipped and only the receivers are
     * registered.
     */
    private void start() {
        // Receivers are built once and reused across restarts, because stop only unregisters them.
        if (connectivityChangeReceiver == null)
            connectivityChangeReceiver = new ConnectivityChangeReceiver((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));

        // Created only on M and later; the registration at the end of start is guarded by the same
        // version check.
        if (deviceDozeModeChangeReceiver == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            deviceDozeModeChangeReceiver = new DeviceDozeModeChangeReceiver();

        // If the plain VPN flag is set, its tunnel and core are torn down first. stop(false) keeps
        // the foreground notification and the running preference.
        if (Constants.getPlainVpnRunning()) {
            stop(false);
            Minerel.stop();
        }

        Context context = LockerApplication.getInstance();
        Logger.log(TAG, "VPN Start");
        if (parcelFileDescriptor == null) {
            // setupBuilder must run before Minerel.run, because it pushes the default proxy, the
            // per-app proxies and the DNS server into the core.
            Builder builder = setupBuilder(context);
            // Registered before run, so the core can resolve connection owners from its first
            // connection onward.
            setNativeUidCallback();

            // establish returns null when the app is not prepared for VPN. In that case the
            // service leaves the foreground, and nothing is run or registered.
            parcelFileDescriptor = builder.establish();

            if (parcelFileDescriptor == null) {
                Log.e(TAG, "Can't start VPN service, descriptor is null");
                stopForeground(true);
                return;
            }

            // The load runs on its own thread, so the core may start before the matcher is ready.
            if (adBlockMatcher == null)
                loadFromFile();
            // These are the same paths checkCustomCerts writes.
            String mCachePath = getCacheDir().getAbsolutePath();
            String certificatePath = mCachePath + "/self_certificate.pem";
            String privateKeyPath = mCachePath + "/self_cert_key.key";

            // Read once per start, so a change in local filtering reaches the core only through a
            // restart.
            boolean onLocalFiltering = CheckOtherVpnIsRunningWorker.isOnLocalFiltering(this);
            // Waits for a stop begun by an earlier stop call; an interrupt ends the wait early and
            // the run goes ahead.
            if (nativeStopThread != null) {
                try {
                    nativeStopThread.join();
                } catch (InterruptedException ignored) {
                }
            }
            // Light doze runs the core on one CPU; otherwise it gets getMaxCoresAvailable. The
            // last argument is a log file path in the external cache directory.
            Minerel.run(parcelFileDescriptor.getFd(), dozeMode == DozeMode.light ? 1 : getMaxCoresAvailable(), onLocalFiltering, certificatePath, privateKeyPath, context.getExternalCacheDir().getAbsolutePath() + "/golog.log");

            // The running preference and the Constants flag are set only after a successful run.
            // stop(true) clears the preference, and every stop clears the flag.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            prefs.edit().putBoolean(getString(R.string.pref_key_socks_running), true).apply();
            Constants.setVpnRunning(true);
            Logger.log(TAG, "Setting VPN_RUNNING TO TRUE.");
        }

        // Registered on every start call, including when the tunnel already existed.
        registerReceiver(connectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            registerReceiver(deviceDozeModeChangeReceiver, deviceDozeModeChangeReceiver.getIntentFilter());
    }

    /**
     * Leaves one processor free but never returns less than 1: 8 processors give 7, 2 give 1, and
     * 1 gives 0, which is raised to 1.
     */
    private int getMaxCoresAvailable() {
        int maxCores = Runtime.getRuntime().availableProcessors() - 1;
        if (maxCores == 0)
            maxCores = 1;
        return maxCores;
    }

    /**
     * Loads rules.bin into the static adBlockMatcher on a new thread and builds it, so start is
     * not blocked by the load.
     */
    private void loadFromFile() {
        new Thread(() -> {
            // getExternalFilesDir returns null when shared storage is unavailable, so the internal
            // files directory is used instead.
            File filesDir = getExternalFilesDir(null);
            if (filesDir == null)
                filesDir = getFilesDir();

            String filePath = filesDir.getAbsolutePath() + "/rules.bin";
            // With no rules.bin nothing is assigned and adBlockMatcher stays null, so the next
            // start tries again.
            if (new File(filePath).exists()) {
                long start = System.currentTimeMillis();
                AdBlockMatcher matcher = Minerel.loadMatcherFromFile(filePath);
                // The field is assigned before build runs, and a null result is stored too, so a
                // failed load leaves the field null for a retry.
                adBlockMatcher = matcher;
                if (matcher != null) {
                    matcher.build();
                } else
                    Logger.log(TAG, "Failed load ablock matcher");
                // Elapsed time in seconds; for example, 1500 ms logs 1.5.
                Logger.log(TAG, "Adblock matcher loaded from dump " + ((float) (System.currentTimeMillis() - start) / 1000));
            }
        }).start();
    }

    /**
     * Registered only where Device.isAndroidMoreThanQ holds, the same check findUid makes before
     * calling getConnectionOwnerUid.
     */
    private void setNativeUidCallback() {
        if (Device.isAndroidMoreThanQ())
            Minerel.setUidCallback(this);
    }

    private static final String FOREGROUND_CHANNEL_ID = "Applocker channel 1";

    /**
     * On O and later a foreground service needs a channel; IMPORTANCE_NONE keeps the notification
     * out of the shade. Creating an existing channel again changes nothing, so this can run on
     * every start command. Below O nothing is posted here.
     */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_NAME = "Applocker channel";
            NotificationChannel notificationChannel = new NotificationChannel(FOREGROUND_CHANNEL_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_NONE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            Notification notification = new NotificationCompat.Builder(this, FOREGROUND_CHANNEL_ID)
                    .setContentTitle("")
                    .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                    .setContentText("Locker is runnning")
                    .build();
            startForeground(FOREGROUND_ID, notification);
        }
    }

    /**
     * Full stop: clears the running preference, leaves the foreground and ends the service.
     */
    private void stop() {
        stop(true);
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cached for findUid, which fetches it again if this is null.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Tears down the receivers, the tunnel and the native core. Only a full stop also clears the
     * running preference and drops the foreground notification.
     */
    private void stop(boolean fullStop) {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, and the
        // doze receiver is null below M; both cases are swallowed here.
        try {
            unregisterReceiver(connectivityChangeReceiver);
            unregisterReceiver(deviceDozeModeChangeReceiver);
        } catch (Exception ignored) {
        }

        try {
            // Only an open tunnel is closed and its core stopped. When already stopped, only the
            // flag below changes, plus the preference on a full stop.
            if (parcelFileDescriptor != null) {
                parcelFileDescriptor.close();
                parcelFileDescriptor = null;
                Logger.log(TAG, "AlreRia Is about to Stop");
                // The native stop runs on its own thread so that the caller, often the main
                // thread, is not blocked while the core shuts down. A later start waits for it.
                nativeStopThread = new Thread(Minerel::stop);
                nativeStopThread.start();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // fullStop is false for restart, onDestroy and the plain-VPN teardown in start, which keep
        // the notification and the running preference.
        if (fullStop) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefs.edit().putBoolean(getString(R.string.pref_key_socks_running), false).apply();
            stopForeground(true);
        }
        Constants.setVpnRunning(false);
        Logger.log(TAG, "Stop called. VPN_RUNNING: false");
    }

    /**
     * none is screen on and not idle, with full CPUs; light is screen on in device idle, with one
     * CPU; strong is screen off, with the core stopped.
     */
    private enum DozeMode {
        none, light, strong
    }

    /**
     * start reads this when choosing the CPU count, so it must be updated before restartIfRunning.
     */
    private DozeMode dozeMode = DozeMode.none;

    /**
     * Moves between the three doze states and acts only when the state changes. For example,
     * screen off moves to strong; a later screen-on while idle moves to light, sets 1 CPU and
     * restarts.
     */
    private void onDozeModeChanged() {
        if (!isRunning()) {
            Logger.log(TAG, "onDozeModeChanged VPN is disabled, skipping");
            return;
        }
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Screen state is checked first, so a non-interactive device goes to strong whatever its
        // idle state.
        if (powerManager.isInteractive()) {
            if (powerManager.isDeviceIdleMode()) {
                if (dozeMode != DozeMode.light) {
                    Minerel.setMaxCpus(1);
                    Logger.log(TAG, "onDozeModeChanged IDLE MODE setting max cpus to 1");
                    dozeMode = DozeMode.light;
                    // The restart rebuilds the tunnel and runs the core on one CPU, since start
                    // reads dozeMode.
                    restartIfRunning();
                } else {
                    Logger.log(TAG, "onDozeModeChanged IDLE MODE, not changed");
                }
            } else {
                if (dozeMode != DozeMode.none) {
                    int maxCores = getMaxCoresAvailable();
                    Minerel.setMaxCpus(maxCores);
                    Logger.log(TAG, "onDozeModeChanged NON IDLE MODE setting max cpus to " + maxCores);
                    dozeMode = DozeMode.none;
                    restartIfRunning();
                } else {
                    Logger.log(TAG, "onDozeModeChanged NON IDLE MODE, not changed");
                }
            }
        } else {
            // The core is stopped but the descriptor stays open, so isRunning stays true. The next
            // switch to light or none therefore restarts everything through restartIfRunning.
            if (dozeMode != DozeMode.strong) {
                Logger.log(TAG, "onDozeModeChanged SCREEN OFF MODE, pausing filtering core");
                Minerel.stop();
                dozeMode = DozeMode.strong;
            } else {
                Logger.log(TAG, "onDozeModeChanged SCREEN OFF MODE, not changed");
            }
        }
    }

    /**
     * Does nothing when no tunnel is open, so restart actions never start a stopped VPN.
     */
    private void restartIfRunning() {
        if (isRunning())
            restart();
    }

    /**
     * Keeps the notification and the running preference, then builds a fresh tunnel from current
     * settings; start joins the stop thread before running the core again.
     */
    private void restart() {
        stop(false);
        start();
    }

    /**
     * The system calls this when VPN permission is taken away. stop() closes the tunnel and stops
     * the native core. Up to MAX_REVOKE_ATTEMPTS restarts are tried, but only while prepare()
     * returns null, which means permission is still granted.
     * Each restart re-arms a 2000 ms timer that sets the counter back to 0. So the limit only
     * trips when revokes come in quick succession, e.g. three within two seconds of one another.
     */
    @Override
    public void onRevoke() {
        super.onRevoke();
        Logger.log(TAG, "VPN Revoke");
        stop();
        CheckOtherVpnIsRunningWorker.run(this);
        // Past the limit no restart is tried. The locker is shown for the last package only when
        // AppHelper.testVpnAppLocked returns true.
        if (revokeAttempts >= MAX_REVOKE_ATTEMPTS) {
            if (!AppHelper.testVpnAppLocked(this, AppLockExecutor.getInstance(this).getLastPackageName()))
                return;
            AppLockService.showLocker(AppLockExecutor.getInstance(this).getLastPackageName(), this);
        } else {
            // When permission is gone, prepare returns an intent and nothing more happens here.
            Intent intent = prepare(this);
            if (intent == null) {
                revokeAttempts++;
                start();
                // Removing first keeps only one pending reset.
                handler.removeCallbacks(resetRevokeAttempts);
                handler.postDelayed(resetRevokeAttempts, VPN_ATTEMPTS_TIMEOUT);
            }
        }
    }


    /**
     * Builds the tunnel configuration from preferences: it configures the core's proxies, adds
     * addresses and routes, chooses which apps are allowed or disallowed, and sets the optional
     * DNS server.
     */
    private Builder setupBuilder(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "net.zalnorio.mobilocker.locker.prefs.default", Context.MODE_PRIVATE);
        Builder builder = new Builder();
        builder.setSession(getString(R.string.app_name) + " VPN");
        // The sets from getStringSet must not be modified, and setupProxyServers adds to these
        // sets, so copies are made here.
        Set<String> disallowedapps = new HashSet<>(prefs.getStringSet(getString(R.string.pref_key_socks_disallowed_apps), new HashSet<>()));
        Set<String> allowedapps = new HashSet<>(prefs.getStringSet(getString(R.string.pref_key_socks_allowed_apps), new HashSet<>()));

        String splitData = prefs.getString(getString(R.string.pref_key_vpn_split_apps), "");
        // An empty preference gives an empty SplitList.
        VpnSettingsResponse.SplitList list = !splitData.isEmpty() ? new Gson().fromJson(splitData, VpnSettingsResponse.SplitList.class) : new VpnSettingsResponse.SplitList();

        // Runs before the app lists are applied below, because it can add packages to both sets.
        setupProxyServers(list, disallowedapps, allowedapps);

        // Together with the ::/0 route below, this sends all IPv6 traffic into the tunnel.
        builder.addAddress("fc00::1", 7);
        // A single /32 IPv4 address for the tunnel side.
        builder.addAddress("10.253.253.253", 32);

        builder.addRoute("0:0:0:0:0:0:0:0", 0);

        for (Pair<String, Integer> r : IpRangeToCidr.range2CidrList("0.0.0.0", IpRangeToCidr.getFirstInCidr("10.0.0.0/8")))
            builder.addRoute(r.first, r.second);

        for (Pair<String, Integer> r : IpRangeToCidr.range2CidrList(IpRangeToCidr.getLastInCidr("10.0.0.0/8"), IpRangeToCidr.getFirstInCidr("100.64.0.0/10")))
            builder.addRoute(r.first, r.second);

        for (Pair<String, Integer> r : IpRangeToCidr.range2CidrList(IpRangeToCidr.getLastInCidr("100.64.0.0/10"), IpRangeToCidr.getFirstInCidr("172.16.0.0/12")))
            builder.addRoute(r.first, r.second);

        for (Pair<String, Integer> r : IpRangeToCidr.range2CidrList(IpRangeToCidr.getLastInCidr("172.16.0.0/12"), IpRangeToCidr.getFirstInCidr("192.168.0.0/16")))
            builder.addRoute(r.first, r.second);

        // Only this last span wraps each route on its own, so a rejected route is logged and the
        // rest are still added.
        for (Pair<String, Integer> r : IpRangeToCidr.range2CidrList(IpRangeToCidr.getLastInCidr("192.168.0.0/16"), "255.255.255.255"))
            try {
                builder.addRoute(r.first, r.second);
            } catch (Exception e) {
                e.printStackTrace();
            }

        // MTU of 10240 bytes on the tunnel interface.
        builder.setMtu(10240);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Logger.log(TAG, "Allowed Apps: " + allowedapps);
            Logger.log(TAG, "Disallowed Apps: " + disallowedapps);
            // Builder does not accept allowed and disallowed applications in one configuration. A
            // non-empty allowed set therefore wins, and the disallowed set is ignored, including
            // this app's own exclusion.
            if (!allowedapps.isEmpty())
                for (String packageName : allowedapps) {
                    try {
                        // A package that is not installed throws NameNotFoundException and is
                        // skipped.
                        builder.addAllowedApplication(packageName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            else {
                if (!disallowedapps.isEmpty())
                    for (String packageName : disallowedapps) {
                        try {
                            builder.addDisallowedApplication(packageName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                try {
                    Logger.log(TAG, "VPN Disallowed App - OURSELVES " + getApplicationContext().getPackageName());
                    // In disallowed mode this app's own traffic always bypasses the tunnel.
                    builder.addDisallowedApplication(getApplicationContext().getPackageName());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        // With no custom host, no DNS server is added here. The port defaults to 53 and is passed
        // only to the core, since addDnsServer takes an address alone.
        String dns = prefs.getString(getString(R.string.pref_local_dns_host), null);
        int port = prefs.getInt(getString(R.string.pref_local_dns_port), 53);
        if (!TextUtils.isEmpty(dns)) {
            builder.addDnsServer(dns);
            Minerel.setDnsServer(dns, port);
            Logger.log(TAG, "Settings custom DNS server to " + dns + ":" + port);
        }

        return builder;
    }

    /**
     * Sets the core's default proxy, then maps each app in the split list to its server by uid. It
     * grows the allowed or disallowed set depending on whether a global proxy host is set.
     */
    private void setupProxyServers(VpnSettingsResponse.SplitList list, Set<String> disallowedapps, Set<String> allowedapps) {
        boolean needCustomCerts = false;
        PrefUtils prf = new PrefUtils(this);
        String globalProxyHost = prf.getString(R.string.pref_key_socks_proxy_host, R.string.pref_def_socks_proxy_host);
        int globalProxyPort = prf.parseInt(R.string.pref_key_socks_proxy_port, R.integer.pref_def_socks_proxy_port);

        String envUser = prf.getString(R.string.pref_key_socks_auth_user, "");
        String envPass = prf.getString(R.string.pref_key_socks_auth_pass, "");
        String vpnUserId = prf.getString(R.string.pref_key_vpn_user_id, "");
        Logger.log(TAG, "HttpHost / HttpHost: " + globalProxyHost + ":" + globalProxyPort);
        Logger.log(TAG, "VPN Credentials: " + envUser + ":" + (envPass.isEmpty() ? "" : "****"));

        // An empty user name selects PROXY_TYPE_HTTP for the default proxy, otherwise
        // PROXY_TYPE_SOCKS.
        boolean isHttpProxy = envUser.isEmpty();
        String authHeader = "";
        // The header is Base64 of the user id plus ":1" without line breaks; for example, id 42
        // gives "NDI6MQ==". With no id it stays empty.
        if (!TextUtils.isEmpty(vpnUserId))
            authHeader = Base64.encodeToString((vpnUserId + ":1").getBytes(), Base64.NO_WRAP);
        // Set before the early return, so the default proxy is configured even when no split list
        // applies.
        Minerel.setDefaultProxy(globalProxyHost + ":" + globalProxyPort, isHttpProxy ? PROXY_TYPE_HTTP : PROXY_TYPE_SOCKS, authHeader, envUser, envPass);

        // With no global host and no split entries, every installed package is added to the
        // disallowed set, and the core's per-app map is left as it was.
        if (TextUtils.isEmpty(globalProxyHost) && list.isEmpty()) {
            for (ApplicationInfo appInfo : getPackageManager().getInstalledApplications(0)) {
                disallowedapps.add(appInfo.packageName);
            }
            return;
        }
        // Cleared before entries are added again, so uids from an earlier start do not remain.
        Minerel.resetProxyServersMap();
        for (VpnSettingsResponse.AppServers split : list) {
            for (String app : split.apps) {
                // Constants.appCaseMap can replace a package name with a differently cased one
                // before any lookup.
                String correctedApp = Constants.appCaseMap.get(app);
                if (correctedApp != null && !correctedApp.equals(app)) {
                    Logger.log(TAG, "Corrected App Name from: " + app + " to: " + correctedApp);
                    app = correctedApp;
                }
                // This app's own package is never mapped to a proxy, whatever its case.
                if (app.equalsIgnoreCase("net.purifeye.appatropas")) {
                    Logger.log(TAG, "Ignoring ourselves");
                    continue;
                }
                // A package that is not installed gets no proxy entry but still goes through the
                // allowed and disallowed logic below.
                ApplicationInfo info = Apps.getApplicationInfo(app, this);
                VpnSettingsResponse.AppServers.Server server = split.server;
                if (info != null) {
                    // Id -2 sends the app to the loopback localServer and marks that the filtering
                    // certificate is needed.
                    if (split.server.id == -2) {
                        server = localServer;
                        needCustomCerts = true;
                    }
                    Logger.log(TAG, "setting proxy server for " + info.uid + " (" + app + "): " + server.address + ":" + server.port);
                    // Server type 0 maps to PROXY_TYPE_HTTP, and any other value maps to PROXY_TYPE_SOCKS.
                    Minerel.addProxyServer(info.uid, server.address + ":" + server.port, server.type == 0 ? PROXY_TYPE_HTTP : PROXY_TYPE_SOCKS, authHeader, server.username, server.password);
                }
                if (TextUtils.isEmpty(globalProxyHost)) {
                    if (!TextUtils.isEmpty(server.address))
                        allowedapps.add(app);
                } else {
                    if (TextUtils.isEmpty(server.address))
                        disallowedapps.add(app);
                }
            }
        }
        // Certificate work runs once after the loop, however many apps use the loopback server.
        if (needCustomCerts) {
            checkCustomCerts();
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification();
        Logger.log(TAG, "Received " + intent);

        if (null != intent && null != intent.getAction()) {
            if (ACTION_START.equals(intent.getAction()))
                start();
            else if (ACTION_STOP.equals(intent.getAction()))
                stop();
            else if (ACTION_RESTART.equals(intent.getAction()))
                restart();
            else if (ACTION_RESTART_IF_RUNNING.equals(intent.getAction()))
                restartIfRunning();
            else if (ACTION_DOZE_MODE_CHANGED.equals(intent.getAction()))
                onDozeModeChanged();

            // Unknown actions are ignored but still return START_STICKY.
            return START_STICKY;
        } else {
            // A null intent, as the system sends when it recreates a sticky service, only drops
            // the foreground; the tunnel is not rebuilt.
            stopForeground(true);
            return START_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "Destroy");
        try {
            // stop(false) leaves the running preference as it was when the service is destroyed.
            if (parcelFileDescriptor != null)
                stop(false);
        } catch (Throwable e) {
            Logger.log(TAG, e.toString() + '\n' + Log.getStackTraceString(e));
        }
        super.onDestroy();
        // Removes the foreground notification on O and later, where startForegroundNotification
        // posted it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nMgr.cancel(1);
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
    }

    @Override
    public long findUid(String srcAddress, long srcPort, String dstAddress, long dstPort) {
        if (!Device.isAndroidMoreThanQ())
            return -1;
        if (connectivityManager == null)
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return -1;
        int srcPortInt = (int) srcPort;
        int dstPortInt = (int) dstPort;
        try {
            final InetSocketAddress local =
                    new InetSocketAddress(InetAddress.getByName(srcAddress), srcPortInt);
            final InetSocketAddress remote =
                    new InetSocketAddress(InetAddress.getByName(dstAddress), dstPortInt);
            // getConnectionOwnerUid is reached only where Device.isAndroidMoreThanQ holds; the
            // protocol is always TCP.
            int uid = connectivityManager.getConnectionOwnerUid(OsConstants.IPPROTO_TCP, local, remote);
            Logger.log(TAG, "src: (" + srcAddress + "):" + srcPortInt + " dst: " + dstAddress + "):" + dstPortInt + ", uid found " + uid);
            return uid;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Only posts the doze action; the service reads PowerManager state itself when it handles the
     * action.
     */
    public static void onDozeModeChanged(Context context) {
        Logger.log(TAG, "Action onDozeModeChanged");

        Intent intent = new Intent(context, AlreRiaVpnService.class);
        intent.setAction(ACTION_DOZE_MODE_CHANGED);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Every helper uses startForegroundService, which obliges onStartCommand to call
     * startForeground, so even a stop intent briefly brings the service to the foreground.
     */
    public static void start(Context context) {
        Logger.log(TAG, "Action: start");

        Intent intent = new Intent(context, AlreRiaVpnService.class);
        intent.setAction(ACTION_START);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Sends the restart_if_running action, which does nothing when no tunnel is open.
     */
    public static void restartIfRunning(Context context) {
        Logger.log(TAG, "Action: restartIfRunning");

        Intent intent = new Intent(context, AlreRiaVpnService.class);
        intent.setAction(ACTION_RESTART_IF_RUNNING);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Sends the restart action, which stops and starts even when the VPN is not running.
     */
    public static void restart(Context context) {
        Logger.log(TAG, "Action: restart");

        Intent intent = new Intent(context, AlreRiaVpnService.class);
        intent.setAction(ACTION_RESTART);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Sends the stop action, which runs the full stop and ends the service.
     */
    public static void stop(Context context) {
        Logger.log(TAG, "Action: stop");

        Intent intent = new Intent(context, AlreRiaVpnService.class);
        intent.setAction(ACTION_STOP);
        ContextCompat.startForegroundService(context, intent);

    }
}
