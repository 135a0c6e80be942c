package net.zalnorio.mobilocker.helper.device.camera;

import java.util.Set;

import net.zalnorio.mobilocker.helper.debug.Logger;

/**
 * The apps the settings allow to use the camera when camera access is set per app.
 */
public class CameraApps {

    private static final String TAG = "CameraApps";

    /**
     * Starts empty rather than null, so a read before the first populate finds no apps.
     */
    public static String[] cameraAllowedApps = new String[0];

    public static void populateCameraApps(Set<String> apps) {
        // A new array replaces the old one as a whole.
        cameraAllowedApps = apps.toArray(new String[0]);
        Logger.log(TAG, "Camera allowed apps: " + apps);
    }
}
