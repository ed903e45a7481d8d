/*
 * Bottom toolbar container that hosts a WebBottomBar for web pages and, once setHomeBottomBar is
 * called, a HomeBottomBar, forwarding tab, theme, progress, night mode and tab count updates to
 * each bar present. Tab switcher presses from either bar go to the listener given to
 * setOnTabSwitcherClickHandler. The unread download red dot is recomputed from DownloadIdsHelper
 * whenever a dot is added or cleared, with the download observer held only while attached to a
 * window. The web bar starts hidden, and isHomeMode reads its visibility.
 */
package com.miui.org.chromium.chrome.browser.toolbar;

import com.miui.org.chromium.chrome.R;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.bookmark.BookmarkAndHistoryActivity;
import com.miui.org.chromium.chrome.browser.menu.ChromeMenu;
import com.miui.org.chromium.chrome.browser.omnibox.LocationBar;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.event.listener.NightModeListener;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.download2.helper.DownloadIdsHelper;
import miui.globalbrowser.homepage.HomeBottomBar;

public class BottomBarLayout extends ToolbarLayout implements NightModeListener,
        DownloadIdsHelper.DownloadTaskObserver {

    /**
     * Created in the constructor; homeBottomBar stays null until setHomeBottomBar is called, so
     * every use of it is null-checked.
     */
    private WebBottomBar webBottomBar;
    private HomeBottomBar homeBottomBar;
    private View.OnClickListener tabSwitcherClickListener;

    public BottomBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBars(context);
    }

    private void initWebBottomBar(Context context) {
        webBottomBar = new WebBottomBar(context);
        webBottomBar.setVisibility(View.GONE);
        // Full width and bottom_toolbar_height tall, the same size setHomeBottomBar gives the home
        // bar.
        addView(webBottomBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.bottom_toolbar_height)));

        // Tab and menu are looked up from this layout at call time. The tab switcher button goes to
        // the tab switcher listener.
        webBottomBar.setDelegate(new BaseToolBar.ToolBarDelegate() {
            @Override
            public Tab getTab() {
                return getCurrentTab();
            }

            @Override
            public void openTabSwitcher() {
                notifyTabSwitcherClick();
            }

            @Override
            public ChromeMenu getCustomMenu() {
                return getCustomMenuHandler();
            }
        });
    }

    private void initBars(Context context) {
        initWebBottomBar(context);
        // The download observer is added on attach and removed again on detach.
        ObserverManager.register(NightModeListener.class, this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DownloadIdsHelper.addObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed as the first step of detaching, matching the add in onAttachedToWindow.
        DownloadIdsHelper.removeObserver(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onCurrentTabChanged(Tab tab) {
        super.onCurrentTabChanged(tab);
        webBottomBar.updateForTab(tab);
    }

    @Override
    public void onConfigChanged(Configuration newConfig) {
        super.onConfigChanged(newConfig);
        webBottomBar.onConfigChanged(newConfig);
    }

    /**
     * Forwards the count to each bar instead of calling super; the home bar gets it only once it
     * has been set.
     */
    @Override
    protected void setTabCount(int tabCountNew) {
        webBottomBar.setTabCount(tabCountNew);
        if (homeBottomBar != null)
            homeBottomBar.setTabNumber(tabCountNew);
    }

    /**
     * Each call adds another view, so this is meant to run once. After adding, it applies the
     * current download dot and night mode so the new bar matches the web bar.
     */
    public void setHomeBottomBar(HomeBottomBar bar) {
        addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getResources()
                .getDimensionPixelSize(R.dimen.bottom_toolbar_height)));
        homeBottomBar = bar;

        bar.setDelegate(new HomeBottomBar.BottomBarDelegate() {
            @Override
            public void onTabClick() {
                notifyTabSwitcherClick();
            }

            @Override
            public void onFavoriteClick() {
                // Opens the bookmarks and history screen as a new activity from this view's
                // context.
                Context context = getContext();
                context.startActivity(new Intent(context, BookmarkAndHistoryActivity.class));
            }

            @Override
            public void onSearchClick() {
                // Search is requested as a local in-app broadcast with action
                // browser.action.open_search, not by a direct call.
                Intent intent = new Intent("browser.action.open_search");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        });

        updateDownloadReddot();

        onNightModeChanged(BrowserPreferences.getInstance().isNightReadMode());
    }

    private void updateDownloadReddot() {
        // One unread check drives both bars, so each update gives them the same dot state.
        boolean showRedDot = DownloadIdsHelper.hasUnreadDownloads();
        if (webBottomBar != null) {
            webBottomBar.setDownloadTabReddotVisible(showRedDot);
        }
        if (homeBottomBar != null) {
            homeBottomBar.setDownloadTabReddotVisible(showRedDot);
        }
    }

    /**
     * Depends only on the KvPrefs home-tab setting, not on this layout's state.
     */
    public boolean canShowDownloads() {
        return KvPrefs.isHomeTabInLast();
    }

    @Override
    public void onNightModeChanged(boolean nightMode) {
        webBottomBar.setNightMode(nightMode);
        if (homeBottomBar != null) {
            homeBottomBar.setNightMode(nightMode);
        }
        // The layout background switches with the bars, using the dark or light bottom padding
        // drawable.
        setBackgroundResource(nightMode ? R.drawable.tool_bar_bg_dark_bottom_padding : R.drawable.tool_bar_bg_light_bottom_padding);
    }

    @Override
    protected void onThemeUpdated() {

        // Incognito state comes from the base layout; on the web bar, applyIncognito reaches
        // onIncognitoChanged only when the value differs.
        boolean isInPrivateMode = isIncognito();
        webBottomBar.applyIncognito(isInPrivateMode);

        if (homeBottomBar != null) {
            homeBottomBar.setIncognito(isInPrivateMode);
        }
    }

    @Override
    public LocationBar getLocationBar() {
        return null;
    }

    public WebBottomBar getWebBottomBar() {
        return webBottomBar;
    }

    /**
     * Home mode is when the web-page bar is hidden and the home bar shows in its place.
     */
    public boolean isHomeMode() {
        return webBottomBar.getVisibility() != View.VISIBLE;
    }

    @Override
    public void onShown() {
        super.onShown();
        webBottomBar.onHidden();
    }

    @Override
    public void onRedDotAdded(int id) {
        updateDownloadReddot();
    }

    /**
     * onStart and onStop drive the web bar's load hooks directly, apart from its progress
     * handling.
     */
    @Override
    public void onStart() {
        webBottomBar.onLoadStarted();
    }

    @Override
    public void onStop() {
        webBottomBar.onLoadFinished();
    }

    @Override
    protected void setLoadProgress(float progress) {
        super.setLoadProgress(progress);
        webBottomBar.setLoadProgress(progress);
    }

    /**
     * The listener is also kept here so both bars' tab buttons can reach it.
     */
    @Override
    public void setOnTabSwitcherClickHandler(OnClickListener listener) {
        super.setOnTabSwitcherClickHandler(listener);
        tabSwitcherClickListener = listener;
    }

    /**
     * Does nothing until a listener is set; the listener gets a null view, and the click is
     * tracked only when delivered.
     */
    private void notifyTabSwitcherClick() {
        if (tabSwitcherClickListener == null) return;
        tabSwitcherClickListener.onClick(null);
        Analytics.trackHomepageOp("click_tab");
    }

    @Override
    public void onRedDotsCleared(Integer[] ids) {
        updateDownloadReddot();
    }
}
