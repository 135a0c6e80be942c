package net.zalnorio.mobilocker.helper.update;

import android.app.Activity;
import android.app.AlertDialog;

import net.zalnorio.mobilocker.BuildConfig;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

/**
 * The change log: a dialog with this version's notes, kept in a string resource.
 */
public class ChangeLog {
    private static final String TAG = "ChangeLog";

    private final Activity activity;
    private final PrefUtils prefs;

    public ChangeLog(Activity activity) {
        this.activity = activity;
        this.prefs = new PrefUtils(activity);
    }

    /**
     * Shows the notes of this version; unless {@code force}, only when they were not shown for
     * this version before.
     */
    public void show(boolean force) {
        // A first run has no stored version, so the notes show then.
        if (!force && BuildConfig.VERSION_NAME.equals(prefs.getString(R.string.pref_key_changelog_version))) {
            return;
        }
        Logger.log(TAG, "Showing the change log of version " + BuildConfig.VERSION_NAME);
        // Stored before the dialog shows, so closing it at once still counts as shown.
        prefs.put(R.string.pref_key_changelog_version, BuildConfig.VERSION_NAME).apply();
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.changelog_title, BuildConfig.VERSION_NAME))
                .setMessage(R.string.changelog_notes)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
