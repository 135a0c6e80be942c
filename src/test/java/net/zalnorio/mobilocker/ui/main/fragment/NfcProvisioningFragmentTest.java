package net.zalnorio.mobilocker.ui.main.fragment;

import static android.app.admin.DevicePolicyManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import net.zalnorio.mobilocker.MainActivity;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.admin.MLDeviceAdminReceiver;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.service.LockOverlayService;
import net.zalnorio.mobilocker.ui.main.adapter.navigation.NavigationElement;

@RunWith(RobolectricTestRunner.class)
public class NfcProvisioningFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Test
    public void loadedDeviceValuesAndEditsMakeTheProvisioningRecord() throws Exception {
        new PrefUtils(app).put(R.string.pref_key_device_owner_sha1, "sha-1")
                .putString(app.getString(R.string.pref_key_device_owner_sha256), "sha-256").apply();
        NfcProvisioningFragment nfc = open();
        assertEquals(app.getPackageName(), nfc.editPackageName.getText().toString());
        assertEquals(Locale.getDefault().toString(), nfc.editLocale.getText().toString());
        assertEquals(TimeZone.getDefault().getID(), nfc.editTimezone.getText().toString());
        assertEquals("", nfc.editWifiSsid.getText().toString());

        nfc.editLocale.setText("de_DE");
        nfc.editWifiPassword.setText("ignored");
        nfc.sendWifiCheckbox.setChecked(true);
        nfc.editWifiSsid.setText("Home");
        Properties record = record(nfc);
        assertEquals("de_DE", record.get(EXTRA_PROVISIONING_LOCALE));
        assertEquals("\"Home\"", record.get(EXTRA_PROVISIONING_WIFI_SSID));
        assertFalse(record.containsKey(EXTRA_PROVISIONING_WIFI_PASSWORD));
        assertEquals("true", record.get(EXTRA_PROVISIONING_SKIP_ENCRYPTION));
        assertEquals("sha-1", record.get(EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM));
        nfc.sendWifiCheckbox.setChecked(false);
        assertFalse(record(nfc).containsKey(EXTRA_PROVISIONING_WIFI_SSID));

        nfc.androidVersion.setSelection(1);
        assertEquals("sha-256", record(nfc).get(EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM));
    }

    @Test
    public void deviceOwnerButtonStartsProvisioningOnlyWhereSupported() throws Exception {
        NfcProvisioningFragment nfc = open();
        nfc.brnDevOwn.performClick();
        idle();
        assertEquals(app.getString(R.string.provisioning_not_supported), ShadowToast.getTextOfLatestToast());

        Intent provision = new Intent(ACTION_PROVISION_MANAGED_DEVICE);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.managedprovisioning";
        info.activityInfo.name = "ProvisioningActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(provision, info);
        nfc.brnDevOwn.performClick();
        idle();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ACTION_PROVISION_MANAGED_DEVICE, started.getAction());
        assertEquals(MLDeviceAdminReceiver.getComponentName(app),
                started.getParcelableExtra(EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));
    }

    @Test
    public void leavingTheScreenWithdrawsTheNfcCallback() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcProvisioningFragment nfc = open();
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(main));
        assertEquals(nfc, adapter.getNdefPushMessageCallback());
        main.navigateToFragment(NavigationElement.TYPE_APPS);
        idle();
        assertNull(adapter.getNdefPushMessageCallback());
    }

    private NfcProvisioningFragment open() throws InterruptedException {
        new PrefUtils(app).put(R.string.pref_key_eula_accepted, true).apply();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("idgenerated", "device-1").commit();
        Intent overlay = new Intent(app, LockOverlayService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(overlay.getComponent(),
                Robolectric.buildService(LockOverlayService.class, overlay).create().get().onBind(overlay));
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        main.navigateToFragment(NavigationElement.TYPE_NFC_PROVISIONING);
        NfcProvisioningFragment nfc = null;
        for (int i = 0; i < 5000 && (nfc == null || nfc.editPackageName.length() == 0); i++) {
            idle();
            nfc = (NfcProvisioningFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
            Thread.sleep(2);
        }
        return nfc;
    }

    private static Properties record(NfcProvisioningFragment nfc) throws Exception {
        NfcEvent event = ReflectionHelpers.callConstructor(NfcEvent.class,
                ClassParameter.from(NfcAdapter.class, null), ClassParameter.from(byte.class, (byte) 0));
        NdefRecord record = nfc.createNdefMessage(event).getRecords()[0];
        assertEquals("application/com.android.managedprovisioning", new String(record.getType(), "US-ASCII"));
        Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(record.getPayload()));
        return properties;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
