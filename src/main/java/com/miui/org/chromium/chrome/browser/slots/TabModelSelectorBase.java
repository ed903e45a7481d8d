/*
 * Holds a window's models in a fixed list, where 0 is the normal model and 1 the incognito one,
 * together with activeModelIndex. Every lookup goes through getModelAt, which answers
 * EmptyTabModel for any index not present, so queries work before the models are attached and
 * after destroy. Whole-window actions loop over every model. Listeners hear onReset when models
 * are attached, onModelSwapped when the selected model object changes, and onInit once, after a
 * subclass calls initOnce.
 */
package com.miui.org.chromium.chrome.browser.slots;

import com.miui.org.chromium.chrome.browser.tab.Tab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import core.browser.base.common.util.ObserverList;
import core.browser.base.lib.content.load.LoadUrlParams;

/**
 * The part of a window's tab selector that every kind shares: the models handed to
 * {@link #attachModels}, which of them is selected, and the listeners told about both.
 */
public abstract class TabModelSelectorBase implements SlotHolder, TabModelSelector2 {
    /**
     * Starts empty, so every query made before attachModels sees zero models.
     */
    private List<TabModel> models = Collections.emptyList();
    private int activeModelIndex;
    private boolean tabStateInitialized;
    private final ObserverList<TabEventListener> listeners = new ObserverList<>();

    /**
     * Takes the window's models once; the one at activeIndex is selected.
     */
    protected void attachModels(int activeIndex, TabModel... tabModels) {
        // The varargs are copied into a new list and wrapped, so neither later changes to the
        // passed array nor callers of getModels can alter the models.
        List<TabModel> list = new ArrayList<>(Arrays.asList(tabModels));
        models = Collections.unmodifiableList(list);
        // activeIndex is not checked; an index with no model selects the empty model through
        // getModelAt.
        activeModelIndex = activeIndex;
        notifyChanged();
    }

    /**
     * The model selected before the models are attached: 1 for incognito, 0 otherwise.
     */
    protected int getInitialIndex() {
        return activeModelIndex;
    }

    @Override
    public List<TabModel> getModels() {
        return models;
    }

    public TabModel getModelAt(int index) {
        // Any index outside the list, including every index before attachModels, gives
        // EmptyTabModel.getInstance() instead of null or an exception.
        if (index < 0 || index >= models.size()) {
            return EmptyTabModel.getInstance();
        }
        return models.get(index);
    }

    @Override
    public TabModel getModel(boolean incognito) {
        // Through getModelAt, so a selector that keeps one model for both modes answers it for each.
        return getModelAt(incognito ? 1 : 0);
    }

    @Override
    public TabModel getCurrentModel() {
        return getModelAt(activeModelIndex);
    }

    @Override
    public Tab getCurrentTab() {
        return TabUtils.getCurrentTab(getCurrentModel());
    }

    @Override
    public Tab getTabById(int id) {
        // Models are searched in order, normal first, and the first match wins.
        for (int i = 0; i < models.size(); i++) {
            Tab tab = TabUtils.findTabById(getModelAt(i), id);
            if (tab != null) {
                return tab;
            }
        }
        return null;
    }

    /**
     * The model holding the tab with this id, or null.
     */
    protected TabModel getModelForTabId(int tabId) {
        for (int i = 0; i < models.size(); i++) {
            TabModel model = getModelAt(i);
            if (TabUtils.indexOfTabId(model, tabId) != -1) {
                return model;
            }
        }
        return null;
    }

    /**
     * Before the models are attached this only records the choice.
     */
    @Override
    public void selectModel(boolean incognito) {
        // The models are compared by identity, so listeners hear only when the selected model
        // object actually changes; selecting the mode that is already selected sends nothing.
        TabModel oldModel = getCurrentModel();
        activeModelIndex = incognito ? 1 : 0;
        TabModel newModel = getCurrentModel();
        if (oldModel != newModel) {
            for (TabEventListener listener : listeners) {
                listener.onModelSwapped(oldModel, newModel);
            }
        }
    }

    @Override
    public boolean isIncognitoSelected() {
        // Any index other than 1 counts as the normal mode.
        return activeModelIndex == 1;
    }

    @Override
    public int getTotalTabCount() {
        int count = 0;
        for (int i = 0; i < models.size(); i++) {
            count += getModelAt(i).getCount();
        }
        return count;
    }

    @Override
    public void closeAllTabs() {
        for (int i = 0; i < models.size(); i++) {
            getModelAt(i).closeAllTabs();
        }
    }

    @Override
    public void closeAllTabs(boolean uponExit) {
        for (int i = 0; i < models.size(); i++) {
            // allowDelegation is always passed as true here.
            getModelAt(i).closeAllTabs(true, uponExit);
        }
    }

    public void saveState() {
        for (int i = 0; i < models.size(); i++) {
            getModelAt(i).saveState();
        }
    }

    @Override
    public boolean isInitialized() {
        return tabStateInitialized;
    }

    /**
     * Marks the saved tabs as read back and tells the listeners, once.
     */
    protected void initOnce() {
        // The guard makes repeated calls do nothing, so listeners get onInit at most once; a
        // listener added later misses it and has to read isInitialized.
        if (tabStateInitialized) {
            return;
        }
        tabStateInitialized = true;
        for (TabEventListener listener : listeners) {
            listener.onInit();
        }
    }

    /**
     * Tells the listeners that the models or their selection changed.
     */
    public void notifyChanged() {
        for (TabEventListener listener : listeners) {
            listener.onReset();
        }
    }

    @Override
    public void addListener(TabEventListener listener) {
        listeners.addObserver(listener);
    }

    @Override
    public void removeListener(TabEventListener listener) {
        listeners.removeObserver(listener);
    }

    @Override
    public void destroy() {
        // Goes through onDestroy so subclasses can extend the teardown.
        onDestroy();
    }

    public void onDestroy() {
        for (int i = 0; i < models.size(); i++) {
            getModelAt(i).destroyTabs();
        }
        // After teardown the list is empty, so lookups fall back to the empty model and the loops
        // do nothing.
        models = Collections.emptyList();
    }

    public abstract void setTabModelHost(SlotHolder.TabModelHost host);

    @Override
    public abstract Tab createTab(LoadUrlParams params, TabModel.OpenReason reason, Tab parent, boolean incognito);
}
