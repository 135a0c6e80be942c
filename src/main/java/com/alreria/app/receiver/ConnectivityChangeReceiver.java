package com.alreria.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import com.alreria.app.service.AlreRiaVpnService;

import net.zalnorio.mobilocker.helper.debug.Logger;

/**
 * Registered by AlreRiaVpnService for CONNECTIVITY_ACTION: when the device moves to another
 * network, the running tunnel is restarted on it. The broadcast that comes on registration and
 * repeats for the same network restart nothing.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectivityChangeReceiver";

    private final ConnectivityManager connectivityManager;
    private Network lastNetwork;

    public ConnectivityChangeReceiver(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
        // Taking the current network now makes the broadcast sent on registration compare equal
        // and restart nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            lastNetwork = connectivityManager.getActiveNetwork();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (networkChanged()) {
            Logger.log(TAG, "Network changed, restarting VPN if running");
            AlreRiaVpnService.restartIfRunning(context);
        }
    }

    /**
     * True when a network is up and it is not the one seen last. Below API 23 networks cannot be
     * told apart, so every broadcast but the one delivered on registration counts as a change.
     */
    private boolean networkChanged() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return !isInitialStickyBroadcast();
        Network network = connectivityManager.getActiveNetwork();
        // Losing the connection is no change, but it clears lastNetwork, so coming back even on
        // the same network counts as one.
        boolean changed = network != null && !network.equals(lastNetwork);
        lastNetwork = network;
        return changed;
    }
}
