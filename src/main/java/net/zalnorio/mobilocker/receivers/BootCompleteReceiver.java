package net.zalnorio.mobilocker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.sync.RemoteSyncJob;
import net.zalnorio.mobilocker.service.AppLockService;

/**
 * After boot, starts the lock service; also schedules the periodic sync with the management server.
 */
public class BootCompleteReceiver extends BroadcastReceiver {

    private static final String TAG = "BootCompleteReceiver";

    /**
     * Unique name of the periodic sync, apart from the one-time sync named after the job class.
     */
    public static final String PERIODIC_SYNC = "PeriodicRemoteSync";

    /**
     * Fifteen minutes is the shortest period WorkManager allows; shorter values are raised to it.
     */
    private static final long SYNC_INTERVAL_MINUTES = 15;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        Logger.log(TAG, "Boot completed, lock service enabled: " + Constants.enableLockService);
        if (Constants.enableLockService) {
            AppLockService.start(context);
        }
    }

    public static void scheduleSync(Context context) {
        // A run waits until a network connection exists.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(RemoteSyncJob.class,
                SYNC_INTERVAL_MINUTES, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();
        WorkManager workManager;
        try {
            // getInstance throws IllegalStateException when WorkManager is not yet initialized.
            workManager = WorkManager.getInstance(context);
        } catch (IllegalStateException e) {
            // A host that runs no content providers before the application has not run
            // WorkManager's initializer yet.
            WorkManager.initialize(context.getApplicationContext(), new Configuration.Builder().build());
            workManager = WorkManager.getInstance(context);
        }
        // KEEP leaves an already scheduled sync as it is, so calling this again does not reset its
        // period.
        workManager.enqueueUniquePeriodicWork(PERIODIC_SYNC, ExistingPeriodicWorkPolicy.KEEP, request);
        Logger.log(TAG, "Periodic sync scheduled");
    }
}
