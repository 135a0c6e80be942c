/*
 * Shows a dialog that gates removal of the app behind a recovery code: the uninstall button starts
 * disabled, and only a typed code equal to the one saved in preferences enables it. Pressing it
 * marks admin deactivation as allowed, both in preferences and in Constants, makes the admin
 * removable where supported, and removes the active device admin. When Constants.TEST_DEVICE_OWNER
 * is set on Lollipop or later, a background thread then clears the database and both preference
 * stores, unlocks apps and finishes the activity. Otherwise the system uninstall screen for the
 * app's own package is opened.
 */
package net.zalnorio.mobilocker.ui.main.dialog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.snackbar.Snackbar;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.admin.MLDeviceAdminReceiver;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.admin.DeviceOwnerUtils;
import net.zalnorio.mobilocker.helper.knox.SAUtils;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

public class UninstallDialogFragment extends DialogFragment {

    private static final String TAG = "UninstallDialogFragment";

    @BindView(R.id.uninstall_recovery_code)
    EditText editTextRecoveryCode;

    @BindView(R.id.button_uninstall_locker)
    Button buttonUninstallLocker;

    /**
     * Static, so it is shared by every instance of the dialog; each uninstall click builds a new
     * value for it.
     */
    private static ComponentName adminMobiLocker;

    /**
     * Holds the snackbar currently shown, or null; it is only written inside runOnUiThread
     * runnables, so showing and hiding happen in order on one thread.
     */
    Snackbar snackbar = null;

    public UninstallDialogFragment() {   }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_uninstall, container, false);
        ButterKnife.bind(this, view);
        Logger.log(TAG, "Creating Setup Fragment");
        getDialog().setTitle(R.string.setup_requirements);

        // Stays disabled until onUninstallConfirmClick sees a matching recovery code.
        buttonUninstallLocker.setEnabled(false);

        return view;
    }

    /**
     * Posts to the UI thread because the uninstall worker thread calls it. Any earlier snackbar is
     * dismissed first, so the field keeps at most one. It does nothing if the fragment is detached
     * or has no view.
     */
    private void showSnackbar(int stringId) {
        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(() -> {
            hideSnackbar();

            if(getView() == null)
                return;

            snackbar = Snackbar.make(getView(), stringId, Snackbar.LENGTH_INDEFINITE);
            snackbar.show();
        });
    }

    private void hideSnackbar() {
        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(() -> {
            if(snackbar!= null) {
                snackbar.dismiss();
                snackbar = null;
            }
        });
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @OnClick(R.id.button_uninstall_locker)
    void onUninstallLockerClick() {
        PrefUtils pref = new PrefUtils(getActivity());
        // The stored flag and Constants.ALLOW_DEACTIVATE are both set before removeActiveAdmin
        // runs below.
        pref.put(R.string.pref_key_allow_deactivate_admin, true);

        adminMobiLocker = new ComponentName(getActivity(), MLDeviceAdminReceiver.class);

        Constants.ALLOW_DEACTIVATE = true;

        // The catch on Throwable means any failure here, errors included, is only printed and does
        // not stop the admin removal that follows.
        if (SAUtils.isMDMAPISupported(6) && Constants.edm != null) {
            try {
                Constants.edm.setAdminRemovable(true);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        Constants.devicePolicyManager.removeActiveAdmin(adminMobiLocker);
        if (Constants.TEST_DEVICE_OWNER) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DeviceOwnerUtils.applyDeviceOwner(getActivity());
                // The application context is captured now because the worker may outlive the
                // fragment, and getActivity() would then return null.
                final Context context = getActivity().getApplicationContext();
                Thread thread = new Thread(() -> {
                    showSnackbar(R.string.unlocking);
                    if(getActivity() != null && getView() != null)
                        hideKeyboardFrom(getActivity(), getView());

                    DatabaseHelper.getInstance(context).clear();
                    // commit() writes synchronously on this worker thread, so both stores are
                    // empty before the unlocking steps after them run.
                    pref.editor().clear().commit();
                    PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();

                    if (Constants.edm != null) {
                        SAUtils.applyKNOX(context);
                        SAUtils.unlockAllAppKNOX(context, Constants.edm);
                    }

                    DeviceOwnerUtils.applyDeviceOwner(context);
                    DeviceOwnerUtils.unlockAllPackages(context);

                    hideSnackbar();

                    // The activity is finished only if the fragment is still attached when the
                    // work ends.
                    if(getActivity() != null)
                        getActivity().finish();
                });
                thread.start();
            }
        }
        else {
            // ACTION_DELETE with a package: URI asks the system to uninstall the package named by
            // R.string.application_id, and the user confirms on the system screen.
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:" + getResources().getString(R.string.application_id)));
            startActivity(intent);
        }
    }

    @OnClick(R.id.button_uninstall_cancel)
    void onCancelClick() {
        dismiss();
    }

    @OnClick(R.id.button_uninstall_confirm_code)
    void onUninstallConfirmClick(View view) {
        PrefUtils pref = new PrefUtils(getActivity());
        String recovery_code = pref.getString(R.string.pref_key_recovery_code);

        String editTextInput = editTextRecoveryCode.getText().toString();
        // equals is exact, so a stored "1234" is not matched by "1234 ". With no stored code, no
        // input matches at all, not even an empty one.
        if (recovery_code != null && editTextInput.equals(recovery_code)) {
            buttonUninstallLocker.setEnabled(true);
            // The view passed in is the confirm button, so disabling it stops any further checks
            // once the code has matched.
            view.setEnabled(false);
        } else {
            Toast.makeText(getActivity(), "Incorrect Recovery Code!", Toast.LENGTH_LONG).show();
        }
    }

}
