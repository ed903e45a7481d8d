/*
 * Single hook for applying a night mode change, implemented by NightModeHandler.
 */
package com.miui.org.chromium.chrome.browser.menu;

public interface NightModeUpdater {
    void updateNightMode();
}
