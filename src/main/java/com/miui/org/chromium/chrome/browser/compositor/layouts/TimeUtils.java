/*
 * Gives layout animations a single time source, so every start time and frame time is read from
 * the same clock.
 */
package com.miui.org.chromium.chrome.browser.compositor.layouts;

import android.os.SystemClock;

/**
 * The clock layouts run their animations on.
 */
public class TimeUtils {
    private TimeUtils() {
    }

    /** Milliseconds since boot, not counting sleep. */
    public static long now() {
        return SystemClock.uptimeMillis();
    }
}
