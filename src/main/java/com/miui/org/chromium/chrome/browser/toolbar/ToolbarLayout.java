/*
 * Shared base for the browser's bars. init stores the data provider and the menu, and
 * setFullScreenProgressBar stores the progress bar. Every reader checks for null, so calls made
 * before these setters are harmless. Load state lives in loadingAnimating and is mirrored onto the
 * progress bar by showLoading, stopLoading, resetProgress and setLoadProgress. Most hooks have
 * empty bodies here, so a subclass overrides only what it uses.
 */
package com.miui.org.chromium.chrome.browser.toolbar;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.menu.ChromeMenu;
import com.miui.org.chromium.chrome.browser.omnibox.LocationBar;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import miui.globalbrowser.ui.loadprogressbar.FlexibleProgressBar;

/**
 * A bar that ToolbarManager drives: the top toolbar (ToolbarPhone) and the bottom bar
 * (BottomBarLayout). It reads the current tab and the incognito state from the data provider given
 * to init, shows the page load on the progress bar, and keeps the click handlers of its buttons.
 * Subclasses react through the hooks (onCurrentTabChanged, onThemeUpdated, setTabCount, ...).
 */
public abstract class ToolbarLayout extends FrameLayout implements ToolbarMarker {
    /**
     * Null until init, so getCurrentTab gives null and isIncognito gives false before then.
     */
    private ToolbarHost toolbarDataProvider;
    private ChromeMenu menu;
    /**
     * Null until setFullScreenProgressBar. Without it, showLoading, stopLoading and resetProgress
     * still change the flag, while setLoadProgress does nothing at all.
     */
    private FlexibleProgressBar progressBar;
    /**
     * True from showLoading until stopLoading, resetProgress, or progress reaching 1 through
     * setLoadProgress.
     */
    private boolean loadingAnimating;
    protected OnClickListener tabSwitcherClickHandler;
    protected OnClickListener newTabClickHandler;
    protected OnClickListener bookmarkClickHandler;
    protected OnClickListener customTabCloseClickHandler;

    public ToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(ChromeActivity activity, ToolbarHost toolbarDataProvider, ToolbarHost2 toolbarHost, ChromeMenu menu) {
        this.toolbarDataProvider = toolbarDataProvider;
        this.menu = menu;
    }

    /**
     * The address bar inside this bar, or null when it has none.
     */
    public abstract LocationBar getLocationBar();

    /**
     * Phones have no tab strip above the toolbar.
     */
    public int getTabStripHeight() {
        return 0;
    }

    public void setFullScreenProgressBar(FlexibleProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    protected Tab getCurrentTab() {
        return toolbarDataProvider != null ? toolbarDataProvider.getCurrentTab() : null;
    }

    protected ChromeMenu getCustomMenuHandler() {
        return menu;
    }

    /**
     * The incognito flag of the current tab, as the data provider holds it.
     */
    protected boolean isIncognito() {
        return toolbarDataProvider != null && toolbarDataProvider.isIncognito();
    }

    /**
     * The current tab or its incognito state changed: the theme is applied first, then the tab.
     */
    public void updateTabState() {
        // The theme goes first, so onCurrentTabChanged draws the tab with the theme of the new
        // state already applied.
        onThemeUpdated();
        onCurrentTabChanged(getCurrentTab());
    }

    protected void onCurrentTabChanged(Tab tab) {
    }

    protected void onThemeUpdated() {
    }

    public void onConfigChanged(Configuration newConfig) {
    }

    protected void setTabCount(int count) {
    }

    /**
     * A load starts: the progress bar empties and shows.
     */
    public void showLoading() {
        loadingAnimating = true;
        if (progressBar != null) {
            progressBar.show();
        }
    }

    public boolean isLoadingAnimating() {
        return loadingAnimating;
    }

    /**
     * The load stopped before its end.
     */
    public void stopLoading() {
        loadingAnimating = false;
        if (progressBar != null) {
            // stopLoading passes false to finish, while resetProgress and a full setLoadProgress
            // pass true; all three clear the flag.
            progressBar.finish(false);
        }
    }

    /**
     * The bar forgets the load that was shown.
     */
    public void resetProgress() {
        loadingAnimating = false;
        if (progressBar != null) {
            progressBar.finish(true);
        }
    }

    /**
     * progress is the load fraction, 0 to 1; a full bar ends the load.
     */
    protected void setLoadProgress(float progress) {
        // Without a bar this returns before the flag is touched, so loadingAnimating keeps its
        // last value.
        if (progressBar == null) {
            return;
        }
        progressBar.setProgress(progress);
        // A value of 0.4 only moves the bar; 1.0 or more also clears the flag and calls
        // finish(true), as resetProgress does.
        if (progress >= 1f) {
            loadingAnimating = false;
            progressBar.finish(true);
        }
    }

    public void onPageLoaded(Tab tab) {
    }

    public void updateUrl(String url, boolean isReload) {
    }

    public void setCanGoBack(boolean canGoBack) {
    }

    public void setCanGoForward(boolean canGoForward) {
    }

    public void setHomeVisible(boolean visible) {
    }

    public void setFocusVisible(boolean visible) {
    }

    /**
     * The tab model has restored its tabs.
     */
    public void onReady() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onShown() {
    }

    public void show() {
        // The view is made visible before onShown, so subclasses already see it visible in that
        // hook.
        setVisibility(VISIBLE);
        onShown();
    }

    public void destroy() {
        // Only the click handlers are dropped; the provider, menu and progress bar stay
        // referenced.
        tabSwitcherClickHandler = null;
        newTabClickHandler = null;
        bookmarkClickHandler = null;
        customTabCloseClickHandler = null;
    }

    public void setOnTabSwitcherClickHandler(OnClickListener listener) {
        tabSwitcherClickHandler = listener;
    }

    public void setOnNewTabClickHandler(OnClickListener listener) {
        newTabClickHandler = listener;
    }

    public void setBookmarkClickHandler(OnClickListener listener) {
        bookmarkClickHandler = listener;
    }

    public void setCustomTabCloseClickHandler(OnClickListener listener) {
        customTabCloseClickHandler = listener;
    }
}
