package com.miui.org.chromium.chrome.browser.tabmodel;

import com.miui.org.chromium.chrome.browser.tab.Tab;

/**
 * Ordered, index-based view of tabs. Tabs awaiting closure may still be counted, so check
 * isClosurePending before treating an index as live.
 */
public interface TabList {

    /**
    * Get the Tab at the specified index.
    * @param index The index of the Tab.
    * @return The tab for the given index, null if none exists.
    */
    Tab getTabAt(int index);

    /**
    * @return The quantity of tabs in the list. In the case of pending closures,
    *         this may not be the same as the number of tabs returned by
    *         {@link TabModel#getTabAt(int)} for this index.
    */
    int getCount();

    /**
    * @return The index for the currently selected tab.
    */
    int index();

    /**
    * @return Whether or not this is an incognito list.
    */
    boolean isIncognito();

    /**
    * @param tab The tab whose index you want to know.
    * @return The index into this list that this {@link Tab} resides at.
    */
    int indexOf(Tab tab);

    /**
    * @param index Index to check.
    * @return      Whether or not the tab at the index is closing.
    */
    boolean isClosurePending(int index);

}
