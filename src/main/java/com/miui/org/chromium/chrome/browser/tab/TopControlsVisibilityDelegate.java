package com.miui.org.chromium.chrome.browser.tab;

/**
 * Controls the visibility of top controls.
 */
public class TopControlsVisibilityDelegate {
    /**
     * Exposed to subclasses; this class adds no behaviour of its own.
     */
    protected final Tab mTab;

    public TopControlsVisibilityDelegate(Tab tab) {
        mTab = tab;
    }
}
