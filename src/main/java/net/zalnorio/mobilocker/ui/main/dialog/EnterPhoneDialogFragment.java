package net.zalnorio.mobilocker.ui.main.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;

/**
 * Asks for this device's phone number and keeps it as DEVICE_PHONE_NUMBER in the default
 * preferences and in Constants. An empty number is refused and the dialog stays open.
 */
public class EnterPhoneDialogFragment extends DialogFragment {
    private static final String TAG = "EnterPhoneDialogFragment";

    /**
     * Anything that reads the number must use this same key in the default preferences.
     */
    private static final String PREF_DEVICE_PHONE_NUMBER = "DEVICE_PHONE_NUMBER";

    public static EnterPhoneDialogFragment newInstance() {
        return new EnterPhoneDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_enter_phone, null);
        final EditText phoneNumber = view.findViewById(R.id.phone_number);
        // The positive button gets a null listener here. A listener set through the builder closes
        // the dialog on every click, including on a refused number.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_phone_title)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .create();
        // Set once shown, so that a refused number does not close the dialog.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // The button exists only once the dialog is shown, so the listener is set inside
                // onShow.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The number is trimmed first, so a number of only spaces counts as empty.
                        if (save(phoneNumber.getText().toString().trim())) {
                            dismiss();
                        } else {
                            // The dialog stays open with the error on the field until a number is
                            // given or the dialog is cancelled.
                            phoneNumber.setError(getString(R.string.dialog_phone_empty));
                        }
                    }
                });
            }
        });
        return dialog;
    }

    private boolean save(String number) {
        if (TextUtils.isEmpty(number)) {
            Logger.log(TAG, "Empty phone number refused");
            return false;
        }
        // apply writes in the background. Constants is set as well so the number can be used at
        // once in this process.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putString(PREF_DEVICE_PHONE_NUMBER, number).apply();
        Constants.DEVICE_PHONE_NUMBER = number;
        return true;
    }
}
