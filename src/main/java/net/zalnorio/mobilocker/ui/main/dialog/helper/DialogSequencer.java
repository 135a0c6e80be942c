package net.zalnorio.mobilocker.ui.main.dialog.helper;

import android.app.Dialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

import net.zalnorio.mobilocker.helper.debug.Logger;

/**
 * Shows queued dialogs one at a time: the next one appears only once the one on screen is
 * dismissed. The sequencer takes over each dialog's dismiss listener.
 */
public class DialogSequencer {
    private static final String TAG = "DialogSequencer";

    private final List<Dialog> queue = new ArrayList<>();
    private Dialog current;

    public void addDialog(Dialog dialog) {
        if (dialog != null) {
            // A null dialog is skipped, so a dialog getter's null result can be passed in
            // directly.
            queue.add(dialog);
        }
    }

    /**
     * Shows the first queued dialog, unless one of this sequencer's dialogs is on screen already.
     */
    public void start() {
        // Calling start while a dialog is on screen does nothing. The queued dialogs follow once
        // it is dismissed.
        if (current != null && current.isShowing()) {
            return;
        }
        showNext();
    }

    /**
     * Drops the queue and closes the dialog on screen without showing the next one.
     */
    public void stop() {
        queue.clear();
        Dialog dialog = current;
        current = null;
        if (dialog != null) {
            // The listener is removed before dismissing, so this dismissal does not show the next
            // dialog.
            dialog.setOnDismissListener(null);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    private void showNext() {
        // current is cleared first, so an empty queue leaves no current dialog.
        current = null;
        if (queue.isEmpty()) {
            return;
        }
        // Dialogs are shown first in, first out.
        final Dialog dialog = queue.remove(0);
        current = dialog;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Only the dismissal of the current dialog moves on. A dialog that stop has
                // already dropped does not.
                if (current == dialog) {
                    showNext();
                }
            }
        });
        Logger.log(TAG, "Showing dialog, " + queue.size() + " left");
        dialog.show();
    }
}
