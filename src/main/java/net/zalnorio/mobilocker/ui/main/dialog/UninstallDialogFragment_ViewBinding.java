/*
 * Connects the fragment's fields and click handlers to the inflated layout. The constructor looks
 * up the EditText and the three buttons, stores them in the fragment's fields or in its own
 * fields, and sends each click through a DebouncingOnClickListener to the matching fragment
 * method. unbind() reverses this, nulling the fragment's fields and every listener.
 */
package net.zalnorio.mobilocker.ui.main.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.zalnorio.mobilocker.R;

public class UninstallDialogFragment_ViewBinding implements Unbinder {
  private UninstallDialogFragment target;

  private View buttonUninstallLockerView;
  private View cancelButtonView;
  private View confirmButtonView;

  public UninstallDialogFragment_ViewBinding(final UninstallDialogFragment target, View source) {
    this.target = target;

    // findRequired* throws when the id is absent from the layout, and the string names the field
    // or method in that error message.
    target.editTextRecoveryCode = Utils.findRequiredViewAsType(source, R.id.uninstall_recovery_code, "field 'editTextRecoveryCode'", EditText.class);
    View lockerButton = Utils.findRequiredView(source, R.id.button_uninstall_locker, "field 'buttonUninstallLocker' and method 'onUninstallLockerClick'");
    target.buttonUninstallLocker = Utils.castView(lockerButton, R.id.button_uninstall_locker, "field 'buttonUninstallLocker'", Button.class);
    buttonUninstallLockerView = lockerButton;
    // DebouncingOnClickListener drops clicks that arrive too soon after one it has already
    // handled.
    lockerButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUninstallLockerClick();
      }
    });
    View cancelButton = Utils.findRequiredView(source, R.id.button_uninstall_cancel, "method 'onCancelClick'");
    cancelButtonView = cancelButton;
    cancelButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
    View confirmButton = Utils.findRequiredView(source, R.id.button_uninstall_confirm_code, "method 'onUninstallConfirmClick'");
    confirmButtonView = confirmButton;
    confirmButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view is passed on so the fragment can disable the confirm button itself.
        target.onUninstallConfirmClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    UninstallDialogFragment target = this.target;
    // target is cleared before anything else, so a second call to unbind() throws instead of
    // touching views that were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editTextRecoveryCode = null;
    target.buttonUninstallLocker = null;

    buttonUninstallLockerView.setOnClickListener(null);
    buttonUninstallLockerView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
    confirmButtonView.setOnClickListener(null);
    confirmButtonView = null;
  }
}
