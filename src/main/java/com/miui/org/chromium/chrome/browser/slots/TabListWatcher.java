/*
 * Observes every tab in every model of a SlotHolder as one shared EmptyTabObserver, so a subclass
 * overrides each tab callback once for all tabs. A model observer adds the watcher to each newly
 * opened tab and removes it from each removed one. If the holder has no models at construction, a
 * one-shot listener waits for onReset, removes itself and only then attaches. detachObservers
 * undoes both paths, including a listener that is still waiting.
 */
package com.miui.org.chromium.chrome.browser.slots;

import com.miui.org.chromium.chrome.browser.tab.EmptyTabObserver;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import java.util.List;

/**
 * TabListWatcher
 * watch tab open/close, in all tabModels
 */
public class TabListWatcher extends EmptyTabObserver {
    private final TabModelObserver observer;
    private TabEventListener pendingListener;
    private final SlotHolder manager;

    public TabListWatcher(SlotHolder manager) {
        this.manager = manager;
        // Keeps coverage current after attaching: tabs opened later gain the watcher, and removed
        // tabs lose it.
        observer = new EmptyTabModelObserver() {
            @Override
            public void onTabOpened(Tab tab, TabModel.OpenReason reason) {
                tab.addObserver(TabListWatcher.this);
            }
            @Override
            public void onTabRemoved(Tab tab) {
                tab.removeObserver(TabListWatcher.this);
            }
        };
        if (manager.getModels().isEmpty()) {
            pendingListener = new EmptyTabModelSelectorObserver() {
                @Override
                public void onReset() {
                    // Unregisters itself and clears pendingListener, so a later detachObservers
                    // does not remove it a second time.
                    manager.removeListener(this);
                    pendingListener = null;
                    attachObservers();
                }
                @Override
                public void onTabSelected(Tab tab) {}
            };
            manager.addListener(pendingListener);
        } else {
            attachObservers();
        }
    }

    private void attachObservers() {
        List<TabModel> models = manager.getModels();
        for (int i = 0; i < models.size(); i++) {
            TabModel model = models.get(i);
            model.addObserver(observer);
            TabList list = model.getComprehensiveModel();
            // Tabs already in each list are hooked directly, since the model observer above
            // handles only opens and removals.
            for(int j = 0; j < list.getCount(); j++) {
                list.getTabAt(j).addObserver(this);
            }
        }
    }

    /**
     * Stops watching tab updates and removes this watcher from all models and their tabs.
     */
    public void detachObservers() {
        if (pendingListener != null) {
            manager.removeListener(pendingListener);
            pendingListener = null;
        }
        List<TabModel> models = manager.getModels();
        for (int i = 0; i < models.size(); i++) {
            TabModel model = models.get(i);
            model.removeObserver(observer);
            TabList list = model.getComprehensiveModel();
            for(int ii = 0; ii < list.getCount(); ii++) {
                list.getTabAt(ii).removeObserver(this);
            }
        }
    }
}
