/*
 * Serves both regular and incognito browsing from one tab model, with incognito mode kept as a
 * global setting instead of a separate model. Until onNativeLibraryReady runs, every getModelAt
 * call returns the empty model. That method creates and initializes the model, links the regular
 * tab creator to it and installs an observer that forwards page load stops. After that,
 * selectModel and isIncognitoSelected only write and read the setting.
 */
package com.miui.org.chromium.chrome.browser.tabmodel;

import com.miui.org.chromium.chrome.browser.BrowserSettings;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.tab.Tab;
import com.miui.org.chromium.ui.base.WindowAndroid;

/**
 * Implementation of the {@link TabModelSelector} interface that manages a single
 * TabModel.
 */
public class SingleTabModelSelectorImpl extends TabModelSelectorImpl {
    private TabModel mTabModel;

    public SingleTabModelSelectorImpl(ChromeActivity activity, int selectorIndex, WindowAndroid windowAndroid) {
        super(activity, selectorIndex, windowAndroid);
    }

    @Override
    public void onNativeLibraryReady() {
        mTabModel = new TabModelImpl(false, mRegularTabCreator, mIncognitoTabCreator, mUma,
                mOrderController, mTabSaver, this, mIsUndoSupported);
        initialize(isIncognitoSelected(), mTabModel);
        mRegularTabCreator.setTabModel(mTabModel);
        // Set after the model is initialized and linked, so getModelAt never hands out a
        // half-ready model.
        mActiveState = true;
        // Forwards page load stops of the selector's tabs.
        new TabModelSelectorTabObserver(this) {
            @Override
            public void onPageLoadStarted(Tab tab, String url) {
            }

            @Override
            public void onLoadStopped(Tab tab, boolean toDifferentDocument) {
                SingleTabModelSelectorImpl.this.handleOnPageLoadStopped(tab);
            }
        };
    }

    @Override
    public TabModel getModelAt(int index) {
        // The index is ignored; every index gets the same model.
        return mActiveState ? mTabModel : EmptyTabModel.getInstance();
    }

    @Override
    public void selectModel(boolean incognito) {
        // No model switch happens; only the setting flips, which isIncognitoSelected reads back.
        BrowserSettings.getInstance().setIncognitoMode(incognito);
    }

    @Override
    public boolean isIncognitoSelected() {
        return BrowserSettings.getInstance().isIncognitoMode();
    }
}
