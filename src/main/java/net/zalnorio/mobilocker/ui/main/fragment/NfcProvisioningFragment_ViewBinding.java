/*
 * Connects the fragment's view fields and handlers to views found under a given root. The
 * constructor looks up each view, checks its type, and assigns it to the fragment. It attaches a
 * text watcher to each of the six edit fields that forwards every change to the matching fragment
 * handler, plus a debounced click listener on the button. It keeps the views and watchers so
 * unbind can detach them and clear the fragment's fields. Calling unbind a second time throws.
 */
package net.zalnorio.mobilocker.ui.main.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.zalnorio.mobilocker.R;

public class NfcProvisioningFragment_ViewBinding implements Unbinder {
  /**
   * This is null after unbind, and unbind uses that to detect a repeated call.
   */
  private NfcProvisioningFragment target;

  /**
   * Each watched view is stored with its watcher because removeTextChangedListener needs the exact
   * watcher instance that was added.
   */
  private View packageNameView;

  private TextWatcher packageNameWatcher;

  private View localeView;

  private TextWatcher localeWatcher;

  private View timezoneView;

  private TextWatcher timezoneWatcher;

  private View wifiSsidView;

  private TextWatcher wifiSsidWatcher;

  private View wifiSecurityTypeView;

  private TextWatcher wifiSecurityTypeWatcher;

  private View wifiPasswordView;

  private TextWatcher wifiPasswordWatcher;

  private View deviceOwnerButtonView;

  @UiThread
  public NfcProvisioningFragment_ViewBinding(final NfcProvisioningFragment target,
      View source) {
    this.target = target;

    View view;
    TextWatcher watcher;
    // findRequiredView throws if the id is missing from the layout, and castView throws if the
    // view is not an EditText. The description string names the field in that error.
    view = Utils.findRequiredView(source, R.id.package_name, "field 'editPackageName' and method 'onPackageNameChanged'");
    target.editPackageName = Utils.castView(view, R.id.package_name, "field 'editPackageName'", EditText.class);
    packageNameView = view;
    // Only onTextChanged forwards to the fragment. It fires for programmatic setText as well as
    // typing, which is why loading values in onLoadFinished runs the fragment's handlers.
    watcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onPackageNameChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) { }

      @Override
      public void afterTextChanged(Editable p0) { }
    };
    packageNameWatcher = watcher;
    ((TextView) view).addTextChangedListener(watcher);
    view = Utils.findRequiredView(source, R.id.locale, "field 'editLocale' and method 'onLocaleChanged'");
    target.editLocale = Utils.castView(view, R.id.locale, "field 'editLocale'", EditText.class);
    localeView = view;
    watcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onLocaleChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) { }

      @Override
      public void afterTextChanged(Editable p0) { }
    };
    localeWatcher = watcher;
    ((TextView) view).addTextChangedListener(watcher);
    view = Utils.findRequiredView(source, R.id.timezone, "field 'editTimezone' and method 'onTimezoneChanged'");
    target.editTimezone = Utils.castView(view, R.id.timezone, "field 'editTimezone'", EditText.class);
    timezoneView = view;
    watcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onTimezoneChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) { }

      @Override
      public void afterTextChanged(Editable p0) { }
    };
    timezoneWatcher = watcher;
    ((TextView) view).addTextChangedListener(watcher);
    view = Utils.findRequiredView(source, R.id.wifi_ssid, "field 'editWifiSsid' and method 'onWifiSsidChanged'");
    target.editWifiSsid = Utils.castView(view, R.id.wifi_ssid, "field 'editWifiSsid'", EditText.class);
    wifiSsidView = view;
    watcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onWifiSsidChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) { }

      @Override
      public void afterTextChanged(Editable p0) { }
    };
    wifiSsidWatcher = watcher;
    ((TextView) view).addTextChangedListener(watcher);
    view = Utils.findRequiredView(source, R.id.wifi_security_type, "field 'editWifiSecurityType' and method 'onSecurityTypeChanged'");
    target.editWifiSecurityType = Utils.castView(view, R.id.wifi_security_type, "field 'editWifiSecurityType'", EditText.class);
    wifiSecurityTypeView = view;
    watcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onSecurityTypeChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) { }

      @Override
      public void afterTextChanged(Editable p0) { }
    };
    wifiSecurityTypeWatcher = watcher;
    ((TextView) view).addTextChangedListener(watcher);
    view = Utils.findRequiredView(source, R.id.wifi_password, "field 'editWifiPassword' and method 'onWifiPasswordChanged'");
    target.editWifiPassword = Utils.castView(view, R.id.wifi_password, "field 'editWifiPassword'", EditText.class);
    wifiPasswordView = view;
    watcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onWifiPasswordChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) { }

      @Override
      public void afterTextChanged(Editable p0) { }
    };
    wifiPasswordWatcher = watcher;
    ((TextView) view).addTextChangedListener(watcher);
    // The checkbox and spinner are only read by the fragment and get no listeners, so no view
    // reference is kept for them.
    target.sendWifiCheckbox = Utils.findRequiredViewAsType(source, R.id.send_wifi_checkbox, "field 'sendWifiCheckbox'", CheckBox.class);
    target.androidVersion = Utils.findRequiredViewAsType(source, R.id.android_version_spinner, "field 'androidVersion'", Spinner.class);
    view = Utils.findRequiredView(source, R.id.brnDevOwn, "field 'brnDevOwn' and method 'onBrnDevOwnClick'");
    target.brnDevOwn = Utils.castView(view, R.id.brnDevOwn, "field 'brnDevOwn'", Button.class);
    deviceOwnerButtonView = view;
    // The debouncing listener ignores further clicks until the main loop has moved on, so a quick
    // double tap cannot start provisioning twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBrnDevOwnClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    NfcProvisioningFragment target = this.target;
    // The target is read and cleared first, so a second unbind fails here before touching views
    // that are already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, the fragment's view fields are null. Any handler still reaching them, such as a
    // late NFC callback reading sendWifiCheckbox, would hit a null reference.
    target.editPackageName = null;
    target.editLocale = null;
    target.editTimezone = null;
    target.editWifiSsid = null;
    target.editWifiSecurityType = null;
    target.editWifiPassword = null;
    target.sendWifiCheckbox = null;
    target.androidVersion = null;
    target.brnDevOwn = null;

    ((TextView) packageNameView).removeTextChangedListener(packageNameWatcher);
    packageNameWatcher = null;
    packageNameView = null;
    ((TextView) localeView).removeTextChangedListener(localeWatcher);
    localeWatcher = null;
    localeView = null;
    ((TextView) timezoneView).removeTextChangedListener(timezoneWatcher);
    timezoneWatcher = null;
    timezoneView = null;
    ((TextView) wifiSsidView).removeTextChangedListener(wifiSsidWatcher);
    wifiSsidWatcher = null;
    wifiSsidView = null;
    ((TextView) wifiSecurityTypeView).removeTextChangedListener(wifiSecurityTypeWatcher);
    wifiSecurityTypeWatcher = null;
    wifiSecurityTypeView = null;
    ((TextView) wifiPasswordView).removeTextChangedListener(wifiPasswordWatcher);
    wifiPasswordWatcher = null;
    wifiPasswordView = null;

    // Clearing the click listener releases the anonymous listener, which holds a reference to the
    // fragment.
    deviceOwnerButtonView.setOnClickListener(null);
    deviceOwnerButtonView = null;
  }
}
