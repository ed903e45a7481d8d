/*
 * Keeps the tabs of one mode in an ArrayList together with index, the position of the selected
 * tab. addTab, removeTab, moveTab and selectTabAt each re-derive index so that it keeps naming the
 * same tab while positions shift, and then notify the TabModelObserver list. The model does not
 * show tabs itself: it asks the delegate through requestToShowTab. OpenPolicy decides where a new
 * tab goes and whether it gets selected. A closed tab is also reported to tabStore and
 * selectionTimer before the observers hear of it.
 */
package com.miui.org.chromium.chrome.browser.slots;

import com.miui.org.chromium.chrome.browser.tab.Tab;

import java.util.ArrayList;
import java.util.List;

import core.browser.base.common.util.ObserverList;

/**
 * The tabs of one mode of a window, in order, with the selected one. Closing is immediate: no
 * closure waits to be undone, so the model is its own comprehensive list.
 */
public class TabModelImpl implements TabModel {
    private final boolean incognito;
    private final TabCreatorManager.TabCreator regularTabCreator;
    private final TabCreatorManager.TabCreator incognitoTabCreator;
    private final TabSelectionTimer selectionTimer;
    private final OpenPolicy openPolicy;
    private final ModelSelector tabStore;
    private final TabModelSelector2 delegate;
    private final boolean restoreOnCreate;
    private final List<Tab> tabs = new ArrayList<>();
    private final ObserverList<TabModelObserver> observers = new ObserverList<>();
    /**
     * -1 means no tab is selected; otherwise the value is a position in tabs.
     */
    private int index = -1;

    public TabModelImpl(boolean incognito, TabCreatorManager.TabCreator regularTabCreator,
                        TabCreatorManager.TabCreator incognitoTabCreator, TabSelectionTimer selectionTimer,
                        OpenPolicy openPolicy, ModelSelector tabStore, TabModelSelector2 delegate,
                        boolean restoreOnCreate) {
        this.incognito = incognito;
        this.regularTabCreator = regularTabCreator;
        this.incognitoTabCreator = incognitoTabCreator;
        this.selectionTimer = selectionTimer;
        this.openPolicy = openPolicy;
        this.tabStore = tabStore;
        this.delegate = delegate;
        this.restoreOnCreate = restoreOnCreate;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public int indexOf(Tab tab) {
        return tabs.indexOf(tab);
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public Tab getTabAt(int i) {
        // An out-of-range position yields null instead of throwing, so getTabAt(-1) answers null
        // when nothing is selected.
        return i >= 0 && i < tabs.size() ? tabs.get(i) : null;
    }

    /**
     * Whether this is the incognito model.
     */
    @Override
    public boolean isIncognito() {
        return incognito;
    }

    @Override
    public boolean isClosing(int id) {
        return false;
    }

    @Override
    public void setIndex(int id) {
    }

    @Override
    public void addTab(Tab tab, int position, OpenReason reason) {
        // Both decisions are made before the insert, using the size the list had before the tab is
        // added.
        boolean selectTab = openPolicy.shouldOpenTab(reason, incognito);
        int insertAt = openPolicy.getInsertIndex(reason, position, tabs.size());
        tabs.add(insertAt, tab);
        // With nothing selected and a tab that is not to be selected, the new tab quietly becomes
        // the selection with no show request, except for restored tabs. Otherwise an insert at or
        // before the selection shifts it: index 2 with insertAt 1 becomes 3, so it still names the
        // same tab.
        if (index == -1 && !selectTab && reason != OpenReason.FROM_RESTORE) {
            index = insertAt;
        } else if (insertAt <= index) {
            index++;
        }
        for (TabModelObserver observer : observers) {
            observer.onTabOpened(tab, reason);
        }
        // Selection runs after onTabOpened, so observers learn of the tab before they see it
        // selected.
        if (selectTab) {
            selectTabAt(insertAt, CloseReason.FROM_NEW);
        }
    }

    @Override
    public boolean closeTab(Tab tab) {
        return removeTab(tab, true, false, false);
    }

    /**
     * Closes a tab. When it was the selected one, the tab beside it is selected: its parent when
     * that is still open, else the one before, else the one after.
     */
    @Override
    public boolean removeTab(Tab tab, boolean animate, boolean uponExit, boolean canUndo) {
        // A null tab or one this model does not hold returns false and sends no notifications.
        if (tab == null || !tabs.contains(tab)) {
            return false;
        }
        for (TabModelObserver observer : observers) {
            observer.onTabClosing(tab, animate);
        }
        // The next tab must be chosen before the removal, because getNextTabIfClosed reads the
        // closing tab's position.
        Tab current = TabUtils.getCurrentTab(this);
        Tab next = current == tab ? getNextTabIfClosed(tab) : current;
        tabs.remove(tab);
        tabStore.close(tab);
        selectionTimer.onTabClosed(tab.getTabId());
        // next is null when the closed tab was the last one left, or when nothing was selected;
        // the window is then asked to show no tab, unless the app is exiting.
        if (next == null) {
            index = -1;
            if (!uponExit) {
                delegate.requestToShowTab(null, CloseReason.FROM_CLOSE);
            }
        } else if (current == tab) {
            // The old index is cleared first because after the removal it may name another tab or
            // lie past the end.
            index = -1;
            if (!uponExit) {
                selectTabAt(tabs.indexOf(next), CloseReason.FROM_CLOSE);
            } else {
                // On exit the selection moves without a show request and without onTabSelected.
                index = tabs.indexOf(next);
            }
        } else {
            // A tab other than the selected one closed. With tabs A, B, C and C selected at 2,
            // closing A leaves index 1.
            index = tabs.indexOf(next);
        }
        // The tab is hidden, then cleared, and only then do observers hear onTabClosed and
        // onTabRemoved, in that order.
        if (!tab.isHidden()) {
            tab.hide();
        }
        tab.onCleared();
        for (TabModelObserver observer : observers) {
            observer.onTabClosed(tab);
            observer.onTabRemoved(tab);
        }
        return true;
    }

    /**
     * Example: with tabs A, B, C, closing B whose parent is not in this model gives A; closing A
     * at 0 gives B; closing the only tab gives null.
     */
    private Tab getNextTabIfClosed(Tab tab) {
        int at = tabs.indexOf(tab);
        Tab parent = TabUtils.findTabById(this, tab.getParentId());
        // The parent id is looked up only in this model, and a tab whose parent id is its own is
        // not chosen.
        if (parent != null && parent != tab) {
            return parent;
        }
        if (at > 0) {
            return tabs.get(at - 1);
        }
        if (at + 1 < tabs.size()) {
            return tabs.get(at + 1);
        }
        return null;
    }

    @Override
    public void moveTab(int id, int newIndex) {
        int from = TabUtils.indexOfTabId(this, id);
        if (from == -1) {
            return;
        }
        // The target is clamped into the list: with 5 tabs, 9 becomes 4 and -3 becomes 0.
        int to = Math.max(0, Math.min(newIndex, tabs.size() - 1));
        if (from == to) {
            return;
        }
        // The selected tab is taken before the move so that index can follow it afterwards; with
        // nothing selected, indexOf(null) keeps it at -1.
        Tab current = TabUtils.getCurrentTab(this);
        Tab tab = tabs.remove(from);
        tabs.add(to, tab);
        index = tabs.indexOf(current);
        for (TabModelObserver observer : observers) {
            observer.onTabMoved(tab, to, from);
        }
    }

    /**
     * Selects the tab at i and asks the window to show it.
     */
    @Override
    public void selectTabAt(int i, CloseReason reason) {
        // An empty model asks to show no tab and sends no onTabSelected.
        if (tabs.isEmpty()) {
            index = -1;
            delegate.requestToShowTab(null, reason);
            return;
        }
        // The previous tab's id is read before index changes, so observers receive it as lastId,
        // or -1.
        Tab last = TabUtils.getCurrentTab(this);
        int lastId = last != null ? last.getTabId() : -1;
        // The position is clamped: with 3 tabs, i = 7 selects position 2.
        index = Math.max(0, Math.min(i, tabs.size() - 1));
        Tab tab = tabs.get(index);
        delegate.requestToShowTab(tab, reason);
        for (TabModelObserver observer : observers) {
            observer.onTabSelected(tab, reason, lastId);
        }
    }

    @Override
    public void closeAllTabs() {
        closeAllTabs(true, false);
    }

    /**
     * Closes every tab, last first.
     */
    @Override
    public void closeAllTabs(boolean allowDelegation, boolean uponExit) {
        // The ids are collected before anything is removed, so onAllTabsClosing gets the full list
        // in tab order.
        List<Integer> ids = new ArrayList<>();
        for (Tab tab : tabs) {
            ids.add(tab.getTabId());
        }
        for (TabModelObserver observer : observers) {
            observer.onAllTabsClosing(ids);
        }
        // Each pass removes the last tab through removeTab, so every close sends its own
        // notifications and moves the selection as removeTab does.
        while (!tabs.isEmpty()) {
            removeTab(tabs.get(tabs.size() - 1), false, uponExit, false);
        }
    }

    @Override
    public void destroyTabs() {
        // Unlike closeAllTabs, this only clears the tabs and empties the list: it tells no
        // observer, tabStore or selectionTimer, and makes no show request.
        for (Tab tab : tabs) {
            tab.onCleared();
        }
        tabs.clear();
        index = -1;
    }

    @Override
    public void selectTab(int id) {
    }

    @Override
    public void saveState() {
    }

    @Override
    public void addObserver(TabModelObserver observer) {
        observers.addObserver(observer);
    }

    @Override
    public void removeObserver(TabModelObserver observer) {
        observers.removeObserver(observer);
    }

    @Override
    public TabList getComprehensiveModel() {
        return this;
    }

    @Override
    public boolean isRestoring() {
        return false;
    }
}
