/*
 * Connects SetupDialogFragment's Button fields to views in its inflated layout and routes clicks
 * on five of them to the fragment's handler methods. The constructor looks up each id, casts the
 * view to Button and stores it on the target. For each clickable view it also keeps a reference,
 * so unbind can later detach that view's listener. unbind undoes all of this once and throws on a
 * second call.
 */
package net.zalnorio.mobilocker.ui.main.dialog;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.zalnorio.mobilocker.R;

public class SetupDialogFragment_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind, which sets it to null and uses that to detect a
     * repeated call.
     */
    private SetupDialogFragment target;

    /**
     * Kept only for the views that have click listeners, so that unbind can remove those
     * listeners; the three hidden buttons need no such field.
     */
    private View usageStatsAccessView;
    private View accessibilityAccessView;
    private View overlayAccessView;
    private View deviceAdminView;
    private View dismissView;

    public SetupDialogFragment_ViewBinding(final SetupDialogFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws if the id is missing from the layout, and the description string
        // names the field and method in that error.
        view = Utils.findRequiredView(source, R.id.button_usage_stats_access, "field 'usageStatsAccessButton' and method 'onUsageStatsAccessClick'");
        target.usageStatsAccessButton = Utils.castView(view, R.id.button_usage_stats_access, "field 'usageStatsAccessButton'", Button.class);
        usageStatsAccessView = view;
        // DebouncingOnClickListener filters rapid repeated clicks before it calls doClick, so a
        // double tap does not start two settings screens.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onUsageStatsAccessClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.button_accessibility_access, "field 'accessibilityAccessButton' and method 'onAccessibilityAccessClick'");
        target.accessibilityAccessButton = Utils.castView(view, R.id.button_accessibility_access, "field 'accessibilityAccessButton'", Button.class);
        accessibilityAccessView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onAccessibilityAccessClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.button_overlay_access, "field 'overlayAccessButton' and method 'onOverlayAccessClick'");
        target.overlayAccessButton = Utils.castView(view, R.id.button_overlay_access, "field 'overlayAccessButton'", Button.class);
        overlayAccessView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onOverlayAccessClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.button_device_admin, "field 'deviceAdminButton' and method 'onDeviceAdminClick'");
        target.deviceAdminButton = Utils.castView(view, R.id.button_device_admin, "field 'deviceAdminButton'", Button.class);
        deviceAdminView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onDeviceAdminClick();
            }
        });
        // These three have no click handler, so findRequiredViewAsType looks up and casts in one
        // step and no view reference is kept.
        target.deviceOwnerButton = Utils.findRequiredViewAsType(source, R.id.button_device_owner, "field 'deviceOwnerButton'", Button.class);
        target.setPasswordButton = Utils.findRequiredViewAsType(source, R.id.button_set_password, "field 'setPasswordButton'", Button.class);
        target.knoxAccessButton = Utils.findRequiredViewAsType(source, R.id.button_knox_access, "field 'knoxAccessButton'", Button.class);
        view = Utils.findRequiredView(source, R.id.dismiss, "field 'dismissButton' and method 'onDismissClick'");
        target.dismissButton = Utils.castView(view, R.id.dismiss, "field 'dismissButton'", Button.class);
        dismissView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onDismissClick();
            }
        });
    }

    @Override
    public void unbind() {
        SetupDialogFragment target = this.target;
        // A second unbind finds target null and throws instead of clearing the fields twice.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");

        // Cleared first, so the binding counts as unbound while the target's fields below are
        // being reset.
        this.target = null;

        // After this, any fragment code that touches these buttons gets null.
        target.usageStatsAccessButton = null;
        target.accessibilityAccessButton = null;
        target.overlayAccessButton = null;
        target.deviceAdminButton = null;
        target.deviceOwnerButton = null;
        target.setPasswordButton = null;
        target.knoxAccessButton = null;
        target.dismissButton = null;

        // Removing the listeners drops each anonymous listener's reference to the fragment.
        usageStatsAccessView.setOnClickListener(null);
        usageStatsAccessView = null;
        accessibilityAccessView.setOnClickListener(null);
        accessibilityAccessView = null;
        overlayAccessView.setOnClickListener(null);
        overlayAccessView = null;
        deviceAdminView.setOnClickListener(null);
        deviceAdminView = null;
        dismissView.setOnClickListener(null);
        dismissView = null;
    }
}
