package com.miui.org.chromium.chrome.browser.compositor.layouts;

/**
 * The layout the overview shows its tabs in.
 */
public interface OverviewLayout {
    /**
     * Opens a new tab from the overview.
     */
    void startNewTab(long time);
}
