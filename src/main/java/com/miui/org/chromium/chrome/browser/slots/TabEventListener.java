/*
 * Callbacks for a tab model holder's init, reset, model swap and tab selection events.
 */
package com.miui.org.chromium.chrome.browser.slots;

import com.miui.org.chromium.chrome.browser.tab.Tab;

public interface TabEventListener {
    void onInit();

    void onReset();

    void onModelSwapped(TabModel oldModel, TabModel newModel);

    void onTabSelected(Tab tab);
}
