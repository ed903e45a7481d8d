package com.miui.org.chromium.chrome.browser.slots;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import core.base.app.activity.data.model.SlotConfig;

/**
 * A tab model selector that keeps a single {@link TabModel} for the activity.
 */
public class TabModelSelector extends TabBrowsingController {
    private TabModel tabModel;

    /**
     * Builds a {@link TabModelSelector} instance.
     *
     * @param activity     The activity that owns all of these classes.
     * @param windowId     The id of the current window.
     * @param dispatcher   The dispatcher passed to the base class.
     */
    public TabModelSelector(ChromeActivity activity, int windowId,
                            SlotConfig dispatcher) {
        super(activity, windowId, dispatcher);
    }

    @Override
    public void setupListeners() {
        // One model serves both modes and is built here once.
        tabModel = new TabModelImpl(false, normalTabCreator, incognitoTabCreator, selectionTimer, openPolicy,
                modelSelector, this, restoreOnCreate);
        // Registered under whichever mode the preference reports now.
        attachModels(isIncognitoSelected() ? 1 : 0, tabModel);

        // normalTabCreator gets the model only after it is built. Creators that read the model need
        // it before creating tabs.
        normalTabCreator.setTabModel(tabModel);

        // Until this point getModelAt returns EmptyTabModel.
        initialized = true;

        new TabListWatcher(this) {
            @Override
            public void onPageLoaded(Tab tab) {}

            @Override
            public void onLoadStopped(Tab tab, boolean wasLoading) {
                // Each stopped load hands the tab to closeTab.
                closeTab(tab);
            }

            @Override
            public void onTabNavigated(Tab tab, String url) {}
        };
    }

    @Override
    public void selectModel(boolean incognito) {
        // Only the preference changes here. No model is swapped.
        BrowserPreferences.getInstance().setIncognitoMode(incognito);
    }

    @Override
    public boolean isIncognitoSelected() {
        return BrowserPreferences.getInstance().isIncognitoModeEnabled();
    }

    @Override
    public TabModel getModelAt(int index) {
        // The index is ignored, so every index gets the same model once initialized.
        return initialized ? tabModel : EmptyTabModel.getInstance();
    }
}
