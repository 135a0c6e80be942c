/*
 * Shows a setup dialog that lists the permissions and grants the app needs, marks each with a red
 * warning or a green tick, and lets the user open the matching system settings screen.
 * onCreateView inflates and binds the layout, sets dismissable to true, then runs the four setup
 * methods in turn, and each of them may clear that shared flag. The final value of the flag
 * decides whether the dismiss button is enabled. Clicks start system screens through the hosting
 * activity, so their results are delivered to that activity and not to this fragment. The back key
 * is intercepted so it never closes the dialog.
 */
package net.zalnorio.mobilocker.ui.main.dialog;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.admin.MLDeviceAdminReceiver;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.DrawableUtil;
import net.zalnorio.mobilocker.helper.debug.Logger;

public class SetupDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener {
    private static final String TAG = "SetupDialogFragment";
    /**
     * Static, so every instance shares it; it is written in onDeviceAdminClick just before the
     * confirmation dialog whose Proceed button reads it.
     */
    private static ComponentName adminMobiLocker;
    @BindView(R.id.button_usage_stats_access)
    Button usageStatsAccessButton;
    @BindView(R.id.button_accessibility_access)
    Button accessibilityAccessButton;
    @BindView(R.id.button_overlay_access)
    Button overlayAccessButton;
    @BindView(R.id.button_device_admin)
    Button deviceAdminButton;
    @BindView(R.id.button_device_owner)
    Button deviceOwnerButton;
    @BindView(R.id.button_set_password)
    Button setPasswordButton;
    @BindView(R.id.button_knox_access)
    Button knoxAccessButton;
    @BindView(R.id.dismiss)
    Button dismissButton;
    /**
     * Set to true at the start of onCreateView and only ever cleared by the setup methods; it is
     * read once, at the end of onCreateView, to enable or disable the dismiss button.
     */
    private boolean dismissable;
    private DevicePolicyManager devicePolicyManager;
    /**
     * Counts back key-up events, going from 0 to at most 1; it is never reset, so once one back
     * press has been seen every later press goes to the home screen.
     */
    private int backButtonCount = 0;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle bundle) {
        // Routes the dialog's key events to onKey below, which consumes the back key.
        getDialog().setOnKeyListener(this);
        final View view = layoutInflater.inflate(R.layout.fragment_setup, viewGroup, false);
        // Fills the @BindView fields; the setup methods below use these buttons, so binding must
        // come first.
        ButterKnife.bind(this, view);

        Logger.log(TAG, "Creating Setup Fragment");

        getDialog().setTitle(R.string.setup_requirements);

        // Set before the setup calls because each of them can only clear it; setting it after them
        // would discard their result.
        dismissable = true;

        setupUsageStatsButton();

        setupAccessibilityAccessButton();

        setupOverlayAccessButton();

        setupDeviceAdminButton();

        // These three buttons are hidden in every case and have no click handlers in this class.
        deviceOwnerButton.setVisibility(View.GONE);
        setPasswordButton.setVisibility(View.GONE);
        knoxAccessButton.setVisibility(View.GONE);

        // Enabled only if no setup method cleared dismissable; for example, on API 23 with
        // TEST_OVERLAY_PERMISSIONS false, setupOverlayAccessButton clears it and this button stays
        // disabled.
        dismissButton.setEnabled(dismissable);

        return view;
    }

    // Back key never dismisses the dialog; after the first press it sends the user to the home screen
    @Override
    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the key-up counts, so one press is counted once.
            if (event.getAction() != KeyEvent.ACTION_UP) {
                return true;
            }
            // On the first key-up the count is 0, so it only becomes 1; on the second and every
            // later key-up the home screen is launched, and the dialog stays open behind it.
            if (backButtonCount >= 1) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                backButtonCount++;
            }
            // Returning true in every back-key branch consumes the event, so the dialog's default
            // cancel-on-back never runs.
            return true;
        }
        // Every other key falls through to the dialog's normal handling.
        return false;
    }

    private void setupUsageStatsButton() {
        // The warning needs all three conditions: TEST_USAGE_STATS false, IS_KINDLE false and API
        // 21 or higher. Otherwise the step counts as done and its button is disabled so it can't
        // be clicked.
        if (!Constants.TEST_USAGE_STATS && !Constants.IS_KINDLE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Logger.log(TAG, "Setting Dismissable false: 1");
            // The same pattern appears in each setup method: either a tinted warning icon to the
            // left of the text with the button left enabled, or a tinted tick with the button
            // disabled.
            final Drawable warningDrawable = DrawableUtil.changeDrawableColor(R.drawable.ic_warning_white_24dp, android.R.color.holo_red_light, getActivity());
            usageStatsAccessButton.setCompoundDrawablesWithIntrinsicBounds(warningDrawable, null, null, null);
            dismissable = false;
        } else {
            final Drawable tickDrawable = DrawableUtil.changeDrawableColor(R.drawable.ic_done_white_24dp, android.R.color.holo_green_light, getActivity());
            usageStatsAccessButton.setCompoundDrawablesWithIntrinsicBounds(tickDrawable, null, null, null);
            usageStatsAccessButton.setEnabled(false);
        }
    }

    @OnClick(R.id.button_usage_stats_access)
    void onUsageStatsAccessClick() {
        final Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // Started from the activity, so the activity's onActivityResult receives request code
        // 1235; the icons in this dialog are set only in onCreateView.
        getActivity().startActivityForResult(intent, 1235);
    }

    private void setupAccessibilityAccessButton() {
        // The button is shown only when the API is 15 or higher, TEST_DEVICE_ADMIN is true and
        // TEST_ACCESSIBILITY_SETTINGS is false. In every other case it is hidden, so it neither
        // warns nor blocks dismissal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Constants.TEST_DEVICE_ADMIN && !Constants.TEST_ACCESSIBILITY_SETTINGS) {
            if (!Constants.TEST_ACCESSIBILITY_SETTINGS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                Logger.log(TAG, "SDK_INT: " + Build.VERSION.SDK_INT);
                Logger.log(TAG, "Minimum Access: " + 15);
                Logger.log(TAG, "Device Admin: " + Constants.TEST_DEVICE_ADMIN);
                Logger.log(TAG, "SetupDialogFragment: Constants.TEST_ACCESSIBILITY_SETTINGS: " + Constants.TEST_ACCESSIBILITY_SETTINGS);
                Logger.log(TAG, "Setting Dismissable false: 2");
                final Drawable warningDrawable = DrawableUtil.changeDrawableColor(R.drawable.ic_warning_white_24dp, android.R.color.holo_red_light, getActivity());
                accessibilityAccessButton.setCompoundDrawablesWithIntrinsicBounds(warningDrawable, null, null, null);
                dismissable = false;
            } else {
                final Drawable tickDrawable = DrawableUtil.changeDrawableColor(R.drawable.ic_done_white_24dp, android.R.color.holo_green_light, getActivity());
                accessibilityAccessButton.setCompoundDrawablesWithIntrinsicBounds(tickDrawable, null, null, null);
                accessibilityAccessButton.setEnabled(false);
            }
        } else {
            accessibilityAccessButton.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.button_accessibility_access)
    void onAccessibilityAccessClick() {
        final Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
        getActivity().startActivityForResult(intent, 1236);
    }

    private void setupOverlayAccessButton() {
        // Only API 23 and above with TEST_OVERLAY_PERMISSIONS false produces the warning; older
        // releases are shown as done.
        if (!Constants.TEST_OVERLAY_PERMISSIONS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.log(TAG, "Setting Dismissable false: 3");
            dismissable = false;
            final Drawable warningDrawable = DrawableUtil.changeDrawableColor(R.drawable.ic_warning_white_24dp, android.R.color.holo_red_light, getActivity());
            overlayAccessButton.setCompoundDrawablesWithIntrinsicBounds(warningDrawable, null, null, null);
        } else {
            final Drawable tickDrawable = DrawableUtil.changeDrawableColor(R.drawable.ic_done_white_24dp, android.R.color.holo_green_light, getActivity());
            overlayAccessButton.setCompoundDrawablesWithIntrinsicBounds(tickDrawable, null, null, null);
            overlayAccessButton.setEnabled(false);
        }
    }

    @OnClick(R.id.button_overlay_access)
    void onOverlayAccessClick() {
        // The package: URI scopes the overlay settings screen to the id from the application_id
        // string resource, and the result returns to the activity as request code 1234.
        final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getString(R.string.application_id)));
        getActivity().startActivityForResult(intent, 1234);
    }

    private void setupDeviceAdminButton() {
        // Unlike the other steps, this one depends on the flag alone, with no API level check.
        if (!Constants.TEST_DEVICE_ADMIN) {
            Logger.log(TAG, "Setting Dismissable false: 4");
            dismissable = false;
            final Drawable warningDrawable = DrawableUtil.changeDrawableColor(R.drawable.ic_warning_white_24dp, android.R.color.holo_red_light, getActivity());
            deviceAdminButton.setCompoundDrawablesWithIntrinsicBounds(warningDrawable, null, null, null);
        } else {
            final Drawable tickDrawable = DrawableUtil.changeDrawableColor(R.drawable.ic_done_white_24dp, android.R.color.holo_green_light, getActivity());
            deviceAdminButton.setCompoundDrawablesWithIntrinsicBounds(tickDrawable, null, null, null);
            deviceAdminButton.setEnabled(false);
        }
    }

    @OnClick(R.id.button_device_admin)
    void onDeviceAdminClick() {
        // Both values are looked up again on every click; the component names
        // MLDeviceAdminReceiver, which the system activation screen receives through
        // EXTRA_DEVICE_ADMIN.
        devicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        adminMobiLocker = new ComponentName(getActivity(),
                MLDeviceAdminReceiver.class);

        // A non-cancelable confirmation comes first, so back or a tap outside cannot close it;
        // only Proceed or Cancel can.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.device_admin_activation)
                .setMessage(getResources().getString(R.string.device_admin_request_message))
                .setCancelable(false)
                .setPositiveButton(R.string.proceed,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The confirmation is dismissed before the system screen is
                                // launched, so it is not still showing when the user returns.
                                dialog.dismiss();
                                Logger.log(TAG, "Requesting Device Admin");
                                Intent intent = new Intent(
                                        DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                                intent.putExtra(
                                        DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                                        adminMobiLocker);
                                // The system shows this explanation text on its activation screen,
                                // and it is built from PACKAGE_NAME.
                                intent.putExtra(
                                        DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                                        Constants.PACKAGE_NAME
                                                + " must be set as a device admin to function.");
                                // Request code 47 goes to the hosting activity's onActivityResult.
                                getActivity().startActivityForResult(intent, 47);
                            }
                        }).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only closes the confirmation; the setup dialog and its icons stay
                        // as they were.
                        dialog.cancel();
                    }
                }).show();
    }

    @OnClick(R.id.dismiss)
    void onDismissClick() {
        // Reachable only when dismissButton is enabled, that is, when dismissable stayed true
        // through onCreateView.
        dismiss();
    }
}
