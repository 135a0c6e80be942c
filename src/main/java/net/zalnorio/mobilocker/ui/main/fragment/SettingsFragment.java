package net.zalnorio.mobilocker.ui.main.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.PerformChecks;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.ui.main.notification.AccessibilityNotification;

/**
 * The settings screen: the check interval and the status notification options, kept in the app's
 * settings file (PrefUtils) where LockerApplication and AccessibilityNotification read them.
 */
public class SettingsFragment extends Fragment {
    private static final String TAG = "SettingsFragment";

    private PrefUtils prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        prefs = new PrefUtils(getActivity());

        EditText interval = view.findViewById(R.id.settings_check_interval);
        // The stored text is shown, or the normal performance value when nothing is stored.
        interval.setText(prefs.getString(R.string.pref_key_performance, R.string.pref_val_perf_normal));
        interval.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                // Every keystroke is parsed. Text that is not a number, such as a lone "-", leaves
                // both Constants.INTERVAL and the stored value unchanged.
                try {
                    // As LockerApplication.init reads it: an empty value means 0.
                    Constants.INTERVAL = value.isEmpty() ? 0 : Long.parseLong(value);
                    // The text is stored as typed, so the field shows it again unchanged.
                    prefs.put(R.string.pref_key_performance, value).apply();
                    Logger.log(TAG, "Check interval: " + Constants.INTERVAL);
                } catch (NumberFormatException e) {
                    Logger.log(TAG, "Check interval not stored, not a number: " + value);
                }
            }
        });

        // Each option's default comes from a bool resource.
        bindNotificationOption(view, R.id.settings_show_notification, R.string.pref_key_show_notification, R.bool.pref_def_show_notification);
        bindNotificationOption(view, R.id.settings_hide_notification_icon, R.string.pref_key_hide_notification_icon, R.bool.pref_def_hide_notification_icon);
        return view;
    }

    /**
     * A check box kept in step with a boolean setting; a change re-posts the status notification.
     */
    private void bindNotificationOption(View view, int viewId, final int keyResId, int defResId) {
        CheckBox checkBox = view.findViewById(viewId);
        checkBox.setChecked(prefs.getBoolean(keyResId, defResId));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The value is stored before the notification is re-posted, so the notification
                // reads the new value.
                prefs.put(keyResId, isChecked).apply();
                // The notification is re-posted with the current accessibility state.
                AccessibilityNotification.showNotification(buttonView.getContext(),
                        PerformChecks.checkAccessibilitySettings(buttonView.getContext()));
            }
        });
    }
}
