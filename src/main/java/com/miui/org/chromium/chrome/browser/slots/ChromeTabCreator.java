/*
 * Builds browser tabs for one activity and places them into the TabModel given by setTabModel,
 * which must be set before any create call. Each path into createTab first trims the model through
 * closeOldestTab, fixes up the URL, and asks OpenPolicy whether the new tab is selected. Selected,
 * non-restore opens create a bare tab and then navigate it; the rest build the tab from the load
 * params and also register it in tabStore. openExternalUrl either opens a new tab or swaps out the
 * tab already tied to the calling app id.
 */
package com.miui.org.chromium.chrome.browser.slots;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.TabState;
import com.miui.org.chromium.chrome.browser.tab.Tab;
import com.miui.org.chromium.chrome.browser.tab.TabPopulatorFactory;
import com.miui.org.chromium.content_public.common.Referrer;

import core.browser.base.lib.content.load.LoadUrlParams;

import miui.globalbrowser.common_business.intent.IntentUtils;
import miui.globalbrowser.common_business.intent.UrlUtils;

/**
 * Creates tabs for an activity.
 */
public class ChromeTabCreator extends TabCreatorManager.TabCreator {
    private final ChromeActivity activity;
    /**
     * Decides, per open reason and mode, whether a new tab is selected; that answer steers which
     * build path createTab takes.
     */
    private final OpenPolicy openPolicy;
    /**
     * Receives only tabs built from params in createTab's second branch, not restored or selected
     * ones.
     */
    private final ModelSelector tabStore;
    /**
     * Fixed mode of this creator; every Tab.create call here uses it, even where a different mode
     * is read for the policy.
     */
    private final boolean incognito;
    /**
     * Read by every create path and by closeOldestTab, so it must be set before the first tab is
     * made.
     */
    private TabModel tabModel;

    public ChromeTabCreator(ChromeActivity activity, Object tabState,
                            OpenPolicy policy, ModelSelector store,
                            boolean incognito) {
        this.activity = activity;
        openPolicy = policy;
        tabStore = store;
        this.incognito = incognito;
    }

    /**
     * Runs before new tabs are added, so a model holding 16 or more tabs loses one tab first; a
     * model below 16 is left alone.
     */
    private void closeOldestTab() {
        if (tabModel.getCount() < 16) {
            return;
        }

        Tab lruTab = null;
        Tab lruSecondTab = null;

        // Keeps the oldest and second-oldest show times; for times 50, 30, 40 the loop ends with
        // lruTab at 30 and lruSecondTab at 40.
        for (int i = 0; i < tabModel.getCount(); i++) {
            Tab tab = tabModel.getTabAt(i);
            long activeTime = tab.getLastShowTime();

            if (lruTab == null) {
                lruTab = tab;
            } else if (activeTime < lruTab.getLastShowTime()) {
                lruSecondTab = lruTab;
                lruTab = tab;
            } else if (lruSecondTab == null || activeTime < lruSecondTab.getLastShowTime()) {
                lruSecondTab = tab;
            }
        }

        // The current tab is never closed; if it is the oldest, the second-oldest goes instead,
        // and with no second tab nothing closes.
        if (lruTab != TabUtils.getCurrentTab(tabModel)) {
            TabUtils.closeTabById(tabModel, lruTab.getTabId());
        } else if (lruSecondTab != null) {
            TabUtils.closeTabById(tabModel, lruSecondTab.getTabId());
        }
    }

    /**
     * The result goes into loadParams.setTransitionType in createTab. Link and external-app opens share one value,
     * user-started opens share another, and restore, instant and unknown reasons get 0.
     */
    private static int getTabFlags(TabModel.OpenReason reason) {
        switch (reason) {
            case FROM_LINK: // intentional fall-through
            case FROM_EXTERNAL_APP:
                return 134217728;
            case FROM_MENU_OR_OVERVIEW: // intentional fall-through
            case FROM_LONGPRESS_FOREGROUND: // intentional fall-through
            case FROM_LONGPRESS_BACKGROUND: // intentional fall-through
            case FROM_KEYBOARD:
                return 6;
            case FROM_INSTANT: // intentional fall-through
            case FROM_RESTORE: // intentional fall-through
            default:
                return 0;
        }
    }

    private Tab createTab(LoadUrlParams loadParams,
                          TabModel.OpenReason reason, Tab parent, int position, Intent intent) {
        closeOldestTab();
        // -1 marks a tab with no parent.
        int parentTabId = parent != null ? parent.getTabId() : -1;
        loadParams.setUrl(UrlUtils.fixUrl(loadParams.getUrl()));
        loadParams.setTransitionType(getTabFlags(reason));
        if (intent != null) {
            IntentUtils.getIntExtra(intent, "com.android.chrome.tab_id", -1);
        }
        Tab tab = null;
        boolean incognito;
        // With slots enabled the mode comes from the saved incognito preference, otherwise from
        // this creator; it only feeds the open policy below.
        if (SlotManager.getInstance().isEnabled()) {
            incognito = BrowserPreferences.getInstance().isIncognitoModeEnabled();
        } else {
            incognito = this.incognito;
        }

        final boolean selectTab = openPolicy.shouldOpenTab(reason, incognito);
        TabPopulatorFactory populator;
        // A child tab reuses its parent's delegate as populator; a tab with no parent gets a new
        // factory.
        if (parent == null) {
            populator = new TabPopulatorFactory();
        } else {
            populator = parent.getTabDelegate();
        }

        // Restores and background opens build the tab from params and register it in tabStore.
        // Opens that select the tab create an empty tab and then navigate it.
        if (reason != TabModel.OpenReason.FROM_RESTORE && selectTab) {
            tab = Tab.create(-1, activity, this.incognito, null, reason, parentTabId, !selectTab);
            tab.initialize(populator, !selectTab, false);
            if (!selectTab) {
                tab.setSuspended(true);
                tab.getView().setVisibility(View.INVISIBLE);
                activity.getContentContainer().addView(tab.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            tab.navigate(loadParams);
        } else {
            tab = Tab.createFromParams(activity, this.incognito, null, reason, parentTabId, loadParams);
            tab.initialize(populator, !selectTab, false);
            tabStore.addTab(tab);
        }

        // The intent, possibly null, goes to the tab's cache before the tab joins the model at the
        // given position.
        tab.getIntentCache().handleIntent(intent);
        tabModel.addTab(tab, position, reason);
        return tab;
    }

    /**
     * Puts the new tab right after its parent: a parent at index 3 gives position 4, and a parent
     * not found (or null) passes -1 through.
     */
    private Tab createTabAfter(LoadUrlParams loadParams,
                               TabModel.OpenReason type, Tab parent, Intent intent) {
        int position = tabModel.indexOf(parent);
        return createTab(loadParams, type, parent, position == -1
                ? -1 : position + 1, intent);
    }

    @Override
    public Tab restoreTab(TabState tabState, int tabId, int index) {
        // Restored tabs are always built as regular tabs with a new populator, and their selection
        // comes from the policy's answer for FROM_RESTORE.
        Tab tab = Tab.restoreTab(tabId, activity, false, null, -1, tabState);
        boolean selectTab = openPolicy.shouldOpenTab(TabModel.OpenReason.FROM_RESTORE, false);
        tab.initialize(new TabPopulatorFactory(), !selectTab, false);
        tabModel.addTab(tab, index, TabModel.OpenReason.FROM_RESTORE);
        return tab;
    }

    @Override
    public Tab createTabFrom(LoadUrlParams loadParams, TabModel.OpenReason type, Tab parent) {
        return createTabAfter(loadParams, type, parent, null);
    }

    @Override
    public Tab createTabAt(Tab parent, int tabId, TabModel.OpenReason reason, String url) {
        closeOldestTab();
        // A tab id that the model is already closing yields null and no tab.
        if (tabModel.isClosing(tabId)) {
            return null;
        }

        // The given id serves both as the anchor for placement (right after it, or -1 if absent)
        // and as the new tab's parent id.
        int index = TabUtils.indexOfTabId(tabModel, tabId);
        Tab tab = null;

        int position = index == -1 ? -1 : index + 1;
        boolean incognito;
        if (SlotManager.getInstance().isEnabled()) {
            incognito = BrowserPreferences.getInstance().isIncognitoModeEnabled();
        } else {
            incognito = this.incognito;
        }

        final boolean selectTab = openPolicy.shouldOpenTab(reason, incognito);
        TabPopulatorFactory populator;
        if (parent == null) {
            populator = new TabPopulatorFactory();
        } else {
            populator = parent.getTabDelegate();
        }

        tab = Tab.create(-1, activity, this.incognito, null, reason, tabId, !selectTab);
        tab.initialize(populator, !selectTab, false);
        // The tab is initialized and then stopped, so it joins the model without loading.
        tab.stopLoading();
        tabModel.addTab(tab, position, reason);

        return tab;
    }

    @Override
    public Tab createTabForUrl(String url, TabModel.OpenReason reason) {
        return createTabWithIntent(url, reason, null, 0);
    }

    /**
     * The extras value is stored as the intent's received time; the tab has no parent, so
     * createTabAfter passes position -1.
     */
    public Tab createTabWithIntent(String url,
                                   TabModel.OpenReason reason, Intent intent, long extras) {
        LoadUrlParams loadParams = new LoadUrlParams(url);
        loadParams.setIntentReceivedTime(extras);
        return createTabAfter(loadParams, reason, null, intent);
    }

    public Tab openExternalUrl(String url, String referer, String headers,
                               String appId, boolean selectTab, Intent intent, long extras) {
        // appId is compared with this app's package name. A tab is always created after
        // nothing when selectTab is set and they differ. Otherwise a tab carrying the same app id
        // is replaced.
        boolean defaultSelectTab = TextUtils.equals(appId, activity.getPackageName());
        if (selectTab && !defaultSelectTab) {
            LoadUrlParams loadParams = new LoadUrlParams(url);
            loadParams.setIntentReceivedTime(extras);
            loadParams.setVerbatimHeaders(headers);
            if (referer != null) {
                loadParams.setReferrer(new Referrer(referer));
            }

            return createTabAfter(loadParams, TabModel.OpenReason.FROM_EXTERNAL_APP, null, intent);
        } else {
            // A null appId maps to one fixed key, so all such opens share one reusable slot.
            String findAppId = appId != null ? appId : "com.google.android.apps.chrome.unknown_app";
            // Only the first tab whose app id matches is replaced; the new tab is requested at
            // that tab's index before the old one is removed.
            for (int i = 0; i < tabModel.getCount(); i++) {
                Tab tab = tabModel.getTabAt(i);
                if (findAppId.equals(tab.getAppId())) {
                    LoadUrlParams loadParams = new LoadUrlParams(url);
                    loadParams.setIntentReceivedTime(extras);
                    Tab newTab = createTab(loadParams, TabModel.OpenReason.FROM_EXTERNAL_APP, null, i, intent);
                    newTab.setAppId(findAppId);
                    tabModel.removeTab(tab, false, false, false);
                    return newTab;
                }
            }

            // No tab carries this app id yet, so a new tab is opened and tagged with it for later
            // reuse.
            Tab tab = createTabWithIntent(url, TabModel.OpenReason.FROM_EXTERNAL_APP, intent, extras);
            tab.setAppId(findAppId);
            return tab;
        }
    }

    public void setTabModel(TabModel model) {
        tabModel = model;
    }
}
