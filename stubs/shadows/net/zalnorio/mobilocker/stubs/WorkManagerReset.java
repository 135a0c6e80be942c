package net.zalnorio.mobilocker.stubs;

import java.lang.reflect.Field;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Host part of Robolectric: on Android each test run would be a fresh process. Forgets WorkManager's
 * process-wide instance and its constraint trackers before the application is created, so each test's
 * application gets its own.
 */
public class WorkManagerReset implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            forget("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", "sDefaultInstance");
            forget("androidx.work.impl.constraints.trackers.Trackers", "sInstance");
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
