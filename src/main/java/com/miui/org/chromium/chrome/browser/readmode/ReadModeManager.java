/*
 * An eagerly created singleton with one listener slot that setListener overwrites; null clears it.
 * The listener is stored as a plain Object with no type check.
 */
package com.miui.org.chromium.chrome.browser.readmode;

/**
 * Process-wide holder of the listener that read mode reports to. The reader clears it each time
 * it comes to the front.
 */
public class ReadModeManager {
    private static final ReadModeManager instance = new ReadModeManager();
    private Object listener;

    public static ReadModeManager getInstance() {
        return instance;
    }

    public void setListener(Object listener) {
        this.listener = listener;
    }
}
