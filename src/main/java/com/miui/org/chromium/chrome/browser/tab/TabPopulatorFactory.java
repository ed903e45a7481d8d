/*
 * Creates a TopControlsVisibilityDelegate bound to the given tab.
 */
package com.miui.org.chromium.chrome.browser.tab;

public class TabPopulatorFactory {

    public TopControlsVisibilityDelegate createPopulator(Tab tab) {
        return new TopControlsVisibilityDelegate(tab);
    }

}
