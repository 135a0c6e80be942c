package net.zalnorio.mobilocker.stubs;

import java.lang.reflect.Field;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Host part of Robolectric: on Android each test run would be a fresh process. Before the
 * application is created, forgets the process-wide instances that would otherwise outlive a test's
 * application: WorkManager's instance and constraint trackers, and the app's own singletons; and
 * gives the device a CA store with no certificate installed.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            forget("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", "sDefaultInstance");
            forget("androidx.work.impl.constraints.trackers.Trackers", "sInstance");
            forget("net.zalnorio.mobilocker.db.DatabaseHelper", "sInstance");
            forget("net.zalnorio.mobilocker.helper.app.AppCheckerService", "instance");
            forget("net.zalnorio.mobilocker.helper.app.AppLockExecutor", "instance");
            Class.forName("net.zalnorio.mobilocker.stubs.DeviceCaStore", true, Thread.currentThread().getContextClassLoader())
                    .getMethod("reset").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void forget(String className, String... fieldNames) throws ReflectiveOperationException {
        Class<?> type = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        for (String name : fieldNames) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
