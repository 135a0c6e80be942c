package net.zalnorio.mobilocker.ui.authorization.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

/**
 * The licence agreement, shown on the main screen until it is accepted. Accepting keeps a flag in
 * the preferences; declining closes the app.
 */
public class EulaView {
    private static final String TAG = "EulaView";

    private final Activity activity;
    private final PrefUtils prefs;

    public EulaView(Activity activity) {
        this.activity = activity;
        this.prefs = new PrefUtils(activity);
    }

    /**
     * Shows the agreement unless it was accepted before.
     */
    public void show() {
        // If the flag was never stored, the default comes from the boolean resource.
        if (prefs.getBoolean(R.string.pref_key_eula_accepted, R.bool.pref_def_eula_accepted)) {
            return;
        }
        // Not cancelable, so back or a tap outside cannot dismiss it. One of the two buttons must
        // be chosen.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.eula_title)
                .setMessage(R.string.eula_text)
                .setCancelable(false)
                .setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.log(TAG, "EULA accepted");
                        // apply writes to disk in the background. The in-memory value is updated
                        // at once, so the next show() sees it.
                        prefs.put(R.string.pref_key_eula_accepted, true).apply();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.eula_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.log(TAG, "EULA declined, closing");
                        dialog.dismiss();
                        // finishAffinity finishes this activity and those below it in the same
                        // task.
                        activity.finishAffinity();
                    }
                })
                .show();
    }
}
