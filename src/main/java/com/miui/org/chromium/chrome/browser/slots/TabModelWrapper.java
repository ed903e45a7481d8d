/*
 * Wraps a TabModel that exists only while tabs do. It starts on the shared EmptyTabModel; the
 * first addTab asks the factory for a real model, and after operations that can remove tabs,
 * updateDelegate falls back to the empty model once the comprehensive count reaches 0. Observers
 * are kept in a local list so each newly made delegate gets all of them again. Both switches
 * assert the main thread.
 */
package com.miui.org.chromium.chrome.browser.slots;

import com.miui.org.chromium.chrome.browser.tab.Tab;

import core.browser.base.common.util.ObserverList;
import miui.globalbrowser.common.util.ThreadUtils;

public class TabModelWrapper implements TabModel {
    private TabModel delegate;
    /**
     * Mirror of everything registered, used to re-attach observers whenever switchToRealDelegate
     * builds a new delegate.
     */
    private final ObserverList<TabModelObserver> observers =
            new ObserverList<>();
    private final DelegateFactory factory;
    // True while inside a call to delegate.addTab(), so the delegate is not dropped meanwhile.
    private boolean inDelegateCall;

    public interface DelegateFactory {
        TabModel create();
    }

    public TabModelWrapper(DelegateFactory factory) {
        this.factory = factory;
        delegate = EmptyTabModel.getInstance();
    }

    /**
     * Counts through the comprehensive model, so a delegate with tabs in either mode still counts
     * as non-empty.
     */
    private boolean isEmpty() {
        return getComprehensiveModel().getCount() == 0;
    }

    @Override
    public int indexOf(Tab tab) {
        return delegate.indexOf(tab);
    }

    @Override
    public void closeAllTabs() {
        delegate.closeAllTabs();
        updateDelegate();
    }

    @Override
    public void destroyTabs() {
        delegate.destroyTabs();
    }

    @Override
    public void saveState() {
        // An empty wrapper saves nothing, so an empty model never writes state.
        if (isEmpty()) return;
        delegate.saveState();
        updateDelegate();
    }

    @Override
    public boolean closeTab(Tab tab) {
        boolean ret = delegate.closeTab(tab);
        updateDelegate();
        return ret;
    }

    @Override
    public void addObserver(TabModelObserver observer) {
        observers.addObserver(observer);
        // Registered on the current delegate too, so observers hear events right away, not just
        // after the next switch.
        delegate.addObserver(observer);
    }

    @Override
    public int getCount() {
        return delegate.getCount();
    }

    @Override
    public TabList getComprehensiveModel() {
        return delegate.getComprehensiveModel();
    }

    @Override
    public boolean removeTab(Tab tab, boolean closingAllTab, boolean animate, boolean close) {
        boolean ret = delegate.removeTab(tab, closingAllTab, animate, close);
        updateDelegate();
        return ret;
    }

    @Override
    public void setIndex(int index) {
        delegate.setIndex(index);
    }

    @Override
    public void addTab(Tab tab, int position, TabModel.OpenReason type) {
        inDelegateCall = true;
        // A new real model is built only when the current delegate is the empty one; otherwise the
        // existing model receives the tab.
        switchToRealDelegate();
        delegate.addTab(tab, position, type);
        inDelegateCall = false;
    }

    @Override
    public void closeAllTabs(boolean allowDelegation, boolean uponExit) {
        delegate.closeAllTabs(allowDelegation, uponExit);
        updateDelegate();
    }

    @Override
    public void removeObserver(TabModelObserver observer) {
        observers.removeObserver(observer);
        delegate.removeObserver(observer);
    }

    @Override
    public int getIndex() {
        return delegate.getIndex();
    }

    @Override
    public Tab getTabAt(int index) {
        return delegate.getTabAt(index);
    }

    @Override
    public void moveTab(int id, int newIndex) {
        delegate.moveTab(id, newIndex);
    }

    @Override
    public boolean isRestoring() {
        return delegate.isRestoring();
    }

    @Override
    public void selectTabAt(int index, CloseReason reason) {
        delegate.selectTabAt(index, reason);
    }

    @Override
    public boolean isClosing(int id) {
        return delegate.isClosing(id);
    }

    @Override
    public void selectTab(int index) {
        delegate.selectTab(index);
        updateDelegate();
    }

    @Override
    public boolean isIncognito() {
        // Always reports incognito, whatever the delegate holds.
        return true;
    }

    protected void updateDelegate() {
        ThreadUtils.assertMainThread();
        // All three conditions must hold: e.g. closing the last tab drops the count to 0, so the
        // next addTab gets a new model from the factory.
        if (isEmpty() && !(delegate instanceof EmptyTabModel) && !inDelegateCall) {
            delegate = EmptyTabModel.getInstance();
        }
    }

    protected void switchToRealDelegate() {
        ThreadUtils.assertMainThread();
        if (!(delegate instanceof EmptyTabModel)) return;

        // Each switch creates a new model rather than reusing the one dropped earlier.
        delegate = factory.create();
        for (TabModelObserver observer : observers) {
            delegate.addObserver(observer);
        }
    }
}
