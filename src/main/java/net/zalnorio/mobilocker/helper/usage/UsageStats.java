package net.zalnorio.mobilocker.helper.usage;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.util.Calendar;

import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.debug.Logger;

/**
 * Daily time limits: how long an app has been in the foreground today, from the usage events.
 */
public class UsageStats {

    private static final String TAG = "UsageStats";

    public static UsageStatsManager getUsageStatsManager(Context context) {
        return (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
    }

    /**
     * An app with a daily limit may run while its foreground time today is below the limit; an app
     * without a limit, or with no usage manager to ask, may always run.
     */
    public static boolean isAppAllowedToRun(ServerApp serverApp, UsageStatsManager usm) {
        // A limit of 0 or below means no limit.
        if (serverApp.maxUsageSecPerDay <= 0 || usm == null) {
            return true;
        }
        long usedMs = foregroundTimeToday(serverApp.app, usm);
        Logger.log(TAG, serverApp.app + " used " + usedMs / 1000 + "s of " + serverApp.maxUsageSecPerDay + "s");
        // Example: a limit of 3600 s is 3,600,000 ms; 3,599,999 ms used is still allowed.
        return usedMs < serverApp.maxUsageSecPerDay * 1000;
    }

    private static long foregroundTimeToday(String packageName, UsageStatsManager usm) {
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        // Midnight in the device's default time zone.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long startOfDay = calendar.getTimeInMillis();

        UsageEvents events = usm.queryEvents(startOfDay, now);
        if (events == null) {
            return 0;
        }
        long total = 0;
        // An app already in the foreground at midnight counts from midnight.
        long foregroundSince = -1;
        boolean seen = false;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.getNextEvent(event)) {
            // Package names are compared ignoring case.
            if (!packageName.equalsIgnoreCase(event.getPackageName())) {
                continue;
            }
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                // Repeated foreground events keep the first start time.
                if (foregroundSince < 0) {
                    foregroundSince = event.getTimeStamp();
                }
            } else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                // A background event with no open span adds time only as the first event of the
                // app; later ones add nothing.
                if (foregroundSince >= 0 || !seen) {
                    total += event.getTimeStamp() - (foregroundSince >= 0 ? foregroundSince : startOfDay);
                }
                foregroundSince = -1;
            }
            // Set after any event of the app, so only the first can count from midnight.
            seen = true;
        }
        if (foregroundSince >= 0) {
            // An app still in the foreground counts up to now. Example: foreground 10:00,
            // background 10:30, foreground 11:00, now 11:15 gives 45 minutes.
            total += now - foregroundSince;
        }
        return total;
    }
}
