/*
 * Reports whether a click came too soon after the last accepted one, using one timestamp that
 * every caller shares.
 */
package miui.globalbrowser.common.util;

public class FastClickUtils {
    private static long lastClickTime;

    public FastClickUtils() {
    }

    public static boolean isFastClick(long interval) {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // A negative interval means 600 ms. A rejected click keeps the old time: after a click
        // accepted at 1000, a click at 1400 is rejected and one at 1700 is accepted and becomes
        // the new start.
        if (timeD > 0L && timeD < (interval < 0L?600L:interval)) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    public static boolean isFastClick() {
        return isFastClick(-1L);
    }
}
