/*
 * Runs the filter control screen: one switch starts or stops the VPN service, and three timed
 * switches lift the VPN restrictions, local filtering or the global proxy for prefBypassMinutes
 * minutes, a value read from preferences in onCreateView. Each bypass keeps its CountDownTimer and
 * its remaining milliseconds in static SAUtils fields, so a running bypass outlives this view, and
 * a new view shows the time left in the setup methods. onResume binds the VPN service and starts a
 * one-second loop of updateStatus, which copies the service and timer state onto the switches;
 * onPause stops the loop and unbinds. A null timer means no bypass is active, and each cancel
 * method clears its timer before it touches the switch.
 */
package net.zalnorio.mobilocker.ui.main.fragment;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.alreria.app.service.AlreRiaVpnService;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.api.ApiClient;
import net.zalnorio.mobilocker.api.AppInterface;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.admin.DeviceOwnerUtils;
import net.zalnorio.mobilocker.helper.knox.SAUtils;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.helper.sync.RemoteSyncJob;

import retrofit2.Call;

public class FilterControlFragment extends Fragment {
    private static final String TAG = "FilterControlFragment";
    public static final int VPN_REQ_CODE = 17;

    /**
     * Set by serviceConnection once the bind made in onResume completes, and cleared on
     * disconnect; updateStatus does nothing while it is null.
     */
    private AlreRiaVpnService service;
    /**
     * True from onPause until the next onResume; while it is set, the VPN and local bypass cancel
     * methods skip their toast and view updates.
     */
    private boolean paused;
    /**
     * Raised only around the programmatic vpn.setChecked in updateStatus, so onVpnCheckedChanged
     * can tell that call apart from a user tap.
     */
    private boolean updatingStatus;

    @BindView(R.id.vpn)
    SwitchCompat vpn;

    @BindView(R.id.vpn_bypass)
    SwitchCompat vpnByPass;

    @BindView(R.id.vpn_bypass_label)
    TextView vpnBypassLabel;

    @BindView(R.id.vpn_bypass_hint)
    TextView vpnBypassHint;

    @BindView(R.id.local_filtering_bypass_switch)
    SwitchCompat localBypassSwitch;

    @BindView(R.id.local_filtering_bypass_description)
    TextView localBypassHint;

    @BindView(R.id.local_filtering_bypass_label)
    TextView localBypassLabel;

    @BindView(R.id.proxy)
    SwitchCompat proxy;

    @BindView(R.id.proxy_label)
    TextView proxyLabel;

    @BindView(R.id.proxy_by_pass_description)
    TextView proxyDescription;

    /**
     * Bypass length in minutes; a value of 0 or less disables all three bypass controls in the
     * setup methods.
     */
    private int prefBypassMinutes;

    private Handler statusHandler = new Handler();
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AlreRiaVpnService.ServiceBinder serviceBinder = (AlreRiaVpnService.ServiceBinder) binder;
            service = serviceBinder.getService();
        }

        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /**
     * Refreshes the status and then reposts itself one second later, so the loop keeps running
     * until onPause removes it from statusHandler.
     */
    Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            updateStatus();
            statusHandler.postDelayed(statusRunnable, 1000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_proxy_and_vpn, container, false);
        ButterKnife.bind(this, view);
        getActivity().setTitle(R.string.nav_filter_control);
        PrefUtils prefs = new PrefUtils(getActivity());

        try {
            final String bypassMinutes = prefs.getString(R.string.pref_key_android_global_bypass_minutes);
            // A missing preference is read as "0", which leaves the bypass controls disabled.
            prefBypassMinutes = Integer.parseInt(bypassMinutes == null ? "0" : bypassMinutes);
        } catch (ClassCastException e) {
            // On a ClassCastException prefBypassMinutes keeps its field value, which is 0 for a
            // new fragment.
            Logger.log(TAG, e.toString());
        }

        // The setup calls must follow the preference read, because each one enables its control
        // from prefBypassMinutes.
        setupProxyByPass();
        setupVpnByPass();
        setupLocalByPass();
        return view;
    }


    @OnCheckedChanged(R.id.vpn)
    void onVpnCheckedChanged(boolean isChecked) {
        // The status refresh only shows the service state; it starts or stops nothing.
        if (updatingStatus)
            return;
        if (isChecked) {
            // Checking the switch asks for a VPN restart through a local broadcast instead of
            // starting the service here.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(RemoteSyncJob.ACTION_RESTART_VPN));
        } else {
            AlreRiaVpnService.stop(getContext());
        }
    }

    @OnCheckedChanged(R.id.vpn_bypass)
    void onVpnBypassCheckedChanged(boolean isChecked) {
        // Unchecking never cancels a running bypass by itself; it only opens a confirmation, and
        // if the user declines, updateStatus sets the switch back from the live timer within a
        // second.
        if (!isChecked) {
            if (SAUtils.timerVpnBypass != null) {
                AlertDialog.OnClickListener dialogClickListener = (dialog, which) -> {
                    // The timer is tested again because it may have finished while the dialog was
                    // open.
                    if (which == AlertDialog.BUTTON_POSITIVE && SAUtils.timerVpnBypass != null) {
                        cancelVpnByPass();
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.vpn_disabling_already_fired)
                        .setPositiveButton(R.string.yes, dialogClickListener)
                        .setNegativeButton(R.string.no, dialogClickListener).show();
            }
            return;
        }

        // A repeated check while a timer runs, such as the one updateStatus makes every second,
        // starts nothing new.
        if (SAUtils.timerVpnBypass != null)
            return;

        enableVpnByPass();
        Toast.makeText(getContext(), getString(R.string.vpn_disabled, prefBypassMinutes), Toast.LENGTH_SHORT).show();

        // The duration is in milliseconds: with prefBypassMinutes 15 it is 15 * 60 * 1000 =
        // 900000, and each one-second tick stores the remaining time in SAUtils.vpnCounter for the
        // time-left text.
        SAUtils.timerVpnBypass = new CountDownTimer(prefBypassMinutes * 60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (SAUtils.timerVpnBypass != null)
                    SAUtils.vpnCounter = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                // onFinish runs on the fragment instance that started the timer, and that instance
                // may no longer be on screen; cancelVpnByPass guards its view updates with
                // isPaused.
                cancelVpnByPass();
            }
        };
        SAUtils.timerVpnBypass.start();
    }

    @OnCheckedChanged(R.id.local_filtering_bypass_switch)
    void onLocalBypassCheckedChanged(boolean isChecked) {
        // This follows the same confirm-before-cancel flow as the VPN bypass, but it is driven by
        // SAUtils.timerLocalFilteringBypass.
        if (!isChecked) {
            if (SAUtils.timerLocalFilteringBypass != null) {
                AlertDialog.OnClickListener dialogClickListener = (dialog, which) -> {
                    if (which == AlertDialog.BUTTON_POSITIVE && SAUtils.timerLocalFilteringBypass != null) {
                        cancelLocalByPass();
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.bypass_mode_already_enabled)
                        .setPositiveButton(R.string.yes, dialogClickListener)
                        .setNegativeButton(R.string.no, dialogClickListener).show();
            }
            return;
        }

        if (SAUtils.timerLocalFilteringBypass != null)
            return;

        enableLocalByPass();
        Toast.makeText(getContext(), getString(R.string.local_bypass_mode_enabled, prefBypassMinutes), Toast.LENGTH_SHORT).show();

        // This is the same countdown as the VPN bypass, with the remaining milliseconds kept in
        // SAUtils.localBypassCounter.
        SAUtils.timerLocalFilteringBypass = new CountDownTimer(prefBypassMinutes * 60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (SAUtils.timerLocalFilteringBypass != null)
                    SAUtils.localBypassCounter = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                cancelLocalByPass();
            }
        };
        SAUtils.timerLocalFilteringBypass.start();
    }

    private void enableLocalByPass() {
        // The matcher bypass and the shared flag are set only when the VPN service's matcher
        // exists; the caller starts the timer in either case.
        if (AlreRiaVpnService.adBlockMatcher != null) {
            AlreRiaVpnService.adBlockMatcher.enableBypass();
            Constants.LOCAL_BYPASS_ENABLED = true;
        }
    }

    /**
     * Called from the confirm dialog or when the timer finishes, and both paths have a non-null
     * timer. The timer is nulled before setChecked(false), so the switch listener finds no timer
     * and opens no dialog.
     */
    private void cancelLocalByPass() {
        SAUtils.timerLocalFilteringBypass.cancel();
        SAUtils.localBypassCounter = 0;
        SAUtils.timerLocalFilteringBypass = null;

        if (!isPaused()) {
            Toast.makeText(LockerApplication.getInstance().getApplicationContext(), getString(R.string.local_bypass_mode_disabled, prefBypassMinutes), Toast.LENGTH_SHORT).show();
            localBypassSwitch.setChecked(false);
            localBypassHint.setText(R.string.enable_bypass_mode);
        }

        // The flag and the matcher are reset even while the fragment is paused, so filtering comes
        // back whether or not the screen is shown.
        Constants.LOCAL_BYPASS_ENABLED = false;

        if (AlreRiaVpnService.adBlockMatcher != null) {
            AlreRiaVpnService.adBlockMatcher.disaleBypass();
        }
    }

    @OnCheckedChanged(R.id.proxy)
    void onProxyCheckedChanged(boolean isChecked) {
        if (!isChecked) {
            // This is the same confirm-before-cancel flow, keyed on SAUtils.timerProxyBypass.
            if (SAUtils.timerProxyBypass != null) {
                AlertDialog.OnClickListener dialogClickListener = (dialog, which) -> {
                    if (which == AlertDialog.BUTTON_POSITIVE && SAUtils.timerProxyBypass != null) {
                        cancelProxyPass();
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.proxy_disabling_already_fired)
                        .setPositiveButton(R.string.yes, dialogClickListener)
                        .setNegativeButton(R.string.no, dialogClickListener).show();
            }
            return;
        }

        if (SAUtils.timerProxyBypass != null)
            return;

        // The proxy is lifted and the server is told before the timer starts; cancelProxyPass puts
        // the proxy back when the timer ends or the user confirms.
        enableProxyPass();
        Toast.makeText(getContext(), getString(R.string.proxy_disabled, prefBypassMinutes), Toast.LENGTH_SHORT).show();
        SAUtils.timerProxyBypass = new CountDownTimer(prefBypassMinutes * 60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (SAUtils.timerProxyBypass != null)
                    SAUtils.proxyCounter = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                cancelProxyPass();
            }
        };
        SAUtils.timerProxyBypass.start();
    }

    private void enableVpnByPass() {
        // Sets the shared flag and reports the lifted restrictions for Constants.uuid to the
        // server through ApiClient.updateServer.
        Constants.VPN_RESTRICTIONS_DISABLED = true;
        AppInterface appInterface = ApiClient.getClient().create(AppInterface.class);
        Call callCancelRestr = appInterface.vpnRestrictionsDisabled(Constants.uuid);
        ApiClient.updateServer(callCancelRestr);
    }

    private void cancelVpnByPass() {
        // The flag is cleared first, and the timer is nulled before the switch is unchecked, in
        // the same order as cancelLocalByPass.
        Constants.VPN_RESTRICTIONS_DISABLED = false;
        SAUtils.timerVpnBypass.cancel();
        SAUtils.vpnCounter = 0;
        SAUtils.timerVpnBypass = null;

        if (!isPaused()) {
            Toast.makeText(LockerApplication.getInstance().getApplicationContext(), getString(R.string.vpn_enabled, prefBypassMinutes), Toast.LENGTH_SHORT).show();
            vpnByPass.setChecked(false);
            vpnBypassHint.setText(R.string.temp_vpn_bypass);
        }
    }

    private void setupVpnByPass() {
        enableVpnBypassControl(Constants.VPN_RESTRICTIONS_DISABLED);
        // Restores the hint for a bypass started by an earlier view; the counter is in
        // milliseconds, so 123456 shows as 123.
        if (SAUtils.timerVpnBypass != null && SAUtils.vpnCounter > 0) {
            vpnBypassHint.setText(getString(R.string.time_left) + " " + SAUtils.vpnCounter / 1000);
        }

        // Whatever the earlier call set, the control ends enabled only when prefBypassMinutes is
        // positive.
        if (prefBypassMinutes <= 0) {
            enableVpnBypassControl(false);
        } else {
            enableVpnBypassControl(true);
        }
    }

    private void setupLocalByPass() {
        // Starts with the control enabled only while no local bypass is flagged, before the
        // prefBypassMinutes branch below sets the final state.
        enableLocalBypassControl(!Constants.LOCAL_BYPASS_ENABLED);
        if (SAUtils.timerLocalFilteringBypass != null && SAUtils.localBypassCounter > 0) {
            localBypassHint.setText(getString(R.string.time_left) + " " + SAUtils.localBypassCounter / 1000);
        }

        if (prefBypassMinutes <= 0) {
            enableLocalBypassControl(false);
        } else {
            enableLocalBypassControl(true);
        }
    }

    private void enableProxyPass() {
        // With Constants.TEST_KNOX the proxy is removed through Constants.edm, and with
        // Constants.TEST_DEVICE_OWNER it is removed through DeviceOwnerUtils. With neither flag no
        // proxy is touched, but the server is still told that the bypass began.
        if (Constants.TEST_KNOX) {
            SAUtils.disableProxy(Constants.edm);
        } else if (Constants.TEST_DEVICE_OWNER) {
            DeviceOwnerUtils.removeGlobalProxy(getContext());
        }
        AppInterface appInterface = ApiClient.getClient().create(AppInterface.class);
        Call callCancelGP = appInterface.globalProxyBypassEnabled(Constants.uuid);
        ApiClient.updateServer(callCancelGP);
    }

    private void cancelProxyPass() {
        // Reapplies the global proxy, testing the flags in the same order as enableProxyPass and
        // getting a new EnterpriseDeviceManager from the application context.
        if (Constants.TEST_KNOX) {
            Logger.log(TAG, "Reapplying Global Proxy");
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(LockerApplication.getInstance().getApplicationContext());
            SAUtils.setGlobalProxy(LockerApplication.getInstance().getApplicationContext(), edm);
        } else if (Constants.TEST_DEVICE_OWNER) {
            Logger.log(TAG, "Reapplying Global Proxy");
            DeviceOwnerUtils.setGlobalProxy(LockerApplication.getInstance().getApplicationContext());
        }

        SAUtils.timerProxyBypass.cancel();
        SAUtils.proxyCounter = 0;
        SAUtils.timerProxyBypass = null;

        // Unlike the other cancel methods this tests isAdded rather than isPaused, so the views
        // are updated whenever the fragment is attached.
        if (isAdded()) {
            Toast.makeText(LockerApplication.getInstance().getApplicationContext(), getString(R.string.proxy_enabled, prefBypassMinutes), Toast.LENGTH_SHORT).show();
            proxy.setChecked(false);
            proxyDescription.setText(R.string.temp_proxy_bypass);
        }
    }

    private void setupProxyByPass() {
        // With Constants.TEST_KNOX the switch is enabled only while a global proxy is set, but the
        // prefBypassMinutes branch below decides the final enabled state.
        enableProxyControl(true);
        if (Constants.TEST_KNOX) {
            enableProxyControl(SAUtils.isGlobalProxySet(Constants.edm));
        } else if (Constants.TEST_DEVICE_OWNER) {
            enableProxyControl(true);
        } else {
            enableProxyControl(false);
        }

        if (SAUtils.timerProxyBypass != null && SAUtils.proxyCounter > 0) {
            proxyDescription.setText(getString(R.string.time_left) + " " + SAUtils.proxyCounter / 1000);
        }

        if (prefBypassMinutes <= 0) {
            enableProxyControl(false);
        } else {
            enableProxyControl(true);
        }
    }

    /**
     * Enables or greys out the switch together with its label and its description.
     */
    private void enableProxyControl(boolean enable) {
        proxy.setEnabled(enable);
        proxyLabel.setEnabled(enable);
        proxyDescription.setEnabled(enable);
    }

    private void enableVpnBypassControl(boolean enable) {
        vpnByPass.setEnabled(enable);
        vpnBypassLabel.setEnabled(enable);
        vpnBypassHint.setEnabled(enable);
    }

    private void enableLocalBypassControl(boolean enable) {
        localBypassHint.setEnabled(enable);
        localBypassLabel.setEnabled(enable);
        localBypassSwitch.setEnabled(enable);
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = new Intent(getContext(), AlreRiaVpnService.class);
        // BIND_AUTO_CREATE creates the service if needed; the refresh below changes nothing until
        // onServiceConnected sets service.
        getContext().bindService(intent, serviceConnection, Service.BIND_AUTO_CREATE);

        updateStatus();
        statusHandler.postDelayed(statusRunnable, 1000);
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removing the runnable ends the one-second loop, but the bypass timers keep running
        // because they live in SAUtils.
        statusHandler.removeCallbacks(statusRunnable);
        getContext().unbindService(serviceConnection);
        paused = true;
    }

    void updateStatus() {
        // The refresh is skipped until the service is connected and the VPN switch is bound.
        if (service != null && vpn != null) {
            // setChecked fires onVpnCheckedChanged when the state changes; the flag makes that
            // listener return, so a refresh never restarts or stops the service.
            updatingStatus = true;
            vpn.setChecked(isRunning());
            updatingStatus = false;

            // These setChecked calls reach the bypass listeners without a guard but cause no
            // action: checking with a live timer returns early, and unchecking with no timer opens
            // no dialog.
            if (SAUtils.timerProxyBypass != null) {
                proxy.setChecked(true);
                proxyDescription.setText(getString(R.string.time_left) + " " + SAUtils.proxyCounter / 1000);
            } else {
                proxy.setChecked(false);
                proxyDescription.setText(R.string.temp_proxy_bypass);
            }

            if (SAUtils.timerVpnBypass != null) {
                vpnByPass.setChecked(true);
                vpnBypassHint.setText(getString(R.string.time_left) + " " + SAUtils.vpnCounter / 1000);
            } else {
                vpnByPass.setChecked(false);
                vpnBypassHint.setText(R.string.temp_vpn_bypass);
            }
        }
    }

    private boolean isRunning() {
        // Returns false while the service is unbound.
        return service != null && service.isRunning();
    }

    /**
     * Read by the cancel methods, which may run from a timer after the screen has paused.
     */
    public boolean isPaused() {
        return paused;
    }
}
