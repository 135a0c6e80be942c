package net.zalnorio.mobilocker.ui.main.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.service.LockOverlayService;
import net.zalnorio.mobilocker.service.prefs.LockPreferences;
import net.zalnorio.mobilocker.ui.main.dialog.helper.DialogSequencer;

/**
 * The main screen's dialogs: lock type choice, recovery code, battery optimisation, missing
 * password and sharing.
 */
public class Dialogs {
    private static final String TAG = "Dialogs";

    /**
     * Asks for password or pattern and opens the lock screen that creates the chosen one.
     */
    public static AlertDialog getChangePasswordDialog(final Activity activity) {
        // This order decides what each index means in onClick: 0 is password and 1 is pattern.
        String[] choices = {activity.getString(R.string.dialog_lock_type_password),
                activity.getString(R.string.dialog_lock_type_pattern)};
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.password_change_tit)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any index but 1 gives a password lock.
                        int type = which == 1 ? LockPreferences.TYPE_PATTERN : LockPreferences.TYPE_PASSWORD;
                        Logger.log(TAG, "Creating lock of type " + type);
                        LockOverlayService.showCreate(activity, type);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Shows the recovery code, first storing a new one when none exists yet.
     */
    public static AlertDialog getRecoveryCodeDialog(Activity activity) {
        PrefUtils pref = new PrefUtils(activity);
        // The code is created once and reused after that. An empty stored value counts as none and
        // is replaced.
        String code = pref.getString(R.string.pref_key_recovery_code);
        if (TextUtils.isEmpty(code)) {
            code = PrefUtils.generateRecoveryCode(activity);
            // The code displayed below is the one just stored, even though apply writes in the
            // background.
            pref.put(R.string.pref_key_recovery_code, code).apply();
            Logger.log(TAG, "New recovery code stored");
        }
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_recovery_code_title)
                .setMessage(activity.getString(R.string.dialog_recovery_code_message, code))
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    /**
     * Asks to exempt the app from battery optimisation; null when it is exempt already.
     */
    public static AlertDialog getBatteryWarningDialog(final Activity activity) {
        // The exemption check needs API 23 (M). On earlier versions this returns null, and callers
        // must handle that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        PowerManager powerManager = (PowerManager) activity.getSystemService(Activity.POWER_SERVICE);
        // No dialog is needed when there is no power manager or the app is already exempt.
        // DialogSequencer.addDialog skips a null dialog.
        if (powerManager == null || powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_battery_title)
                .setMessage(R.string.dialog_battery_message)
                .setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The direct request names this package. Some devices have no activity for
                        // it, so the catch falls back to the general optimisation settings list.
                        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:" + activity.getPackageName()));
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Queues a prompt to set a password when none is set; returns whether it queued one.
     */
    public static boolean addEmptyPasswordDialog(final Activity activity, DialogSequencer sequencer) {
        // When a password is set, nothing is queued and the result is false.
        if (!new PrefUtils(activity).isCurrentPasswordEmpty()) {
            return false;
        }
        sequencer.addDialog(new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_empty_password_title)
                .setMessage(R.string.dialog_empty_password_message)
                .setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Proceed opens the same lock type choice as the change password row.
                        getChangePasswordDialog(activity).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create());
        return true;
    }

    /**
     * An editable share text, then a chooser of apps to send it with. {@code promote} titles the
     * dialog as an invitation to share rather than as the plain share action.
     */
    public static AlertDialog getShareEditDialog(final Activity activity, boolean promote) {
        // No parent is given because setView attaches the view to the dialog.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_share_edit, null);
        final EditText editText = view.findViewById(R.id.share_text);
        // The text is filled with the app name and package name. The user can edit it before
        // sending.
        editText.setText(activity.getString(R.string.dialog_share_text,
                activity.getString(R.string.app_name), activity.getPackageName()));
        return new AlertDialog.Builder(activity)
                .setTitle(promote ? R.string.dialog_share_promote_title : R.string.nav_b_share)
                .setView(view)
                .setPositiveButton(R.string.nav_b_share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType("text/plain");
                        // The text is read at click time, so the user's edits are what gets sent.
                        send.putExtra(Intent.EXTRA_TEXT, editText.getText().toString());
                        // The chooser is shown every time, even when the user has a default app
                        // for sending text.
                        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.nav_b_share)));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
