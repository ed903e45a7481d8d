/*
 * Runs the tab slots for one ChromeActivity. The constructor wires up a ModelSelector, an
 * OpenPolicy and the normal and incognito ChromeTabCreators, then hands the creators to the
 * activity. The models themselves are built later by setupListeners, reached through
 * onDeferredInit, and until then getModelAt yields EmptyTabModel. requestToShowTab decides which
 * tab's view fills the activity's content container, keeps that tab in currentTab and reports
 * selections to the TabSelectionTimer. The first initOnce, fired when the ModelSelector reports
 * its context ready, clears pendingInit, and the lifecycle hooks save state through each model and
 * the selector.
 */
package com.miui.org.chromium.chrome.browser.slots;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.tab.Tab;
import com.miui.org.chromium.chrome.browser.tab.TabIdManager;
import com.miui.org.chromium.chrome.browser.layout.switcher.TabSwitcher;
import core.browser.base.lib.content.load.LoadUrlParams;
import core.base.app.activity.data.model.SlotConfig;
import miui.globalbrowser.common.system.DeviceFlags;
import miui.globalbrowser.common_business.intent.DeviceInfo;

import java.util.concurrent.atomic.AtomicBoolean;

public class TabBrowsingController extends TabModelSelectorBase implements TabModelSelector2 {
    /**
     * True until the first initOnce flips it; isPending reads it, and switchToTab and openUrl act
     * only while it is still true.
     */
    private final AtomicBoolean pendingInit = new AtomicBoolean(true);

    /**
     * Set by setupListeners and cleared by onDestroy; getModelAt checks it to choose between the
     * attached models and EmptyTabModel.
     */
    protected boolean initialized = false;
    private final ChromeActivity activity;
    protected final TabSelectionTimer selectionTimer;
    protected boolean restoreOnCreate;
    protected final ModelSelector modelSelector;
    protected final OpenPolicy openPolicy;
    protected ChromeTabCreator normalTabCreator;
    protected ChromeTabCreator incognitoTabCreator;
    private TabSwitcher layoutController;

    private SlotHolder.TabModelHost tabModelHost;
    /**
     * Tab whose view requestToShowTab last placed in the content container, or null before any tab
     * is shown and after the shown one has been dropped.
     */
    private Tab currentTab;

    public TabBrowsingController(ChromeActivity activity,
                                 int tabModelResId,
                                 SlotConfig tabDelegate) {
        // restoreOnCreate defaults to true; setupListeners later hands it to the normal
        // TabModelImpl.
        this(activity, tabModelResId, tabDelegate, true);
    }

    public TabBrowsingController(ChromeActivity activity,
                                 int tabModelResId,
                                 SlotConfig tabDelegate,
                                 boolean restoreOnCreate) {
        this.activity = activity;
        selectionTimer = new TabSelectionTimer(this.activity);
        // Of these callbacks only onContextReady does work, and it runs initOnce, which clears
        // pendingInit on its first pass.
        ModelSelector.Listener selectorListener = new ModelSelector.Listener() {
            @Override
            public void onTabUpdated(int reason, int id, String url, boolean loading, boolean animating) {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onContextReady(Context context) {
                initOnce();
            }

            @Override
            public void onIndexChanged(int index) {
            }
        };
        this.restoreOnCreate = restoreOnCreate;
        modelSelector = new ModelSelector(this, tabModelResId, this.activity, this.activity, selectorListener);
        openPolicy = new OpenPolicy(this);
        // The creators are built after openPolicy and modelSelector because both are passed in;
        // the last argument marks the incognito one.
        normalTabCreator = new ChromeTabCreator(this.activity, tabDelegate, openPolicy, modelSelector, false);
        incognitoTabCreator = new ChromeTabCreator(this.activity, tabDelegate, openPolicy, modelSelector, true);
        // Registering the creators with the activity lets createTab fetch them back by their
        // incognito flag.
        this.activity.setNormalAndIncognitoTabs(normalTabCreator, incognitoTabCreator);
    }

    @Override
    public void notifyChanged() {
        super.notifyChanged();
    }

    public void updateTabBounds() {
        DisplayMetrics metrics = new DisplayMetrics();
        int orientation = activity.getResources().getConfiguration().orientation;
        WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // Starts from the app's own status bar dimension, which the system "status_bar_height"
        // value replaces whenever the platform resolves that name to a non-zero id.
        int statusbarHeight = activity.getResources().getDimensionPixelSize(2131166130);

        int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId != 0) {
            statusbarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        }

        int width, height;
        // In landscape with the DeviceInfo feature off, width and height swap and the status bar
        // counts as zero; for example, metrics of 2340x1080 give width 1080, height 2340 and bar
        // 0.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && !DeviceInfo.isFeatureEnabled()) {
            width = metrics.heightPixels;
            height = metrics.widthPixels;
            statusbarHeight = 0;
        } else {
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }

        boolean isHongmi = DeviceFlags.isHongmi;
        // Each side is halved, with the status bar taken off the height first: 1080x2340 with a
        // 63px bar gives 540 and (2340 - 63) * 0.5 = 1138.5, truncated to 1138.
        int tabWidth = (int)(width * 0.5f);
        int tabHeight = (int)((height - statusbarHeight) * 0.5f);
        Tab.setScreenSize(tabWidth, tabHeight);
    }

    public void suspendTabs() {
        modelSelector.suspend();
    }

    public int getModelSize() {
        return modelSelector.getSize();
    }

    protected void closeTab(Tab tab) {
        if (tab != null) {
            modelSelector.close(tab);
        }
    }

    public boolean isPending() {
        return pendingInit.get();
    }

    public void syncTabIdCounter() {
        int lastId = modelSelector.getLastTabId();
        // A negative last ID skips the sync; a last ID of 7 makes the next ID handed out at least
        // 8, so new IDs start past the stored ones.
        if (lastId >= 0) {
            TabIdManager.getInstance().ensureNextIdAtLeast(lastId + 1);
        }
    }

    public void refreshTabs() {
        saveState();
        modelSelector.release();
    }

    public void attachLayout(TabSwitcher controller) {
        layoutController = controller;
        // The observer recomputes the tab bounds whenever the switcher reports a size change; its
        // other callbacks ignore the event.
        layoutController.addObserver(new TabSwitcher.TabSwitcherObserver() {
            @Override
            public void onTransitionStart(boolean fromRight, boolean impliedSelect) {
            }

            @Override
            public void onSizeChanged(boolean animate) {
                updateTabBounds();
            }

            @Override
            public void onTransitionEnd() {
            }

            @Override
            public void onHidden() {
            }
        });
    }

    public void switchToTab(int message) {
        if (isPending()) {
             modelSelector.selectTab(message);
        }
    }

    public void openUrl(String url) {
        if (isPending()) {
            modelSelector.openUrl(url);
        }
    }

    @Override
    public void onDestroy() {
        // Teardown runs in this order: the selector is destroyed, the timer reset, the base class
        // destroyed, and initialized cleared last so getModelAt falls back to EmptyTabModel.
        modelSelector.destroy();
        selectionTimer.reset();
        super.onDestroy();
        initialized = false;
    }

    public void setupListeners() {
        // The normal model is a TabModelImpl that receives restoreOnCreate; the incognito one is a
        // TabModelWrapper whose factory gets the same creators, timer, policy and selector.
        final TabModelImpl model = new TabModelImpl(false,
                normalTabCreator, incognitoTabCreator, selectionTimer, openPolicy,
                modelSelector, this, restoreOnCreate);
        TabModelWrapper incognitoModel = new TabModelWrapper(new TabModelFactory(normalTabCreator, incognitoTabCreator, selectionTimer,
                openPolicy, modelSelector, this));
        // Models are attached at the index from getInitialIndex before each creator is given its
        // model.
        this.attachModels(getInitialIndex(), model, incognitoModel);
        normalTabCreator.setTabModel(model);
        incognitoTabCreator.setTabModel(incognitoModel);

        addListener(new EmptyTabModelSelectorObserver() {
            @Override
            public void onTabSelected(Tab tab) {
                TabUtils.findTabById(TabBrowsingController.this.getCurrentModel(), tab.getTabId());
            }
        });
        // From here on, getModelAt returns the attached models instead of EmptyTabModel.
        this.initialized = true;

        // The watcher is created after attachModels, so if getModels already lists models it hooks
        // their tabs at once; otherwise it waits for onReset.
        new TabListWatcher(this) {
            @Override
            public void onTabNavigated(Tab notifier, String navigation) {
                String url = notifier.getUrl();
            }

            @Override
            public void onPageFinished(Tab tab) {
                selectionTimer.onTabClosed(tab.getTabId());
            }

            @Override
            public void onPageLoaded(Tab tab) {
                TabBrowsingController.this.getModelForTabId(tab.getTabId());
                TabBrowsingController.this.getCurrentModel();
            }

            @Override
            public void onLoadStopped(Tab tab, boolean wasLoading) {
                TabBrowsingController.this.closeTab(tab);
            }
        };
    }

    @Override
    public void saveState() {
        // The loop counts getModels but reads through getModelAt, so before setupListeners or
        // after onDestroy each call saves EmptyTabModel.
        for (int i = 0; i < getModels().size(); i++) {
            TabModel model = getModelAt(i);
            model.saveState();
        }
    }

    public void setModelSelectorEnabled(boolean enabled) {
        modelSelector.setEnabled(enabled);
    }

    @Override
    public void selectModel(boolean enabled) {
        TabModel oldModel = getCurrentModel();
        super.selectModel(enabled);
        TabModel newModel = getCurrentModel();
        // Reselect and notify only when the switch really changed the current model.
        if (oldModel != newModel) {
            TabUtils.selectTabAt(newModel, newModel.getIndex());
            // Handler() binds to the calling thread's Looper, so this must run on a Looper thread;
            // the post defers notifyChanged until after the current message.
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyChanged();
                }
            });
        }
    }

    @Override
    public boolean isIncognitoSelected(boolean incognito) {
        // Needs setTabModelHost to have been called first, or this throws NullPointerException.
        return tabModelHost.isSelected(incognito);
    }

    @Override
    public boolean isTabSwitcherShowing() {
        // False until attachLayout supplies a switcher.
        return layoutController != null ? layoutController.isShowing() : false;
    }

    @Override
    public Tab createTab(LoadUrlParams tab, TabModel.OpenReason openReason, Tab param, boolean incognito) {
        // Takes the creator the activity holds for the incognito flag; the cast relies on the
        // ChromeTabCreators registered in the constructor.
        ChromeTabCreator chromeTabCreator = (ChromeTabCreator) activity.getTabCreator(incognito);
        return chromeTabCreator.createTabFrom(tab, openReason, param);
    }

    @Override
    public void setTabModelHost(SlotHolder.TabModelHost host) {
        tabModelHost = host;
    }

    @Override
    public void requestToShowTab(Tab parent, TabModel.CloseReason val) {
        // When the incoming tab was opened from an external app and the reason is
        // CloseReason.FROM_NEW, the outgoing tab is not flushed.
        boolean isFromExternal = parent != null && parent.getOpenType() == TabModel.OpenReason.FROM_EXTERNAL_APP;
        final Tab oldTab = currentTab;
        Tab tab = currentTab;
        // The outgoing tab is dropped only when it differs from parent and is not waiting to be
        // shown. If it was initialized, it is flushed unless it was itself opened from an external
        // app or the case above applies, and is then hidden and closed. Either way currentTab is
        // cleared.
        if (tab != null && tab != parent && !tab.isPendingShow()) {
            if (currentTab.isInitialized()) {
                if (currentTab.getOpenType() != TabModel.OpenReason.FROM_EXTERNAL_APP) {
                    if (!isFromExternal || val != TabModel.CloseReason.FROM_NEW) {
                        flushTab(currentTab);
                    }
                }
                currentTab.hide();
                modelSelector.close(currentTab);
            }
            currentTab = null;
        }
        // With no tab to show, the listeners are only told of the change.
        if (parent == null) {
            notifyChanged();
            return;
        }
        // currentTab can equal parent here only when parent was already current; if it is still
        // visible, only its pending navigation is loaded.
        if (currentTab == parent && !currentTab.isHidden()) {
            parent.loadPendingNavigation();
            return;
        }
        currentTab = parent;
        View currentView = parent.getView();
        // A view left INVISIBLE is made visible again before it is placed.
        if (currentView != null && currentView.getVisibility() == View.INVISIBLE) {
            currentView.setVisibility(View.VISIBLE);
        }
        // Because the container is emptied first, a view that was in it now has no parent and is
        // added back; a view held by another parent is detached first, since an Android View can
        // have only one parent.
        activity.getContentContainer().removeAllViews();
        if (currentView != null && currentView.getParent() != activity.getContentContainer()) {
            if (currentView.getParent() != null) {
                ((ViewGroup) currentView.getParent()).removeView(currentView);
            }
            activity.getContentContainer().addView(currentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            currentTab.requestViewFocus();
        }
        // With FROM_EXIT the view is placed, but the tab is not shown and the timer is not told.
        if (val != TabModel.CloseReason.FROM_EXIT) {
            parent.show(val);
            selectionTimer.onTabSelected(parent.getTabId(), parent.isResumed());
        }
    }

    @Override
    public TabModel getModelAt(int index) {
        // Returns EmptyTabModel while initialized is false, that is, before setupListeners or
        // after onDestroy.
        return initialized ? super.getModelAt(index) : EmptyTabModel.getInstance();
    }

    @Override
    protected void initOnce() {
        // super.initOnce runs on every call, but getAndSet lets only the first call past the
        // guard, after which isPending returns false.
        super.initOnce();
        if (!pendingInit.getAndSet(false)) {
            return;
        }
        TabModelImpl model = (TabModelImpl) getModel(false);
    }

    private void flushTab(Tab parent) {
    }

    /**
     * Builds the models, once the activity's views exist.
     */
    public void onDeferredInit() {
        setupListeners();
    }

    /**
     * Reads the list of tabs saved by the last run.
     */
    public void loadState() {
        modelSelector.loadState();
    }

    /**
     * Creates the saved tabs; with setActiveTab the one that was selected is selected again.
     */
    public void restoreTabs(boolean setActiveTab) {
        modelSelector.restoreTabs(setActiveTab);
    }

    public void onLayoutReady() {
        // Tab.setScreenSize is first computed here once layout is ready; later resizes come
        // through the attachLayout observer.
        updateTabBounds();
    }

    /**
     * The activity pauses: closures are committed.
     */
    public void onActivityPaused() {
        saveState();
    }

    /**
     * The activity stops: the tabs are written to disk.
     */
    public void onActivityStopped() {
        // The models save first, then the selector writes its own state.
        saveState();
        modelSelector.saveState();
    }

    public void onFirstRunRunning() {
    }

}
