/*
 * Gives each TabObserver callback it overrides an empty body, so a subclass overrides only the tab
 * events it needs and ignores the rest.
 */
package com.miui.org.chromium.chrome.browser.tab;

import android.graphics.Bitmap;
import android.view.ContextMenu;

import core.browser.base.lib.content.load.LoadUrlParams;

/**
 * The class is not abstract, so it can also be used directly as an observer that reacts to
 * nothing.
 */
public class EmptyTabObserver implements TabObserver {
    @Override
    public void onPageFinished(Tab tab) {

    }

    @Override
    public void onFaviconReceived(Tab tab, Bitmap favicon) {

    }

    @Override
    public void onUrlLoading(Tab tab, String url) {

    }

    @Override
    public void onLoadStarted(Tab tab, boolean started) {

    }

    @Override
    public void onPopulateContextMenu(Tab tab, ContextMenu menu) {

    }

    /**
     * Unlike the other callbacks, this one receives no Tab, so a subclass that needs the tab must
     * keep its own reference.
     */
    @Override
    public void onUrlChanged(String url, boolean isReload) {

    }

    @Override
    public void onTabHidden(Tab tab) {

    }

    @Override
    public void onHidden(Tab tab) {

    }

    @Override
    public void onTabNavigated(Tab tab, String url) {

    }

    @Override
    public void onPageInfoReady(Tab tab) {

    }

    @Override
    public void onProgressChanged(Tab tab, int progress) {

    }

    @Override
    public void onLoadStopped(Tab tab, boolean wasLoading) {

    }

    @Override
    public void onLoadingStateChanged(Tab tab, boolean loading) {

    }

    @Override
    public void onPageLoaded(Tab tab) {

    }

    @Override
    public void onContentViewChanged(Tab tab) {

    }

    /**
     * result is passed in only for subclasses; nothing in this class reads it.
     */
    @Override
    public void onNavigationRequested(Tab tab, LoadUrlParams loadParams, int result) {

    }

    @Override
    public void onShown(Tab tab) {

    }

    @Override
    public void onTitleUpdated(Tab tab) {
    }

    @Override
    public void onPageCommitted(Tab tab, String url) {
    }

    @Override
    public void onBackHistoryChanged(Tab tab, boolean hasBackHistory) {
    }
}
