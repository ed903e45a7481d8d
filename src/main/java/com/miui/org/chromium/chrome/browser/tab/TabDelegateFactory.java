package com.miui.org.chromium.chrome.browser.tab;

/**
 * This class is a container for per-{@link Tab} classes that can/need to be controlled
 * externally.
 */
public class TabDelegateFactory {
    /**
     * Returns a new delegate on every call; nothing is cached.
     */
    public TopControlsVisibilityDelegate createTopControlsVisibilityDelegate(Tab tab) {
        return new TopControlsVisibilityDelegate(tab);
    }
}
