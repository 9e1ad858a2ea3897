package util;

import android.app.Activity;

import logging.AppLog;

/**
 * Logs a screen's pause and resume with its name and the number its caller gives it.
 */
public class ActivityLogger {
    public static void onActivityPaused(Activity activity, int screen) {
        AppLog.log("Paused %s (screen %d)", activity.getClass().getSimpleName(), screen);
    }

    public static void onActivityResumed(Activity activity, int screen) {
        AppLog.log("Resumed %s (screen %d)", activity.getClass().getSimpleName(), screen);
    }
}
