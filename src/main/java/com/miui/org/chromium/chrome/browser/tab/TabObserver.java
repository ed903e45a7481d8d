/*
 * Callbacks a tab sends to its observers about visibility, navigation, loading progress and page
 * content.
 */
package com.miui.org.chromium.chrome.browser.tab;

import android.graphics.Bitmap;
import android.view.ContextMenu;

import core.browser.base.lib.content.load.LoadUrlParams;

public interface TabObserver {
    void onShown(Tab tab);

    void onUrlChanged(String url, boolean isReload);

    void onUrlLoading(Tab tab, String url);

    /**
     * Called by TabContextMenuPopulator.buildContextMenu after it has set up the menu, so an
     * implementation can add or change items.
     */
    void onPopulateContextMenu(Tab tab, ContextMenu contextMenu);

    void onTabNavigated(Tab tab, String url);

    void onLoadingStateChanged(Tab tab, boolean loading);

    void onContentViewChanged(Tab tab);

    void onHidden(Tab tab);

    void onTabHidden(Tab tab);

    void onPageInfoReady(Tab tab);

    void onLoadStarted(Tab tab, boolean started);

    void onPageFinished(Tab tab);

    void onFaviconReceived(Tab tab, Bitmap icon);

    void onProgressChanged(Tab tab, int newProgress);

    void onNavigationRequested(Tab tab, LoadUrlParams params, int status);

    void onPageLoaded(Tab tab);

    void onLoadStopped(Tab tab, boolean wasLoading);

    void onTitleUpdated(Tab tab);

    void onPageCommitted(Tab tab, String url);

    void onBackHistoryChanged(Tab tab, boolean hasBackHistory);

}
