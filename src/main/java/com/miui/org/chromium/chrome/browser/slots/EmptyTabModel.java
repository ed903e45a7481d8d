/*
 * Supplies a shared, do-nothing TabModel that stands in wherever no real model exists. Every query
 * answers as if the model had no tabs (count 0, index -1, no tab at any index, nothing closing or
 * restoring), and every change request is ignored. The single instance is made on the first
 * getInstance call through the holder class, which the JVM initializes once.
 */
package com.miui.org.chromium.chrome.browser.slots;

import com.miui.org.chromium.chrome.browser.tab.Tab;

public class EmptyTabModel implements TabModel {

    private static class Holder {
        private static final EmptyTabModel INSTANCE = new EmptyTabModel();
    }

    /**
     * Protected rather than private, so subclasses can still extend it.
     */
    protected EmptyTabModel() {
    }

    public static EmptyTabModel getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public int indexOf(Tab tab) {
        return -1;
    }

    @Override
    public boolean isIncognito() {
        // The empty model is not the incognito one.
        return false;
    }

    @Override
    public void closeAllTabs() {
    }

    @Override
    public void destroyTabs() {
    }

    @Override
    public void saveState() {
    }

    @Override
    public boolean closeTab(Tab tab) {
        return false;
    }

    @Override
    public void addObserver(TabModelObserver observer) {
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public TabList getComprehensiveModel() {
        // Returns itself, so the comprehensive count also reads 0; TabModelWrapper relies on that
        // to treat this model as empty.
        return this;
    }

    @Override
    public boolean removeTab(Tab tab, boolean closingAllTab, boolean animate, boolean close) {
        return false;
    }

    @Override
    public void setIndex(int index) {
    }

    @Override
    public void addTab(final Tab tab, int position, OpenReason type) {
    }

    @Override
    public void closeAllTabs(boolean allowDelegation, boolean uponExit) {
    }

    @Override
    public int getIndex() {
        return -1;
    }

    @Override
    public void removeObserver(TabModelObserver observer) {
    }

    @Override
    public Tab getTabAt(int index) {
        return null;
    }

    @Override
    public void moveTab(int id, int newIndex) {
    }

    @Override
    public boolean isRestoring() {
        return false;
    }

    @Override
    public void selectTabAt(int index, CloseReason reason) {

    }

    @Override
    public boolean isClosing(int id) {
        return false;
    }

    @Override
    public void selectTab(int index) {
    }
}
