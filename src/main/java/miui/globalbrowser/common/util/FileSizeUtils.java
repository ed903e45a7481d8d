/*
 * Turns a millisecond timestamp into a date-only string. A new SimpleDateFormat is created on
 * every call because that class is not thread-safe to share.
 */
package miui.globalbrowser.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats the time shown beside a file's size in the download lists.
 */
public class FileSizeUtils {
    /** The day of the given time, as yyyy-MM-dd in the default time zone. */
    public static String format(long millis) {
        // Locale.US keeps the digits ASCII whatever the user's language is, while the time zone is
        // still the device default.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }
}
