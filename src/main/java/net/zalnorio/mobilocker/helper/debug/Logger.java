package net.zalnorio.mobilocker.helper.debug;

import android.util.Log;

/**
 * Debug log of the app, written to logcat.
 */
public class Logger {

    public static void log(String tag, String message) {
        // A null message is logged as the text "null".
        Log.d(tag, String.valueOf(message));
    }
}
