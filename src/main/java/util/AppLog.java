package util;

import android.util.Log;

/**
 * Logs at error level under the "hwlog" tag, as the activities' own log methods do.
 */
public final class AppLog {
    public static void log(String message) {
        Log.e("hwlog", message);
    }
}
