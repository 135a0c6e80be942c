package net.zalnorio.mobilocker.helper;

import androidx.work.Constraints;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

/**
 * Builds the one-time work requests that need the network.
 */
public class WorkerHelper {

    public static OneTimeWorkRequest getWorkRequestWithNetwork(Class<? extends ListenableWorker> workerClass) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // Only built here; the caller enqueues it.
        return new OneTimeWorkRequest.Builder(workerClass)
                .setConstraints(constraints)
                .build();
    }
}
