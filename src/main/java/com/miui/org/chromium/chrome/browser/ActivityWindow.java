/*
 * Holds the platform Window it was built with and nothing else; it has no behaviour of its own.
 */
package com.miui.org.chromium.chrome.browser;

import android.view.Window;

/**
 * The window of the activity that hosts the address bar.
 */
public class ActivityWindow {
    private final Window window;

    public ActivityWindow(Window window) {
        this.window = window;
    }
}
