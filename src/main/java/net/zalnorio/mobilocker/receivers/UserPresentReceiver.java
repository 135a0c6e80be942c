package net.zalnorio.mobilocker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.app.AppCheckerService;
import net.zalnorio.mobilocker.helper.debug.Logger;

/**
 * When the user unlocks the device, makes sure foreground checking runs again if blocking is ready.
 * Registered at run time by Device.registerUserPresentReceiver.
 */
public class UserPresentReceiver extends BroadcastReceiver {

    private static final String TAG = "UserPresentReceiver";

    /**
     * One shared instance, so the same object can be passed both when registering and when
     * unregistering.
     */
    public static final UserPresentReceiver instance = new UserPresentReceiver();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(TAG, "User present, ready to block: " + Constants.READY_TO_BLOCK);
        if (!Constants.READY_TO_BLOCK) {
            return;
        }
        AppCheckerService checker = AppCheckerService.getInstance(context.getApplicationContext());
        // Starts the checker only if it is not running, so a second unlock does not start it
        // twice.
        if (!checker.isStarted()) {
            checker.start();
        }
    }
}
