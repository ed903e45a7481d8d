/*
 * The window's tab models as one contract: the normal and incognito models, which of them is
 * selected, lookups of tabs across both, and whole-window actions such as creating a tab, closing
 * every tab and tearing down. Listeners registered here hear about the selection and the models.
 */
package com.miui.org.chromium.chrome.browser.slots;

import com.miui.org.chromium.chrome.browser.tab.Tab;

import java.util.List;

import core.browser.base.lib.content.load.LoadUrlParams;

/**
 * The tab models of one browser window (a slot): the normal one and, where the window keeps one,
 * the incognito one, with the one selected now.
 */
public interface SlotHolder {
    /**
     * Tells whether the model of the given mode is the one selected.
     */
    interface TabModelHost {
        boolean isSelected(boolean incognito);
    }

    List<TabModel> getModels();

    /**
     * Returns whatever getModels returns, so an implementation supplies only getModels and both
     * names give the same list.
     */
    default List<TabModel> getTabModels() {
        return getModels();
    }

    TabModel getModel(boolean incognito);

    TabModel getCurrentModel();

    Tab getCurrentTab();

    Tab getTabById(int id);

    void selectModel(boolean incognito);

    boolean isIncognitoSelected();

    int getTotalTabCount();

    Tab createTab(LoadUrlParams params, TabModel.OpenReason reason, Tab parent, boolean incognito);

    void closeAllTabs();

    /**
     * uponExit is passed on to each model; in TabModelImpl it suppresses the show requests a close
     * would otherwise make.
     */
    void closeAllTabs(boolean uponExit);

    /**
     * True once the saved tabs have been read back.
     */
    boolean isInitialized();

    void addListener(TabEventListener listener);

    void removeListener(TabEventListener listener);

    void destroy();
}
