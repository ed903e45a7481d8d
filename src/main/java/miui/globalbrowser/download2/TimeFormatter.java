/*
 * Formats epoch milliseconds as 24-hour hours:minutes in the default time zone, e.g. "14:05".
 */
package miui.globalbrowser.download2;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormatter {

    public static String formatTime(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        return sdf.format(new Date(millis));
    }
}
