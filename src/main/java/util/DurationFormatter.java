package util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats the app's two kinds of millisecond values. ReportActivity passes a session length
 * (e.g. 3,723,000 gives "01:02:03"); the ticket adapters pass a message's creation time in epoch
 * milliseconds, shown as local date and time ("2024-05-01 13:45"). Values from 10^12 (September
 * 2001) up are taken as times; no session lasts that long.
 */
public class DurationFormatter {
    private static final long EPOCH_THRESHOLD = 1000000000000L;

    public static String format(long millis) {
        if (millis >= EPOCH_THRESHOLD) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(millis));
        }
        long seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }
}
