package com.miui.org.chromium.chrome.browser.slots;

import com.miui.org.chromium.chrome.browser.tab.Tab;

/**
 * TabModelFactory passes one selector into every TabModelImpl it creates, so all successive models
 * report to the same selector.
 */
public interface TabModelSelector2 {
    /**
     * Get the tab model of current mode(regular or incognito).
     */
    TabModel getCurrentModel();

    /**
     * Get the tab model of a mode(regular or incognito).
     *
     * @param incognito The mode to get, incognito or regular.
     */
    TabModel getModel(boolean incognito);


    /**
     * @return {@code true} if the tab switcher is showing.
     */
    boolean isTabSwitcherShowing();

    /**
     * Set the model to incognito mode.
     *
     * @param incognito The mode to set, incognito or regular.
     */
    void selectModel(boolean incognito);

    /**
     * @return {@code true} if incognito is selected.
     */
    boolean isIncognitoSelected(boolean incognito);

    /**
     * Shows the tab, selected for the given reason; null when the model has no tab left.
     */
    void requestToShowTab(Tab tab, TabModel.CloseReason reason);
}
