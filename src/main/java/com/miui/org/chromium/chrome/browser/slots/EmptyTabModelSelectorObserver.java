/*
 * Implements each of the four TabEventListener callbacks as a no-op, so a subclass overrides only
 * those it needs.
 */
package com.miui.org.chromium.chrome.browser.slots;

import com.miui.org.chromium.chrome.browser.tab.Tab;

public class EmptyTabModelSelectorObserver implements TabEventListener {
    @Override
    public void onInit() {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onModelSwapped(TabModel oldModel, TabModel model) {

    }

    @Override
    public void onTabSelected(Tab tab) {

    }
}
