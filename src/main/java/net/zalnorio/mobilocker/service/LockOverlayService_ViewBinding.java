package net.zalnorio.mobilocker.service;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.zalnorio.mobilocker.R;

/**
 * Binds the lock screen's views (layout_alias_locker) into LockOverlayService's fields and its two
 * click handlers: the device-id email and the VPN start button.
 */
public class LockOverlayService_ViewBinding implements Unbinder {
  private LockOverlayService target;

  private View sendUidEmailView;
  private View startVpnView;

  /**
   * The required lookups throw if a view is missing from the layout. lockView is optional and may
   * be null.
   */
  public LockOverlayService_ViewBinding(final LockOverlayService target, View source) {
    this.target = target;

    View view;
    target.container = Utils.findRequiredViewAsType(source, R.id.lock_container, "field 'container'", RelativeLayout.class);
    target.lockView = Utils.findOptionalViewAsType(source, R.id.lock_lockview, "field 'lockView'", ViewGroup.class);
    target.viewBackground = Utils.findRequiredViewAsType(source, R.id.lock_iv_background, "field 'viewBackground'", ImageView.class);
    target.viewTitle = Utils.findRequiredViewAsType(source, R.id.lock_tv_title, "field 'viewTitle'", TextView.class);
    target.viewMessage = Utils.findRequiredViewAsType(source, R.id.lock_tv_footer, "field 'viewMessage'", TextView.class);
    target.viewServer = Utils.findRequiredViewAsType(source, R.id.lock_tv_server, "field 'viewServer'", TextView.class);
    target.footerButtons = Utils.findRequiredViewAsType(source, R.id.lock_footer_buttons, "field 'footerButtons'", LinearLayout.class);
    target.leftButton = Utils.findRequiredViewAsType(source, R.id.lock_footer_b_left, "field 'leftButton'", Button.class);
    target.rightButton = Utils.findRequiredViewAsType(source, R.id.lock_footer_b_right, "field 'rightButton'", Button.class);
    target.changeLauncherButton = Utils.findRequiredViewAsType(source, R.id.changeLauncherButton, "field 'changeLauncherButton'", Button.class);
    target.recoveryButton = Utils.findRequiredViewAsType(source, R.id.recoveryButton, "field 'recoveryButton'", Button.class);
    // The view is found once and used both as a field and as a click target. It is kept so that
    // unbind can remove its listener.
    view = Utils.findRequiredView(source, R.id.send_uid_email, "field 'sendUidEmail' and method 'setSendUidEmail'");
    target.sendUidEmail = Utils.castView(view, R.id.send_uid_email, "field 'sendUidEmail'", Button.class);
    sendUidEmailView = view;
    // The debouncing listener ignores a click that follows another before it has been handled, so
    // a quick double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setSendUidEmail();
      }
    });
    target.installLauncherButton = Utils.findRequiredViewAsType(source, R.id.lockerInstallLauncherButton, "field 'installLauncherButton'", Button.class);
    target.appIcon = Utils.findRequiredViewAsType(source, R.id.lock_iv_app_icon, "field 'appIcon'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.start_vpn, "field 'startVpnButton' and method 'OnVpnStartClicked'");
    target.startVpnButton = Utils.castView(view, R.id.start_vpn, "field 'startVpnButton'", Button.class);
    startVpnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnVpnStartClicked();
      }
    });
    target.vpnButtonContainer = Utils.findRequiredView(source, R.id.start_vpn_view, "field 'vpnButtonContainer'");
  }

  @Override
  public void unbind() {
    // unbind works once. A second call throws because target is already null.
    LockOverlayService target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so a repeated call fails at the check above.
    this.target = null;

    target.container = null;
    target.lockView = null;
    target.viewBackground = null;
    target.viewTitle = null;
    target.viewMessage = null;
    target.viewServer = null;
    target.footerButtons = null;
    target.leftButton = null;
    target.rightButton = null;
    target.changeLauncherButton = null;
    target.recoveryButton = null;
    target.sendUidEmail = null;
    target.installLauncherButton = null;
    target.appIcon = null;
    target.startVpnButton = null;
    target.vpnButtonContainer = null;

    // The listeners are removed so the views no longer reach the target through them.
    sendUidEmailView.setOnClickListener(null);
    sendUidEmailView = null;
    startVpnView.setOnClickListener(null);
    startVpnView = null;
  }
}
