package com.miui.org.chromium.chrome.browser.compositor.layouts.observer;

/**
 * Told by the tab overview as it shows and hides, so the screen around it follows.
 */
public interface TabSwitcherObserver {
    /** The overview came to the front. */
    void onOverviewShown();

    /** The overview is gone and a tab is shown again. */
    void onOverviewHidden();

    /** The overview's layout changed size. */
    void onLayoutChanged();

    /**
     * The overview asks for its status bar. isBrightness: a light bar with dark icons.
     */
    void applyStatusBar(boolean isBrightness);

    /**
     * The overview hid; the toolbar goes back to its normal state.
     */
    void resetToolbarState(boolean anim, boolean animShake);
}
