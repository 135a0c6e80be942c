/*
 * Shows no UI: on creation it finishes at once with RESULT_OK and a LicenseStatus extra holding
 * the current value of LockerApplication.LicenseActive.
 */
package net.zalnorio.mobilocker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LicenseCheckActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("LicenseStatus", LockerApplication.LicenseActive);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
}
