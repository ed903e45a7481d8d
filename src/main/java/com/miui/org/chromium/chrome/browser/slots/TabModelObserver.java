/*
 * Callbacks that TabModelImpl fires at its observers. There, a close sends onTabClosing while the
 * tab is still in the list and onTabClosed then onTabRemoved after it leaves. closeAllTabs sends
 * onAllTabsClosing once, before the per-tab closes.
 */
package com.miui.org.chromium.chrome.browser.slots;

import com.miui.org.chromium.chrome.browser.tab.Tab;

import java.util.List;

/**
 * Told of changes to the tabs of a {@link TabModel}.
 */
public interface TabModelObserver {
    /** The model's tabs were replaced as a whole. */
    void onModelChanged();

    /** A tab is about to close; it can still be brought back. */
    void onTabClosePending(Tab tab);

    /** A tab was selected; lastId is the id of the tab selected before it, or -1. */
    void onTabSelected(Tab tab, TabModel.CloseReason reason, int lastId);

    /** A tab is about to close. */
    void onTabClosing(Tab tab, boolean animate);

    /** A tab was opened into the model. */
    void onTabOpened(Tab tab, TabModel.OpenReason reason);

    /** A tab was closed. */
    void onTabClosed(Tab tab);

    /**
     * newIndex is the tab's new position after clamping, and oldIndex is where it stood before.
     */
    void onTabMoved(Tab tab, int newIndex, int oldIndex);

    /** A tab came back from the saved state. */
    void onTabRestored(Tab tab);

    /** Every tab of the model is about to close; the ids are in their order. */
    void onAllTabsClosing(List<Integer> tabIds);

    /** A tab left the model. */
    void onTabRemoved(Tab tab);
}
