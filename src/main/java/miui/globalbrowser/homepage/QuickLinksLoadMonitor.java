/*
 * Keeps the time of the latest grid load and logs it.
 */
package miui.globalbrowser.homepage;

import android.os.SystemClock;

import miui.globalbrowser.common.util.LogUtil;

/**
 * Notes when the quick-link grid has been (re)built from its provider.
 */
public class QuickLinksLoadMonitor {
    /**
     * Milliseconds since boot from elapsedRealtime, not wall-clock time; it stays 0 until the
     * first load.
     */
    private static long lastLoadedAt;

    private QuickLinksLoadMonitor() {
    }

    public static void onQuickLinksLoaded() {
        lastLoadedAt = SystemClock.elapsedRealtime();
        LogUtil.d("QuickLinksLoadMonitor", "quick links loaded at " + lastLoadedAt);
    }
}
