package com.miui.org.chromium.chrome.browser.slots;

import android.app.Activity;
import android.os.SystemClock;

/**
 * Keeps track of the tab the user stays on before switching or closing.
 */
public final class TabSelectionTimer {

    /**
     * ID of the tab selected last, or -1 if there is none.
     */
    private int selectedTabId = -1;

    TabSelectionTimer(Activity activity) {
    }

    private static long elapsedRealtime()  {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Records a selection of the given tab.
     *
     * @param id The ID of the tab that was selected.
     * @param webContents Whether the tab becomes the tracked selection.
     */
    void onTabSelected(int id, boolean webContents) {
        // A different tab was selected while another one was tracked.
        if (selectedTabId != -1 && id != selectedTabId) {
            // State 1 marks a switch away; onTabClosed records 0 for a close.
            recordUsage(1);
            selectedTabId = -1;
        }

        // With false, an earlier different selection is still recorded, but no new tab is tracked.
        if (webContents) {
            selectedTabId = id;
            // The returned time is discarded.
            elapsedRealtime();
        }
    }

    /**
     * Records the closure of the given tab.
     *
     * @param id The ID of a tab that is being closed.
     */
    void onTabClosed(int id) {
        // -1 means nothing is tracked, so closing an untracked tab records nothing.
        if (selectedTabId != -1 && id == selectedTabId) {
            recordUsage(0);
            selectedTabId = -1;
        }
    }

    void flush() {
    }

    public void reset() {
    }

    private void recordUsage(int selectionSwitchState) {
    }
}
