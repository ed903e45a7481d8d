/*
 * Formats epoch milliseconds as two-digit day, two-digit month and four-digit year, using the
 * default locale and time zone.
 */
package miui.globalbrowser.common.util;

import java.text.SimpleDateFormat;

public class DateUtil {
    public DateUtil() {
    }

    public static String formatDateWithSlash(long nowTime) {
        SimpleDateFormat formater = new SimpleDateFormat("dd/MM/yyyy");
        return formater.format(nowTime);
    }
}
