package com.miui.org.chromium.chrome.browser.slots;

import com.miui.org.chromium.chrome.browser.tab.Tab;

/**
 * A TabModel represents a group of tabs, define by a common set attributes, such as “incognito tabs”.
 */
public interface TabModel extends TabList {

    /**
     * The reason of open tab.
     */
    enum OpenReason {
        /**
         * Open from a link.
         */
        FROM_LINK,

        /**
         * Open by external request.
         */
        FROM_EXTERNAL_APP,

        /**
         * Open from the menu or the overview.
         */
        FROM_MENU_OR_OVERVIEW,

        /**
         * Open by restoring tabs.
         */
        FROM_RESTORE,

        /**
         * Open by long pressing, in the foreground.
         */
        FROM_LONGPRESS_FOREGROUND,

        /**
         * Open by long pressing, in the background.
         */
        FROM_LONGPRESS_BACKGROUND,

        /**
         * Open for instant use.
         */
        FROM_INSTANT,

        /**
         * Open from the keyboard.
         */
        FROM_KEYBOARD
    }

    /**
     * The reason of close tab.
     */
    enum CloseReason {
        /**
         * Closing a tab intentionally.
         */
        FROM_CLOSE,

        /**
         * Closing all tab and quit.
         */
        FROM_EXIT,

        /**
         * Closing a tab due to creating a new tab.
         */
        FROM_NEW,

        /**
         * Closing a tab by the user.
         */
        FROM_USER
    }

    /**
     * Sets the selected position. TabModelWrapper does not re-check emptiness after this call,
     * unlike selectTab, and EmptyTabModel ignores it and keeps reporting -1.
     */
    void setIndex(int index);

    /**
     * Add a tab to modal.
     *
     * @param tab           The tab to open.
     * @param index         The position in model to open tab at.
     * @param reason        The reason of open tab.
     */
    void addTab(Tab tab, int index, OpenReason reason);  // 将给定的Tab添加到本Model

    /**
     * Remove a tab from the model.
     *
     * @param tab The tab to remove.
     */
    boolean removeTab(Tab tab, boolean animate, boolean notify, boolean fromUser);

    /**
     * Move tab from original position to a new position.
     *
     * @param tab      The tab to move.
     * @param newIndex The new tab position.
     */
    void moveTab(int tab, int newIndex);

    /**
     * Close a specific tab.
     *
     * @param tab The {@link Tab} to be closed.
     * @return    {@code true} if tab can be closed operation is possible, {@code false} otherwise.
     */
    boolean closeTab(Tab tab);

    /**
     * Select the tab at the given index for the given reason.
     *
     * @param index The tab to select.
     */
    void selectTabAt(int index, CloseReason reason);

    /**
     * Close all tabs in current model.
     */
    void closeAllTabs();

    /**
     * Destroy all tabs in the model.
     */
    void destroyTabs();

    /**
     * Select a specific tab.
     *
     * @param index The index of tab to be selected.
     */
    void selectTab(int index);

    /**
     * Close all tabs in current model, the last first.
     *
     * @param allowDelegation Passed true by every caller.
     * @param uponExit Whether the tabs close because the browser exits.
     */
    void closeAllTabs(boolean allowDelegation, boolean uponExit);

    /**
     * Save the state of the model.
     */
    void saveState();

    /**
     * TabModelWrapper keeps its own copy of each observer and re-adds them to every fresh
     * delegate, so observers survive the switch from EmptyTabModel to a real model. EmptyTabModel
     * itself drops them.
     */
    void addObserver(TabModelObserver observer);

    /**
     * TabModelWrapper removes the observer from its own list as well as the current delegate, so
     * it is not re-attached at the next delegate switch.
     */
    void removeObserver(TabModelObserver observer);

    /**
     * @return The comprehensive(global) model who can access all records without filtering incognito/regular.
     */
    TabList getComprehensiveModel();

    /**
     * @return Whether the tab list is currently being restored.
     */
    boolean isRestoring();
}
