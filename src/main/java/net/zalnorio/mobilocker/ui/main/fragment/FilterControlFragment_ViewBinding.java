/*
 * Connects a FilterControlFragment's four switches and six text views to views looked up by id in
 * a layout. It also forwards each switch's checked changes to the fragment's matching handler. The
 * constructor finds and casts every required view and stores it on the target. For each switch it
 * also keeps the view and installs a listener. unbind reverses this exactly once: it clears the
 * fragment's fields and detaches the listeners, and a second call throws IllegalStateException.
 */
package net.zalnorio.mobilocker.ui.main.fragment;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.zalnorio.mobilocker.R;

public class FilterControlFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being filled in; unbind sets it to null, which is how a repeated unbind is
   * detected.
   */
  private FilterControlFragment target;

  /**
   * Kept only so unbind can remove the listener set on this switch; the other three View fields
   * play the same role for their switches.
   */
  private View vpnView;

  private View proxyView;

  private View vpnBypassView;

  private View localBypassView;

  public FilterControlFragment_ViewBinding(final FilterControlFragment target, View source) {
    this.target = target;

    View view;
    // The description string names the field and handler this view serves, for the error reported
    // when the id is absent from the layout.
    view = Utils.findRequiredView(source, R.id.vpn, "field 'vpn' and method 'onVpnCheckedChanged'");
    target.vpn = Utils.castView(view, R.id.vpn, "field 'vpn'", SwitchCompat.class);
    vpnView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // CompoundButton calls this for programmatic setChecked changes as well as taps, so the
        // fragment handler runs on any real state change.
        target.onVpnCheckedChanged(isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.proxy, "field 'proxy' and method 'onProxyCheckedChanged'");
    target.proxy = Utils.castView(view, R.id.proxy, "field 'proxy'", SwitchCompat.class);
    proxyView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.onProxyCheckedChanged(isChecked);
      }
    });
    // Text views get no listener, so they are looked up and cast in one call and no view reference
    // is kept for unbind.
    target.proxyDescription = Utils.findRequiredViewAsType(source, R.id.proxy_by_pass_description, "field 'proxyDescription'", TextView.class);
    target.proxyLabel = Utils.findRequiredViewAsType(source, R.id.proxy_label, "field 'proxyLabel'", TextView.class);
    view = Utils.findRequiredView(source, R.id.vpn_bypass, "field 'vpnByPass' and method 'onVpnBypassCheckedChanged'");
    target.vpnByPass = Utils.castView(view, R.id.vpn_bypass, "field 'vpnByPass'", SwitchCompat.class);
    vpnBypassView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.onVpnBypassCheckedChanged(isChecked);
      }
    });
    target.vpnBypassHint = Utils.findRequiredViewAsType(source, R.id.vpn_bypass_hint, "field 'vpnBypassHint'", TextView.class);
    target.vpnBypassLabel = Utils.findRequiredViewAsType(source, R.id.vpn_bypass_label, "field 'vpnBypassLabel'", TextView.class);
    view = Utils.findRequiredView(source, R.id.local_filtering_bypass_switch, "field 'localBypassSwitch' and method 'onLocalBypassCheckedChanged'");
    target.localBypassSwitch = Utils.castView(view, R.id.local_filtering_bypass_switch, "field 'localBypassSwitch'", SwitchCompat.class);
    localBypassView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.onLocalBypassCheckedChanged(isChecked);
      }
    });
    target.localBypassHint = Utils.findRequiredViewAsType(source, R.id.local_filtering_bypass_description, "field 'localBypassHint'", TextView.class);
    target.localBypassLabel = Utils.findRequiredViewAsType(source, R.id.local_filtering_bypass_label, "field 'localBypassLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    FilterControlFragment target = this.target;
    // Reading and nulling target first turns a second unbind into an immediate failure instead of
    // a partial re-clear.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fragment's fields lets the views be released while the fragment itself lives on.
    target.vpn = null;
    target.proxy = null;
    target.proxyDescription = null;
    target.proxyLabel = null;
    target.vpnByPass = null;
    target.vpnBypassHint = null;
    target.vpnBypassLabel = null;
    target.localBypassSwitch = null;
    target.localBypassHint = null;
    target.localBypassLabel = null;

    ((CompoundButton) vpnView).setOnCheckedChangeListener(null);
    vpnView = null;
    ((CompoundButton) proxyView).setOnCheckedChangeListener(null);
    proxyView = null;
    ((CompoundButton) vpnBypassView).setOnCheckedChangeListener(null);
    vpnBypassView = null;
    ((CompoundButton) localBypassView).setOnCheckedChangeListener(null);
    localBypassView = null;
  }
}
