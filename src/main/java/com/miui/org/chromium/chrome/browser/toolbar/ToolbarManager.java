/*
 * Connects the top toolbar layout, the bottom bar and the location bar to the browser's tab models
 * through one shared ToolbarDataModel. The constructor wires the views and builds observer
 * objects, but registers none of them; initialize must then be called with the tab holder, which
 * registers the observers, picks the current tab and marks the manager attached. Tab model events
 * such as selection, opening, closing and model swaps run updateState, which moves the single tab
 * observer onto the active tab and refreshes both bars. That tab's load events then drive the
 * loading indicators, progress and button enablement. Bars get onReady and a tab count only once
 * both initialized and tabModelReady are true.
 */
package com.miui.org.chromium.chrome.browser.toolbar;

import com.miui.org.chromium.chrome.R;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;

import com.miui.org.chromium.chrome.browser.ActivityWindow;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.layout.switcher.TabSwitcher;
import com.miui.org.chromium.chrome.browser.layout.switcher.TabSwitcherEventListener;
import com.miui.org.chromium.chrome.browser.menu.ChromeMenu;
import com.miui.org.chromium.chrome.browser.omnibox.LocationBar;
import com.miui.org.chromium.chrome.browser.omnibox.OmniboxFocusListener;
import com.miui.org.chromium.chrome.browser.omnibox.suggestions.ImageCache;
import com.miui.org.chromium.chrome.browser.omnibox.suggestions.SuggestionWrapper;
import com.miui.org.chromium.chrome.browser.slots.EmptyTabModelObserver;
import com.miui.org.chromium.chrome.browser.slots.EmptyTabModelSelectorObserver;
import com.miui.org.chromium.chrome.browser.slots.SlotHolder;
import com.miui.org.chromium.chrome.browser.slots.TabEventListener;
import com.miui.org.chromium.chrome.browser.slots.TabModel;
import com.miui.org.chromium.chrome.browser.slots.TabModelObserver;
import com.miui.org.chromium.chrome.browser.tab.EmptyTabObserver;
import com.miui.org.chromium.chrome.browser.tab.Tab;
import com.miui.org.chromium.chrome.browser.tab.TabObserver;

import java.util.List;

import core.base.app.activity.lifecycle.AppContextHolder;
import miui.globalbrowser.ui.loadprogressbar.FlexibleProgressBar;

public class ToolbarManager implements ToolbarHost2, OmniboxFocusListener {
    /**
     * Steps the toolbar's progress toward full on the main looper; stop cancels pending steps but
     * leaves the progress field as it was, so a later run continues from that value.
     */
    private static class ProgressAnimator {
        private float progress;
        private final Handler handler;
        private final ToolbarLayout toolbar;

        public ProgressAnimator(final ToolbarLayout toolbar) {
            this.toolbar = toolbar;
            // Raises the load progress by 10% every 10 ms until it is full.
            this.handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    ProgressAnimator.this.progress += 0.1f;
                    // The clamp is needed because repeated float additions of 0.1 need not land
                    // exactly on 1.0; without it the equality test below might never match and
                    // steps would keep posting.
                    ProgressAnimator.this.progress = Math.min(1.0f, ProgressAnimator.this.progress);
                    toolbar.setLoadProgress(ProgressAnimator.this.progress);
                    // Reaching full re-enables the toolbar and ends the loop; any lower value
                    // schedules one more step.
                    if (ProgressAnimator.this.progress == 1.0f) {
                        toolbar.setEnabled(true);
                    } else {
                        sendEmptyMessageDelayed(1, 10);
                    }
                }
            };
        }

        public void stop() {
            this.handler.removeMessages(1);
        }
    }

    /**
     * Told the home-visible flag each time dispatchVisibility runs, when a listener is set.
     */
    public interface ToolbarVisibilityCallback {
        void onVisibilityChanged(boolean z);
    }

    /**
     * Tab id that updateState prefers; it is looked up with getTabById, so it is an id, not a list
     * position. -1 means none, and then the model's current tab is used.
     */
    private int activeTabIndex = -1;
    /**
     * Set only at the end of initialize; until then requestUrlBarFocus and onStart do nothing.
     */
    private boolean attached;
    private final ToolbarDataModel dataProvider;
    private final ToolbarControlContainer controlContainer;
    private final ToolbarLayout bottomToolbar;
    private final ChromeMenu menu;
    private final LocationBar locationBar;
    private final ProgressAnimator progressAnimator;
    private SlotHolder tabModel;
    private TabEventListener tabListObserver;
    private TabModelObserver tabModelObserver;
    private final TabObserver tabObserver;
    private final TabSwitcher.TabSwitcherObserver tabSwitcherObserver;
    private final ToolbarLayout toolbarLayout;
    private final TopControlsAnimator.TopControlsHost topControlsHost;
    private final TopControlsAnimator topControlsAnimator;
    /**
     * Set by initializeTabModel; together with tabModelReady it gates refreshIfReady.
     */
    private boolean initialized;
    /**
     * Set by the holder's onInit event or, if the holder was already initialized, by
     * initializeTabModel; updateTabCount does nothing while it is false.
     */
    private boolean tabModelReady;
    private boolean tabCountVisible = true;
    private ToolbarVisibilityCallback visibilityListener;

    /**
     * Observers built here read tabModel, which stays null until initialize assigns it, so they
     * must not be registered before that call.
     */
    public ToolbarManager(final ChromeActivity activity, BottomBarLayout bottomBar, final ToolbarControlContainer controlContainer, final ChromeMenu menu, final FlexibleProgressBar progressBar, Object resourceManager) {
        // Adapter letting TopControlsAnimator read and move the control container's top margin,
        // toggle the content wrapper and reach the action bar.
        this.topControlsHost = new TopControlsAnimator.TopControlsHost() {
            @Override
            public int getControlTopMargin() {
                // The cast requires the container to sit in a FrameLayout; any other parent layout
                // throws ClassCastException here and in the setter.
                return ((FrameLayout.LayoutParams) controlContainer.getLayoutParams()).topMargin;
            }

            @Override
            public void setControlTopMargin(int topMargin) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) controlContainer.getLayoutParams();
                params.topMargin = topMargin;
                // Writing the params back through setLayoutParams is what requests a relayout;
                // changing the margin field alone would not move the container.
                ToolbarManager.this.controlContainer.setLayoutParams(params);
            }

            @Override
            public void setControlsVisible(boolean visible) {
                // GONE, so hidden controls also give up their space.
                activity.findViewById(R.id.content_wrapper).setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            @Override
            public ActionBar getActionBar() {
                return activity.getSupportActionBar();
            }
        };
        this.dataProvider = new ToolbarDataModel();
        this.controlContainer = controlContainer;
        this.toolbarLayout = (ToolbarLayout) controlContainer.findViewById(R.id.toolbar);
        this.toolbarLayout.setFullScreenProgressBar(progressBar);
        this.bottomToolbar = bottomBar;
        this.menu = menu;
        this.topControlsAnimator = new TopControlsAnimator(activity, this.topControlsHost);
        this.topControlsAnimator.setCallback(new FloatingActionModeCallback());
        this.topControlsAnimator.setOffset(this.toolbarLayout.getTabStripHeight());
        this.locationBar = this.toolbarLayout.getLocationBar();
        // The location bar and both bars share this one data model, so each setCurrentTab in
        // updateState updates what all three display.
        this.locationBar.setToolbarDataProvider(this.dataProvider);
        this.locationBar.setToolbarHost(this);
        this.locationBar.setDefaultTextEditActionModeCallback(this.topControlsAnimator.getCallback());
        this.locationBar.setWindowAndroid(new ActivityWindow(activity.getWindow()), activity.getPermissionDispatcher());
        this.toolbarLayout.init(activity, this.dataProvider, this, menu);
        this.bottomToolbar.init(activity, this.dataProvider, this, menu);

        // onInit can arrive before or after initializeTabModel; refreshIfReady only acts on
        // whichever of the two comes second.
        this.tabListObserver = new EmptyTabModelSelectorObserver() {
            @Override
            public void onInit() {
                ToolbarManager.this.tabModelReady = true;
                ToolbarManager.this.refreshIfReady();
            }

            @Override
            public void onModelSwapped(TabModel oldModel, TabModel newModel) {
                ToolbarManager.this.updateState();
                ToolbarManager.this.updateTabCount();
            }
        };
        // Registered on every model of the holder. Opening a tab only changes the count, since a
        // change of displayed tab arrives through onTabSelected; closing, restoring and removing
        // can change the current tab, so they also re-run updateState.
        this.tabModelObserver = new EmptyTabModelObserver() {
            @Override
            public void onTabOpened(Tab tab, TabModel.OpenReason openReason) {
                ToolbarManager.this.updateTabCount();
            }

            @Override
            public void onTabClosed(Tab tab) {
                ToolbarManager.this.updateTabCount();
                ToolbarManager.this.updateState();
            }

            @Override
            public void onTabRestored(Tab tab) {
                ToolbarManager.this.updateTabCount();
                ToolbarManager.this.updateState();
            }

            @Override
            public void onTabRemoved(Tab tab) {
                ToolbarManager.this.updateTabCount();
                ToolbarManager.this.updateState();
            }

            @Override
            public void onAllTabsClosing(List<Integer> list) {
                ToolbarManager.this.updateTabCount();
                ToolbarManager.this.updateState();
            }

            @Override
            public void onTabSelected(Tab tab, TabModel.CloseReason closeReason, int lastId) {
                // Drops the chosen index so updateState takes the model's newly selected tab.
                ToolbarManager.this.activeTabIndex = -1;
                ToolbarManager.this.updateState();
                ToolbarManager.this.toolbarLayout.resetProgress();
            }
        };
        // updateState attaches this to the active tab only and detaches it from the previous one,
        // so these callbacks always concern the tab on display.
        this.tabObserver = new EmptyTabObserver() {
            @Override
            public void onPageCommitted(Tab tab, String url) {
                ToolbarManager.this.startLoadingAnimation();
            }

            @Override
            public void onShown(Tab tab) {
                ToolbarManager.this.locationBar.clearFocus();
            }

            @Override
            public void onLoadStarted(Tab tab, boolean started) {
                // A load-start event with started false is ignored.
                if (started) {
                    ToolbarManager.this.updateButtons();
                    ToolbarManager.this.updateLocationBar(true);
                    // Pending finishing steps are cancelled so they cannot overwrite the progress
                    // that is reset just below.
                    ToolbarManager.this.progressAnimator.stop();
                    if (!tab.isSuspended()) {
                        ToolbarManager.this.toolbarLayout.showLoading();
                        ToolbarManager.this.bottomToolbar.showLoading();
                        ToolbarManager.this.updateLoadProgress(0.0f);
                    }
                }
            }

            @Override
            public void onProgressChanged(Tab tab, int progress) {
                if (!tab.isHomeViewShown() && !tab.isSuspended()) {
                    // Early progress makes sure the indicator is showing; startLoadingAnimation
                    // does nothing if it already is.
                    if (progress < 40) {
                        ToolbarManager.this.startLoadingAnimation();
                    }
                    // The tab reports 0 to 100; for example, 25 becomes 0.25, and 2 becomes 0.02,
                    // which updateLoadProgress raises to 0.05.
                    ToolbarManager.this.updateLoadProgress(progress / 100.0f);
                }
            }

            @Override
            public void onPageFinished(Tab tab) {
                ToolbarManager.this.toolbarLayout.stopLoading();
                ToolbarManager.this.toolbarLayout.resetProgress();
            }

            @Override
            public void onPageLoaded(Tab tab) {
                ToolbarManager.this.updateLocationBar(true);
                ToolbarManager.this.toolbarLayout.onPageLoaded(tab);
                ToolbarManager.this.controlContainer.setReadyForBitmapCapture(true);
            }

            @Override
            public void onUrlLoading(Tab tab, String url) {
            }

            @Override
            public void onLoadStopped(Tab tab, boolean wasLoading) {
                // Only loads that were actually running are handled.
                if (wasLoading) {
                    ToolbarManager.this.toolbarLayout.onPageLoaded(tab);
                    ToolbarManager.this.updateLocationBar(true);
                    // A suspended tab leaves progress untouched and disables the buttons.
                    if (tab.isSuspended()) {
                        ToolbarManager.this.setToolbarButtonsEnabled(false);
                        return;
                    }
                    // A load stopped partway is drawn as full, for example 0.3 jumps to 1.0,
                    // before the buttons are enabled again.
                    if (tab.getProgress() > 0.05f && tab.getProgress() < 1.0f) {
                        ToolbarManager.this.updateLoadProgress(1.0f);
                    }
                    ToolbarManager.this.setToolbarButtonsEnabled(true);
                }
            }

            @Override
            public void onUrlChanged(String url, boolean isReload) {
                ToolbarManager.this.toolbarLayout.updateUrl(url, isReload);
            }

            @Override
            public void onPageInfoReady(Tab tab) {
                ToolbarManager.this.bottomToolbar.onCurrentTabChanged(tab);
                ToolbarManager.this.toolbarLayout.onCurrentTabChanged(tab);
            }
        };
        // Added in initialize and removed when the toolbar view is detached; showing or hiding the
        // switcher re-runs updateState.
        this.tabSwitcherObserver = new TabSwitcherEventListener() {
            @Override
            public void onTransitionChanged(boolean inTransition) {
            }

            @Override
            public void onSwitcherVisibilityChanged(boolean animated, boolean toShow) {
                ToolbarManager.this.updateState();
            }

            @Override
            public void onSwitcherDismissed() {
            }
        };
        // Assigned after the observers that use it; they run only after initialize registers them,
        // by which time this field is set.
        this.progressAnimator = new ProgressAnimator(this.toolbarLayout);
    }

    /**
     * Order matters: initialized is set first so refreshIfReady can pass, observers are added
     * before updateState so no event is missed, and the isInitialized check covers a holder whose
     * onInit may already have fired before the listener was added.
     */
    private void initializeTabModel() {
        this.initialized = true;
        this.tabModel.addListener(this.tabListObserver);
        for (TabModel model : this.tabModel.getTabModels()) {
            model.addObserver(this.tabModelObserver);
        }
        updateState();
        if (this.tabModel.isInitialized()) {
            this.tabModelReady = true;
        }
        refreshIfReady();
        this.toolbarLayout.onStart();
    }

    /**
     * The tab comes from activeTabIndex when that id still exists, otherwise from the model's
     * current tab. Incognito comes from that tab, or from the model's selection when there is no
     * tab. Both are pushed into the data model and the location bar is refreshed on every call.
     * The observer moves and both bars are told only when the tab or incognito state changed; for
     * example, going from tab A to tab B detaches the observer from A, clears A's custom-tab flag
     * and attaches the observer to B.
     */
    private void updateState() {
        Tab activeTab = this.activeTabIndex != -1 ? this.tabModel.getTabById(this.activeTabIndex) : null;
        if (activeTab == null) {
            activeTab = this.tabModel.getCurrentTab();
        }
        // The previous incognito state.
        boolean wasIncognito = this.dataProvider.isIncognito();
        Tab oldTab = this.dataProvider.getCurrentTab();
        boolean isIncognito = activeTab != null ? activeTab.isIncognitoEnabled() : this.tabModel.isIncognitoSelected();
        this.dataProvider.setCurrentTab(activeTab, isIncognito);
        refreshLocationBar();
        // The same tab with a flipped incognito flag leaves the observer in place but still
        // refreshes both bars.
        if (oldTab != activeTab || wasIncognito != isIncognito) {
            if (oldTab != activeTab) {
                if (oldTab != null) {
                    oldTab.removeObserver(this.tabObserver);
                    oldTab.setCustomTab(false);
                }
                if (activeTab != null) {
                    activeTab.addObserver(this.tabObserver);
                }
            }
            this.toolbarLayout.updateTabState();
            this.bottomToolbar.updateTabState();
        }
    }

    /**
     * Requires a current tab in the data model, since it is dereferenced without a null check.
     * Values are floored at 0.05, so 0.0 shows as 0.05 and 0.4 stays 0.4, keeping a sliver visible
     * right after a load starts.
     */
    private void updateLoadProgress(float v) {
        if (!this.dataProvider.getCurrentTab().isSuspended()) {
            this.toolbarLayout.setLoadProgress(Math.max(v, 0.05f));
            this.bottomToolbar.setLoadProgress(Math.max(v, 0.05f));
        }
    }

    /**
     * Only the top layout's animation state is checked, so both bars are started together or not
     * at all.
     */
    private void startLoadingAnimation() {
        if (!this.toolbarLayout.isLoadingAnimating()) {
            this.toolbarLayout.showLoading();
            this.bottomToolbar.showLoading();
        }
    }

    private void touchCurrentTab() {
        this.dataProvider.getCurrentTab();
    }

    /**
     * With no tab, both back and forward are disabled; the bottom bar also receives the possibly
     * null tab.
     */
    private void updateButtons() {
        Tab tab = this.dataProvider.getCurrentTab();
        boolean hasTab = tab != null;
        this.toolbarLayout.setCanGoBack(tab != null && tab.canNavigateBack());
        this.toolbarLayout.setCanGoForward(tab != null && tab.canNavigateForward());
        dispatchVisibility(hasTab);
        touchCurrentTab();
        this.bottomToolbar.onCurrentTabChanged(tab);
    }

    /**
     * Resets the location bar, then either shows progress for a load in progress or disables the
     * buttons. Page-load completion turns the buttons back on.
     */
    private void refreshLocationBar() {
        Tab tab = this.dataProvider.getCurrentTab();
        this.locationBar.resetState();
        updateLocationBar(true);
        if (tab == null) {
            setToolbarButtonsEnabled(false);
            return;
        }
        // Pending finishing steps are cancelled before either branch changes the progress or the
        // buttons.
        this.progressAnimator.stop();
        if (tab.isLoadInProgress()) {
            startLoadingAnimation();
            // Same 0 to 100 scale as the tab events, so 30 becomes 0.3.
            updateLoadProgress(tab.getProgress() / 100.0f);
            return;
        }
        setToolbarButtonsEnabled(false);
    }

    /**
     * Home is flagged visible only when hasTab is false, and then only if the data model's tab is
     * loading or initializeTabModel has not run; the flag goes to the top bar and to the listener
     * if one is set.
     */
    private void dispatchVisibility(boolean hasTab) {
        Tab tab = this.dataProvider.getCurrentTab();
        boolean homeVisible = false;
        if (!hasTab && ((tab != null && tab.isLoadInProgress()) || !this.initialized)) {
            homeVisible = true;
        }
        this.toolbarLayout.setHomeVisible(homeVisible);
        if (this.visibilityListener != null) {
            this.visibilityListener.onVisibilityChanged(homeVisible);
        }
    }

    /**
     * The count is skipped silently while the model is not ready or app data is being cleared;
     * refreshIfReady counts again once readiness arrives. It is the comprehensive count of the
     * current model.
     */
    private void updateTabCount() {
        if (this.tabModelReady && this.tabCountVisible && !AppContextHolder.isClearingData()) {
            this.bottomToolbar.setTabCount(this.tabModel.getCurrentModel().getComprehensiveModel().getCount());
        }
    }

    /**
     * Every caller passes true, so each call makes the bar editable and recomputes the buttons.
     */
    private void updateLocationBar(boolean focusUrl) {
        this.locationBar.setEditable(focusUrl);
        if (focusUrl) {
            updateButtons();
        }
    }

    /**
     * The animator is stopped first because a pending step that reaches full would call
     * setEnabled(true) and undo a disable made here.
     */
    private void setToolbarButtonsEnabled(boolean enabled) {
        this.progressAnimator.stop();
        this.toolbarLayout.setEnabled(enabled);
        this.bottomToolbar.setEnabled(enabled);
    }

    /**
     * Called from onInit and from initializeTabModel; only the second of the two finds both flags
     * true.
     */
    private void refreshIfReady() {
        if (this.tabModelReady && this.initialized) {
            this.toolbarLayout.onReady();
            this.bottomToolbar.onReady();
            updateTabCount();
        }
    }

    public void onResume() {
    }

    public void onPause() {
        this.topControlsAnimator.showIfPending();
    }

    public void onStop() {
    }

    /**
     * Both bars are told the new configuration and any open menu views are hidden.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        this.bottomToolbar.onConfigChanged(newConfig);
        this.toolbarLayout.onConfigChanged(newConfig);
        this.menu.hideMenuViews();
    }

    /**
     * Returns false when there is no tab or nothing to go back to, so the caller handles back.
     * Otherwise the tab goes back and the press is consumed.
     */
    public boolean handleBackPress() {
        Tab tab = this.dataProvider.getCurrentTab();
        if (tab == null || (!tab.canNavigateBack())) {
            return false;
        }
        tab.goBack();
        // Back and forward state is recomputed right away instead of waiting for a tab event.
        updateButtons();
        return true;
    }

    /**
     * Does nothing before initialize. If the bar already had focus and is being cleared, focus is
     * requested again after setUrlBarFocus.
     */
    public void requestUrlBarFocus(boolean clearOmnibox) {
        if (isAttached()) {
            boolean omniboxFocused = this.locationBar.hasFocus();
            this.locationBar.setUrlBarFocus(clearOmnibox);
            if (omniboxFocused && clearOmnibox) {
                this.locationBar.requestFocus();
            }
        }
    }

    public boolean isAttached() {
        return this.attached;
    }

    /**
     * Leaves the address bar's editing: the url bar drops its focus and the keyboard is hidden.
     */
    public void exitEditMode() {
        this.locationBar.setUrlBarFocus(false);
    }

    /**
     * The tab observer is removed from the data model's current tab; the bars and the menu are
     * destroyed; shared image cache observers and the suggestion listener are cleared.
     */
    public void destroy() {
        Tab tab = this.dataProvider.getCurrentTab();
        if (tab != null) {
            tab.removeObserver(this.tabObserver);
        }
        this.bottomToolbar.destroy();
        this.menu.destroy();
        this.toolbarLayout.destroy();
        ImageCache.getInstance().deleteObservers();
        SuggestionWrapper.clearListener();
    }

    public void onStart() {
        if (isAttached()) {
            this.toolbarLayout.show();
        }
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        this.toolbarLayout.setFocusVisible(hasFocus);
    }

    public ToolbarMarker getToolbarLayout() {
        return this.toolbarLayout;
    }

    /**
     * tabModel is assigned first because initializeTabModel, and the attach listener through
     * updateState, read it. initialized is reset to false just before initializeTabModel sets it
     * to true, and attached is set last, so requestUrlBarFocus and onStart stay inactive during
     * setup.
     */
    public void initialize(SlotHolder tabModel, Object resourceManager, Object contentContainer, final TabSwitcher tabSwitcher, View.OnClickListener tabSwitcherClickHandler, View.OnClickListener newTabClickHandler, View.OnClickListener bookmarkClickHandler, View.OnClickListener customTabCloseClickHandler) {
        this.tabModel = tabModel;
        this.bottomToolbar.setOnTabSwitcherClickHandler(tabSwitcherClickHandler);
        this.bottomToolbar.setOnNewTabClickHandler(newTabClickHandler);
        this.bottomToolbar.setBookmarkClickHandler(bookmarkClickHandler);
        this.bottomToolbar.setCustomTabCloseClickHandler(customTabCloseClickHandler);
        this.dataProvider.reset();
        this.toolbarLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                ToolbarManager.this.updateState();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                ToolbarManager.this.toolbarLayout.getContext();
                TabSwitcher switcher = tabSwitcher;
                if (switcher != null) {
                    switcher.removeObserver(ToolbarManager.this.tabSwitcherObserver);
                }
            }
        });
        this.initialized = false;
        if (tabSwitcher != null) {
            tabSwitcher.addObserver(this.tabSwitcherObserver);
        }
        initializeTabModel();
        this.attached = true;
    }
}
