package net.zalnorio.mobilocker;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.UUID;

import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;

/**
 * The launcher: registers the device by giving it a generated id, then opens the main screen. A
 * device that has an id goes to the main screen at once.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";

    /** Default shared preferences key of the device id, read in LockerApplication.init. */
    private static final String PREF_ID_GENERATED = "idgenerated";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty value means the device is not registered yet.
        String id = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_ID_GENERATED, "");
        if (!TextUtils.isEmpty(id)) {
            // Set before the main screen opens so its server calls carry the id.
            Constants.uuid = id;
            openMain();
            return;
        }

        // The layout is only needed when the device still has to register.
        setContentView(R.layout.activity_login);
        findViewById(R.id.login_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    private void register() {
        String id = UUID.randomUUID().toString();
        // apply writes asynchronously; Constants.uuid is set too so the main screen sees the id at
        // once.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PREF_ID_GENERATED, id).apply();
        Constants.uuid = id;
        Logger.log(TAG, "Device registered with id " + id);
        openMain();
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finished so that Back from the main screen does not return here.
        finish();
    }
}
