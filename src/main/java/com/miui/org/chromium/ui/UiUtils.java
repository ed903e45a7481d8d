/*
 * Turns the light-navigation-bar flag of a root view on or off and keeps its other system UI
 * flags.
 */
package com.miui.org.chromium.ui;

import android.view.View;

/**
 * Small helpers for the window's system bars.
 */
public class UiUtils {
    private UiUtils() {
    }

    /**
     * Dark navigation bar icons (for a light bar) when useDarkIcons, else light ones; rootView is
     * the window's root view.
     */
    public static void setNavigationBarIconColor(View rootView, boolean useDarkIcons) {
        // Reading the current flags first keeps the status bar bits and other bits already set.
        int flags = rootView.getSystemUiVisibility();
        if (useDarkIcons) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        rootView.setSystemUiVisibility(flags);
    }
}
