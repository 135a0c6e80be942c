/*
 * Shows a form of provisioning values for putting a second device under management over NFC, and
 * can also start managed-device provisioning on this device. onStart registers the fragment as the
 * NFC push callback and starts a loader whose result map becomes provisioningValues and fills the
 * form. Each edit in a text field writes back into that shared map. When a beam starts,
 * createNdefMessage turns the map plus fixed extras into a Properties text payload inside one MIME
 * record. Until the loader delivers, the map is null, so edits are ignored and no message is
 * built.
 */
package net.zalnorio.mobilocker.ui.main.fragment;

import android.accounts.Account;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.admin.MLDeviceAdminReceiver;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.LaunchIntentUtil;
import net.zalnorio.mobilocker.helper.ProvisioningValuesLoader;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

public class NfcProvisioningFragment extends Fragment implements NfcAdapter.CreateNdefMessageCallback, LoaderManager.LoaderCallbacks<Map<String, String>> {

    private static final String TAG = "NfcProvisioningFragment";

    /**
     * Request code passed to startActivityForResult when launching managed-device provisioning.
     */
    public static final int REQUEST_PROVISION_DEVICE_OWNER = 200;

    /**
     * Loader id checked in both onCreateLoader and onLoadFinished.
     */
    private static final int LOADER_PROVISIONING_VALUES = 1;
    @BindView(R.id.android_version_spinner)
    Spinner androidVersion;
    @BindView(R.id.wifi_password)
    EditText editWifiPassword;
    @BindView(R.id.wifi_security_type)
    EditText editWifiSecurityType;
    @BindView(R.id.wifi_ssid)
    EditText editWifiSsid;
    @BindView(R.id.timezone)
    EditText editTimezone;
    @BindView(R.id.locale)
    EditText editLocale;
    @BindView(R.id.package_name)
    EditText editPackageName;
    @BindView(R.id.send_wifi_checkbox)
    CheckBox sendWifiCheckbox;
    @BindView(R.id.brnDevOwn)
    Button brnDevOwn;
    /**
     * Holds the loader's own result map, not a copy, so form edits change that object. It is null
     * until onLoadFinished, and every reader checks for that.
     */
    private Map<String, String> provisioningValues;

    public NfcProvisioningFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_nfc_provisioning, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The spinner's entries come from a resource array, and createNdefMessage compares the
        // selected entry's text exactly against "Lollipop (5) or older".
        ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(getContext(), R.array.nfc_provisioning_android_version, android.R.layout.simple_spinner_item);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        androidVersion.setAdapter(spinnerArrayAdapter);

        // The device-owner button is hidden below API 21 or whenever Constants.TEST_DEVICE_OWNER
        // is true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Constants.TEST_DEVICE_OWNER) {
            brnDevOwn.setVisibility(View.GONE);
        }

    }

    @OnClick(R.id.brnDevOwn)
    void onBrnDevOwnClick() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        requestOwner();
    }

    private void requestOwner() {
        // Managed-device provisioning is only launched on API 23 and up; on 21 and 22 a click ends
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        launchProvisioning(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE, REQUEST_PROVISION_DEVICE_OWNER);
    }

    /**
     * Builds the provisioning intent with the admin component on M+ or the package name below it,
     * adds sync-auth extras, and starts it only if some activity can handle it.
     */
    private void launchProvisioning(String provisioningAction, int requestCode) {
        Activity activity = getActivity();
        Intent intent = new Intent(provisioningAction);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                    MLDeviceAdminReceiver.getComponentName(getActivity()));
        } else {
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME, getActivity()
                    .getPackageName());
        }
        Logger.log(TAG, "DeviceAdminReceiver: " + getActivity().getPackageName());
        maybeSpecifySyncAuthExtras(intent);
        // A null result means no activity handles the action; starting it anyway would throw
        // ActivityNotFoundException, so a toast is shown instead.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            startActivityForResult(intent, requestCode);
        } else {
            Toast.makeText(activity, R.string.provisioning_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds extras only when the hosting activity was launched for synchronous auth. Account
     * migration needs API 22, so older devices get a toast and no account. The admin-extras bundle
     * is attached whether or not an account was found.
     */
    private void maybeSpecifySyncAuthExtras(Intent intent) {
        Activity activity = getActivity();
        Intent launchIntent = activity.getIntent();
        if (!LaunchIntentUtil.isSynchronousAuthLaunch(launchIntent)) {
            return;
        }
        Account account = LaunchIntentUtil.getAddedAccount(launchIntent);
        if (account != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ACCOUNT_TO_MIGRATE, account);
            } else {
                Toast.makeText(activity, R.string.migration_not_supported, Toast.LENGTH_SHORT).show();
            }
        }
        PersistableBundle adminExtras = new PersistableBundle();
        LaunchIntentUtil.prepareDeviceAdminExtras(launchIntent, adminExtras);
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras);
    }

    @Override
    public void onStart() {
        super.onStart();

        FragmentActivity activity = getActivity();
        // getDefaultAdapter returns null on devices without NFC hardware, so beaming is simply not
        // offered there.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (nfcAdapter != null) {
            Logger.log(TAG, "NFC Adapter present");
            nfcAdapter.setNdefPushMessageCallback(this, activity);
        } else {
            Logger.log(TAG, "NFC Adapter NOT present");
        }

        // initLoader reuses an existing loader with this id, so after a restart the already loaded
        // map is delivered again instead of being reloaded.
        getLoaderManager().initLoader(LOADER_PROVISIONING_VALUES, null, this);
    }

    @Override
    public void onStop() {
        super.onStop();

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
        if (nfcAdapter != null) {
            // Passing null unregisters the callback, so no message is built for a peer while the
            // fragment is stopped.
            nfcAdapter.setNdefPushMessageCallback(null, getActivity());
        }
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        PrefUtils prefUtils = new PrefUtils(getContext());
        Logger.log(TAG, "CreateNdefMessage " + event.toString());

        if (provisioningValues == null) {
            return null;
        }

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final Properties props = new Properties();
        for (Map.Entry<String, String> entry : provisioningValues.entrySet()) {
            // Empty values are skipped, so clearing a field removes its key from the message.
            // Wi-Fi settings are sent only while the send-Wi-Fi box is checked.
            if (!TextUtils.isEmpty(entry.getValue()) && (sendWifiCheckbox.isChecked() || !entry.getKey().startsWith("android.app.extra.PROVISIONING_WIFI_"))) {
                String value;
                // The SSID is wrapped in double quotes unless it already both starts and ends with
                // one. For example, MyNet becomes "MyNet", while "MyNet" stays as it is.
                if (entry.getKey().equals(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID)) {
                    value = entry.getValue();
                    if (!value.startsWith("\"") || !value.endsWith("\"")) {
                        value = "\"" + value + "\"";
                    }
                } else {
                    value = entry.getValue();
                }
                props.put(entry.getKey(), value);
            }
        }

        // This is put after the loop, so on API 21+ the app's own package name replaces any
        // package name typed into the form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            props.put(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME,
                    getActivity().getPackageName());
        }

        // These two extras are set to "true" on every message, whatever the form holds.
        props.put(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION, "true");
        props.put(DevicePolicyManager.EXTRA_PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED, "true");

        // The download location comes from preferences and falls back to the default string
        // resource.
        props.put(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION,
                prefUtils
                        .getString(R.string.pref_key_device_owner_url, R.string.pref_def_device_owner_url));

        // The "Lollipop (5) or older" entry sends the SHA-1 checksum preference; any other entry
        // sends the SHA-256 one under the same key.
        if (androidVersion.getSelectedItem().toString().equals("Lollipop (5) or older")) {
            props.put(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM,
                    prefUtils
                            .getString(R.string.pref_key_device_owner_sha1, R.string.pref_def_device_owner_sha1));
        } else {
            props.put(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM,
                    prefUtils
                            .getString(R.string.pref_key_device_owner_sha256, R.string.pref_def_device_owner_sha256));
        }

        // A time from the map wins; otherwise the current epoch milliseconds at beam time are
        // sent.
        if (!props.containsKey(DevicePolicyManager.EXTRA_PROVISIONING_LOCAL_TIME)) {
            props.put(DevicePolicyManager.EXTRA_PROVISIONING_LOCAL_TIME, String.valueOf(System.currentTimeMillis()));
        }

        try {
            props.store(out, getString(R.string.nfc_comment));
            // Keep the Wi-Fi password out of the log
            Properties loggedProps = (Properties) props.clone();
            loggedProps.remove(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD);
            Logger.log(TAG, "NFC String: " + loggedProps.toString());
            NdefRecord record = NdefRecord.createMime(
                    "application/com.android.managedprovisioning",
                    out.toByteArray());
            // The payload travels as a single record of the managed-provisioning MIME type.
            NdefMessage message = new NdefMessage(new NdefRecord[]{record});
            return message;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @OnTextChanged(R.id.package_name)
    void onPackageNameChanged() {
        // Each of the six handlers forwards its field's resource id and full current text to
        // onTextChanged.
        onTextChanged(R.id.package_name, editPackageName.getText().toString());
    }

    @OnTextChanged(R.id.locale)
    void onLocaleChanged() {
        onTextChanged(R.id.locale, editLocale.getText().toString());
    }

    @OnTextChanged(R.id.timezone)
    void onTimezoneChanged() {
        onTextChanged(R.id.timezone, editTimezone.getText().toString());
    }

    @OnTextChanged(R.id.wifi_ssid)
    void onWifiSsidChanged() {
        onTextChanged(R.id.wifi_ssid, editWifiSsid.getText().toString());
    }

    @OnTextChanged(R.id.wifi_security_type)
    void onSecurityTypeChanged() {
        onTextChanged(R.id.wifi_security_type, editWifiSecurityType.getText().toString());
    }

    @OnTextChanged(R.id.wifi_password)
    void onWifiPasswordChanged() {
        onTextChanged(R.id.wifi_password, editWifiPassword.getText().toString());
    }

    /**
     * Maps a field id to its provisioning extra key and stores the text in the shared map. Wi-Fi
     * fields are stored only while the checkbox is checked, so edits made while it is unchecked
     * are dropped, but earlier values stay in the map. For example, if the password was typed with
     * the box checked, then the box is unchecked and the password retyped, the map keeps the first
     * password.
     */
    public void onTextChanged(int id, String text) {
        if (provisioningValues == null) {
            return;
        }
        // The id-to-key table is rebuilt on every call, which means on each keystroke.
        SparseArray<String> array = new SparseArray();
        array.put(R.id.package_name, DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME);
        array.put(R.id.locale, DevicePolicyManager.EXTRA_PROVISIONING_LOCALE);
        array.put(R.id.timezone, DevicePolicyManager.EXTRA_PROVISIONING_TIME_ZONE);
        array.put(R.id.wifi_ssid, DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID);
        array.put(R.id.wifi_security_type, DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SECURITY_TYPE);
        array.put(R.id.wifi_password, DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD);
        switch (id) {
            case R.id.wifi_ssid:
            case R.id.wifi_security_type:
            case R.id.wifi_password:
                if (sendWifiCheckbox.isChecked()) {
                    provisioningValues.put(array.get(id), text);
                }
                break;
            case R.id.package_name:
            case R.id.locale:
            case R.id.timezone:
                provisioningValues.put(array.get(id), text);
                break;
            default:
                break;
        }
    }

    @Override
    public Loader<Map<String, String>> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_PROVISIONING_VALUES) {
            return new ProvisioningValuesLoader(getActivity());
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Map<String, String>> loader, Map<String, String> data) {
        if (loader.getId() == LOADER_PROVISIONING_VALUES) {
            // The map must be assigned before the setText calls below. Those calls fire the text
            // watchers, whose writes would otherwise be ignored because the map is still null.
            // With the map set, each loaded value is written back unchanged.
            provisioningValues = data;
            editPackageName.setText(data.get(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME));
            editLocale.setText(data.get(DevicePolicyManager.EXTRA_PROVISIONING_LOCALE));
            editTimezone.setText(data.get(DevicePolicyManager.EXTRA_PROVISIONING_TIME_ZONE));
            editWifiSsid.setText(data.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID));
            editWifiSecurityType.setText(data.get(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SECURITY_TYPE));
            // The password field is cleared, not filled. Its watcher then stores "" when the Wi-Fi
            // box is checked, and createNdefMessage skips empty values, so no password is sent
            // until one is typed.
            editWifiPassword.setText(null);
        }
    }

    @Override
    public void onLoaderReset(Loader<Map<String, String>> loader) {

    }

}
