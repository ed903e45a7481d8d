/*
 * Implements each of TabModelObserver's ten callbacks with an empty body, so listeners can extend
 * it and override only the events they handle.
 */
package com.miui.org.chromium.chrome.browser.slots;

import com.miui.org.chromium.chrome.browser.tab.Tab;

import java.util.List;

/**
 * A TabModelObserver whose callbacks do nothing, so subclasses override only the events they use.
 */
public class EmptyTabModelObserver implements TabModelObserver {

    @Override
    public void onModelChanged() {

    }

    @Override
    public void onTabClosePending(Tab tab) {

    }

    /**
     * lastId is passed with the selection event; this default ignores it like every other
     * argument.
     */
    @Override
    public void onTabSelected(Tab tab, TabModel.CloseReason reason, int lastId) {

    }

    @Override
    public void onTabClosing(Tab tab, boolean animate) {

    }

    @Override
    public void onTabOpened(Tab tab, TabModel.OpenReason reason) {

    }

    @Override
    public void onTabClosed(Tab tab) {

    }

    @Override
    public void onTabMoved(Tab tab, int newIndex, int oldIndex) {

    }

    @Override
    public void onTabRestored(Tab tab) {

    }

    @Override
    public void onAllTabsClosing(List<Integer> tabIds) {

    }

    @Override
    public void onTabRemoved(Tab tab) {

    }
}
