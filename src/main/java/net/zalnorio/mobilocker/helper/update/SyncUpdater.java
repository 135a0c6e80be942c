/*
 * Shows a progress dialog on MainActivity while a remote sync runs and removes it when the sync
 * ends. updateStatus builds the message and creates the dialog the first time. Later calls only
 * change its text. The dialog lives in a static field, so all instances share it. As a WorkInfo
 * observer, the class ends the dialog on success or on any state other than running or enqueued.
 * Once isFinished is set, later status calls clear the dialog rather than show it.
 */
package net.zalnorio.mobilocker.helper.update;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

import java.io.Serializable;
import java.util.concurrent.Semaphore;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.MainActivity;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.sync.RemoteSyncJob;

public class SyncUpdater implements OnSyncUpdate , Serializable , Observer<WorkInfo> {

    private static final String TAG = "SyncUpdater";
    /**
     * Set by each end path and by the Hide button; once true, updateStatus stops refreshing the
     * dialog.
     */
    private boolean isFinished = false;
    private static AlertDialog syncDialog = null;
    // keeps a second dialog from being created while the first is still being shown
    Semaphore lock = new Semaphore(1);


    /**
     * The context argument is not kept; dialogs are built against MainActivity.getInstance().
     */
    public SyncUpdater(Context context) {
    }

    @Override
    public void updateStatus(String status) {

        if (MainActivity.getInstance() == null)
            return;
        // Once finished, a late status update clears any dialog still held instead of updating it.
        if (isFinished && !MainActivity.getInstance().paused) {
            if (syncDialog != null) {
                syncDialog.dismiss();
                syncDialog = null;
            }
            return;
        }
        Context appContext = LockerApplication.getInstance().getApplicationContext() ;
        String message =
                (appContext.getString(R.string.app_name)) +
                        " " +
                        appContext.getString(R.string.is_syncronizing) + " " + status;
        try {
            // The permit is returned only on the UI thread after show() has run, so a second call
            // waits here until syncDialog is assigned and cannot build a second dialog.
            lock.acquire();
        } catch (InterruptedException e) {
            return;
        }
        if (syncDialog == null) {
            ProgressBar pb = new ProgressBar(MainActivity.getInstance());
            pb.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance())
                    .setTitle(R.string.sync_settings)
                    .setMessage(message)
                    .setCancelable(false)
                    .setView(pb)
                    .setPositiveButton(R.string.hide, (dialog, id) -> {
                        if (syncDialog != null) {
                            syncDialog.cancel();
                            syncDialog = null;
                        }
                        isFinished = true;
                    });
            Logger.log(TAG, "syncDialog is null");

            MainActivity.getInstance().runOnUiThread(() -> {
                // If paused, nothing is shown and syncDialog stays null, so the next update tries
                // again.
                if (!MainActivity.getInstance().paused)
                    syncDialog = builder.show();
                lock.release();
            });
        } else {
            // Only the existing dialog's text changes here, so the permit can be returned at once.
            lock.release();
            MainActivity.getInstance().runOnUiThread(() -> {
                if (MainActivity.getInstance() != null && MainActivity.getInstance().paused)
                    return ;

                if (syncDialog != null) {
                    syncDialog.setMessage(message);
                }
            });
        }
    }

    @Override
    public void finishUpdate() {
        Logger.log(TAG , " finishUpdate finishUpdate finishUpdate");
        if (syncDialog != null) {
            // While paused, this returns before setting isFinished, so the dialog stays and later
            // updates keep refreshing it.
            if (MainActivity.getInstance() == null || MainActivity.getInstance().paused)
                return;

            syncDialog.dismiss();
            syncDialog = null;
        }
        isFinished = true;
    }




    public void onJobCancelled() {
        if (syncDialog != null) {
            if (MainActivity.getInstance() == null || MainActivity.getInstance().paused)
                return;

            syncDialog.cancel();
            syncDialog = null;

        }
        isFinished = true;
    }


    /**
     * Same steps as onJobCancelled; reached when the work succeeded.
     */
    public void onDone() {
        if (syncDialog != null) {
            if (MainActivity.getInstance() == null || MainActivity.getInstance().paused)
                return;

            syncDialog.cancel();
            syncDialog = null;

        }
        isFinished = true;
    }



    @Override
    public void onChanged(WorkInfo workInfo) {
        if (workInfo == null){
            return;
        }
        // Example: SUCCEEDED goes to onDone; FAILED, CANCELLED or BLOCKED go to onJobCancelled;
        // RUNNING and ENQUEUED change nothing.
        if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
            onDone();
            RemoteSyncJob.removeSyncUpdateManager();
        }else if (workInfo.getState() != WorkInfo.State.RUNNING && workInfo.getState() != WorkInfo.State.ENQUEUED) {
            onJobCancelled();
            RemoteSyncJob.removeSyncUpdateManager();
        }
    }
}
