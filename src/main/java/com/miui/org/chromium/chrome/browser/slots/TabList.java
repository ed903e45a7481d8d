package com.miui.org.chromium.chrome.browser.slots;

import com.miui.org.chromium.chrome.browser.tab.Tab;

/**
 * A TabList represent a list of tabs.
 */
public interface TabList {
    /**
     * @return The number of tabs in this model, should 0 means there isn't any tabs.
     */
    int getCount();

    /**
     * Get the index of this tab.
     *
     * @param tab The tab to look up the index for.
     * @return The index in the model of {@code tab} or -1 if the tab does not exist in this model.
     */
    int indexOf(Tab tab);

    /**
     * @return The index of the tab that is currently selected or -1 if no tab is currently selected.
     */
    int getIndex();

    /**
     * Get a specific tab for a given index.
     *
     * @param index The given index to get a tab from.
     * @return      The {@link Tab} at {@code index} or {@code null}
     * if an invalid {@code index} is passed.
     */
    Tab getTabAt(int index);

    /**
     * @return Whether this is the incognito model.
     */
    boolean isIncognito();

    /**
     * Whether the tab with the given id is being closed.
     */
    boolean isClosing(int id);
}
