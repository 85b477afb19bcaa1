package util;

import android.util.Log;

/**
 * The app's debug log (ads, billing, tunnel), written to logcat under one tag.
 */
public class AdLog {
    private static final String TAG = "SpeedVpn";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void logError(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}
