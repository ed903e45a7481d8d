package com.miui.org.chromium.chrome.browser.slots;

import com.miui.org.chromium.chrome.browser.TabState;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import core.browser.base.lib.content.load.LoadUrlParams;

/**
 * Manager for a list of tab creators.
 */
public interface TabCreatorManager {
    /**
     * Get the tab creator for regular or incognito mode.
     *
     * @param incognito The mode for a tab creator.
     */
    TabCreator getTabCreator(boolean incognito);

    /**
     * The abstract TabCreator.
     */
    abstract class TabCreator {
        /**
         * Restore a tab state.
         *
         * @param state The persisted state of a tab.
         * @param id The id of tab.
         * @param index The insert index of tab.
         */
        public abstract Tab restoreTab(TabState state, int id, int index);

        /**
         * Create a tab and load with the given params.
         *
         * @param params The param of page navigation.
         * @param reason THe reason of open tab.
         * @param parent   The parent tab.
         */
        public abstract Tab createTabFrom(LoadUrlParams params,
                                          TabModel.OpenReason reason, Tab parent);

        /**
         * Create an empty tab after the tab with the given id.
         *
         * @param parent    The parent tab.
         * @param id        The id of the tab to open after.
         * @param reason    The reason of open tab.
         * @param url       The url of tab.
         */
        public abstract Tab createTabAt(Tab parent, int id, TabModel.OpenReason reason, String url);

        /**
         * Create an initialized tab and load an url.
         *
         * @param url          The initial url of tab.
         * @param reason    The reason of open tab.
         */
        public abstract Tab createTabForUrl(String url, TabModel.OpenReason reason);

        /**
         * Create a new blank tab.
         */
        public final Tab createNewTab() {
            // Opens the home page at tab index 2, the same index HomeView uses when tabIdx is
            // missing. The method is final, so every creator opens new tabs the same way and with
            // the same open reason.
            return createTabForUrl("mi-native://newtab/?tabIdx=2", TabModel.OpenReason.FROM_MENU_OR_OVERVIEW);
        }
    }
}
