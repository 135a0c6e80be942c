package com.rvalerio.fgchecker;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/*
 * Stand-in for the AppChecker class of the foreground-app checker library "fgchecker"
 * (com.rvalerio:fgchecker), which no registry here serves. Only what AppCheckerService uses:
 * it polls UsageStatsManager every timeout ms on a Handler of the main looper and reports the
 * newest foreground package (null while none was seen) to the Listener given to other().
 */
public class AppChecker {

    public interface Listener {
        void onForeground(String packageName);
    }

    private static final long FIRST_LOOK_BACK_MS = 60 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private int timeout = 1000;
    private UsageStatsManager usageStatsManager;
    private long lastQueryTime;
    private String foreground;
    private boolean running;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            Listener current = listener;
            if (current != null) {
                current.onForeground(newestForeground());
            }
            if (running) {
                handler.postDelayed(this, timeout);
            }
        }
    };

    public AppChecker other(Listener listener) {
        this.listener = listener;
        return this;
    }

    public AppChecker timeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public void start(Context context) {
        usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        handler.removeCallbacks(poll);
        running = true;
        handler.post(poll);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(poll);
    }

    /**
     * Reads the usage events since the last poll (the last hour on the first) and keeps the
     * package of the newest one that brought an activity to the foreground.
     */
    private String newestForeground() {
        if (usageStatsManager == null) {
            return foreground;
        }
        long now = System.currentTimeMillis();
        long from = lastQueryTime == 0 ? now - FIRST_LOOK_BACK_MS : lastQueryTime;
        UsageEvents events = usageStatsManager.queryEvents(from, now + 1);
        lastQueryTime = now;
        if (events == null) {
            return foreground;
        }
        long newest = Long.MIN_VALUE;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND
                    && event.getTimeStamp() >= newest) {
                newest = event.getTimeStamp();
                foreground = event.getPackageName();
            }
        }
        return foreground;
    }
}
