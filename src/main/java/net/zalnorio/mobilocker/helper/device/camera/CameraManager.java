package net.zalnorio.mobilocker.helper.device.camera;

import android.content.Context;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.PerformChecks;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

/**
 * Applies the server's camera setting (pref_camera_status: "0" disabled) through the device policy.
 */
public class CameraManager {

    private static final String TAG = "CameraManager";

    /**
     * Needs the device admin to be active; without a stored setting the camera is left as it is.
     */
    public static void applyCameraRules(Context context) {
        String status = new PrefUtils(context).getString(R.string.pref_camera_status);
        // setCameraDisabled needs an active admin, so without one nothing is tried.
        if (status == null || !PerformChecks.isActiveAdmin()) {
            Logger.log(TAG, "Camera rules not applied, status: " + status);
            return;
        }
        // Only "0" disables the camera, with surrounding spaces ignored; any other value, "1" or
        // "" alike, enables it.
        boolean disabled = "0".equals(status.trim());
        try {
            Constants.devicePolicyManager.setCameraDisabled(Constants.adminMobiLocker, disabled);
            Logger.log(TAG, "Camera disabled: " + disabled);
        } catch (SecurityException e) {
            Logger.log(TAG, "Camera policy refused: " + e);
        }
    }
}
