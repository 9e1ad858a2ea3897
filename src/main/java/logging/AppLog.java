package logging;

import android.util.Log;

/**
 * The app's one logger, on android.util.Log under a single tag. A message is formatted only when
 * arguments are given, so a plain message may hold a '%'.
 */
public class AppLog {
    private static final String TAG = "Acapella";

    private static String format(String fmt, Object... args) {
        return args.length == 0 ? fmt : String.format(fmt, args);
    }

    public static void log(String fmt, Object... args) {
        Log.d(TAG, format(fmt, args));
    }

    public static void debug(String fmt, Object... args) {
        Log.d(TAG, format(fmt, args));
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void exception(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }
}
