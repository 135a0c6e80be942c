package net.zalnorio.mobilocker.helper.location;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import net.zalnorio.mobilocker.helper.debug.Logger;

/**
 * Makes sure the device location can be read: the permission granted and location turned on.
 */
public class LocationUtil {

    private static final String TAG = "LocationUtil";

    /**
     * Request code of the location permission request; MainActivity checks again on its result.
     */
    public static final int REQUEST_LOCATION = 459;

    /**
     * True when location can be read; otherwise asks for the permission, or opens the location
     * settings when location is off.
     */
    public static boolean checkLocation(Activity activity) {
        // The permission is checked first, as reading location needs it whether or not location is
        // on.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The request is answered later, so this call returns false now and the result arrives
            // under REQUEST_LOCATION.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            return false;
        }
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A missing location manager counts as location off.
        if (locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager)) {
            return true;
        }
        Logger.log(TAG, "Location is off");
        // Some devices have no such screen; either way the answer is false until the user turns
        // location on.
        try {
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (ActivityNotFoundException e) {
            Logger.log(TAG, "No location settings screen");
        }
        return false;
    }
}
