package com.alreria.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.alreria.app.service.AlreRiaVpnService;

import net.zalnorio.mobilocker.helper.debug.Logger;

/**
 * Registered by AlreRiaVpnService (API 23 and later) for the device idle and screen broadcasts;
 * hands each on to the service, which reads the power state and throttles or pauses the engine.
 */
public class DeviceDozeModeChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "DeviceDozeModeChangeReceiver";

    public IntentFilter getIntentFilter() {
        // ACTION_DEVICE_IDLE_MODE_CHANGED exists only from API 23, hence registration only there.
        IntentFilter filter = new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(TAG, "Received " + intent.getAction());
        // The action is not passed on; the service reads the power state itself, so all three
        // actions are handled alike.
        AlreRiaVpnService.onDozeModeChanged(context);
    }
}
