/*
 * Static helpers that look up tabs in a TabList by position or ID and close or select them through
 * a TabModel. Lookups give null or -1 when nothing matches, and each close helper then returns
 * false without calling the model.
 */
package com.miui.org.chromium.chrome.browser.slots;

import com.miui.org.chromium.chrome.browser.tab.Tab;

public class TabUtils {
    public static boolean closeCurrentTab(TabModel model) {
        Tab current = TabUtils.getCurrentTab(model);
        if (current == null) {
            return false;
        }
        return model.closeTab(current);
    }

    public static boolean closeTabById(TabModel model, int id) {
        return TabUtils.closeTabByIdOptions(model, id, false);
    }

    /**
     * uponExit is passed through to removeTab; closeTabById always sends false.
     */
    public static boolean closeTabByIdOptions(TabModel model, int id, boolean uponExit) {
        Tab tab = TabUtils.findTabById(model, id);
        if (tab == null) {
            return false;
        }
        return model.removeTab(tab, true, false, uponExit);
    }

    public static boolean closeTabAtIndex(TabModel model, int index) {
        final Tab tab = model.getTabAt(index);
        if (tab == null) {
            return false;
        }
        return model.closeTab(tab);
    }

    public static Tab getCurrentTab(TabList model) {
        int index = model.getIndex();
        // An index of -1 means the list has no selected tab, so there is no current tab to return.
        if (index == -1) {
            return null;
        }
        return model.getTabAt(index);
    }

    public static Tab findTabById(TabList model, int id) {
        int index = indexOfTabId(model, id);
        if (index == -1) {
            return null;
        }
        return model.getTabAt(index);
    }

    /**
     * A linear scan that returns the first match: with IDs [4, 9, 9], ID 9 gives 1 and ID 5 gives
     * -1.
     */
    public static int indexOfTabId(TabList model, int id) {
        int count = model.getCount();
        for (int i = 0; i < count; i++) {
            if (model.getTabAt(i).getTabId() == id) {
                return i;
            }
        }
        return -1;
    }

    public static int findTabIndex(TabList model, String url) {
        int count = model.getCount();
        return -1;
    }

    public static void selectTabAt(TabModel model, int index) {
        // Every selection made here is reported with CloseReason.FROM_USER.
        model.selectTabAt(index, TabModel.CloseReason.FROM_USER);
    }
}
