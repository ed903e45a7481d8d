/*
 * Implements the overview by inflating a navigation screen into the window and forwarding show and
 * hide to it; the same object is also its own OverviewLayout, returned by getActiveLayout while
 * visible. initialize must run first: before it navScreen is null and every method does nothing or
 * reports hidden. Two observer lists are fed separately: TabSwitcher observers hear transition
 * start and end, size change and hiding, while layouts.observer observers hear shown, hidden,
 * layout size, status bar and toolbar reset. Showing notifies at once, but hiding notifies only
 * when the navigation screen reports its exit finished.
 */
package com.miui.org.chromium.chrome.browser.compositor.layouts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.navscreen.NavScreenContainer;
import com.miui.org.chromium.chrome.browser.layout.switcher.TabSwitcher;
import com.miui.org.chromium.chrome.browser.slots.SlotHolder;
import com.miui.org.chromium.chrome.browser.slots.TabCreatorManager;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import core.browser.base.common.util.ObserverList;

/**
 * The overview as the navigation screen (NavScreenContainer, layout nav_screen_container) laid over
 * the window's content.
 */
public class OverviewControllerImpl implements OverviewController, OverviewLayout {
    /**
     * Parent of the navigation screen when initialize gets no content container.
     */
    private final ViewGroup host;
    private final ObserverList<com.miui.org.chromium.chrome.browser.compositor.layouts.observer.TabSwitcherObserver> observers = new ObserverList<>();
    private final ObserverList<TabSwitcher.TabSwitcherObserver> switcherObservers = new ObserverList<>();
    private NavScreenContainer navScreen;
    /**
     * Kept so each show hands the navigation screen the current tab set again.
     */
    private SlotHolder selector;

    public OverviewControllerImpl(ViewGroup host, Object resources) {
        this.host = host;
    }

    @Override
    public void initialize(SlotHolder selector, TabCreatorManager creatorManager, Object contentManager,
                           ViewGroup contentContainer, Object contextualSearch, Object readerMode,
                           Object resourceLoader, ViewGroup toolbarContainer) {
        this.selector = selector;
        ViewGroup parent = contentContainer != null ? contentContainer : host;
        navScreen = (NavScreenContainer) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.nav_screen_container, parent, false);
        // Added invisible at full size over the parent, so it takes its place in layout but shows
        // nothing until enterNavScreen.
        navScreen.setVisibility(View.INVISIBLE);
        parent.addView(navScreen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        navScreen.setTabCreatorManager(creatorManager);
        navScreen.setTabModelSelector(selector);
        // Enter start and end become TabSwitcher transition events; the end of exit is the only
        // place hiding is announced, always with animate true.
        navScreen.setEnterAndExitAnimListener(new NavScreenContainer.EnterExitAnimListener() {
            @Override
            public void onControlsHidden(Tab pendingActiveTab) {
            }

            @Override
            public void onEnterStarted(Tab currentTab) {
                for (TabSwitcher.TabSwitcherObserver observer : switcherObservers) {
                    observer.onTransitionStart(false, false);
                }
            }

            @Override
            public void onEnterFinished(Tab activeTab) {
                for (TabSwitcher.TabSwitcherObserver observer : switcherObservers) {
                    observer.onTransitionEnd();
                }
            }

            @Override
            public void onExitFinished(Tab lastActiveTab) {
                notifyHidden(true);
            }
        });
        navScreen.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a size change counts: a rotation from 1080 to 2340 wide notifies, while a
                // move that keeps width and height does not.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    for (com.miui.org.chromium.chrome.browser.compositor.layouts.observer.TabSwitcherObserver observer : observers) {
                        observer.onLayoutChanged();
                    }
                }
            }
        });
    }

    /**
     * TabSwitcher observers hear onHidden first; then each layouts.observer observer hears
     * onOverviewHidden and is asked to reset the toolbar, animated as given and without shake.
     */
    private void notifyHidden(boolean animate) {
        for (TabSwitcher.TabSwitcherObserver observer : switcherObservers) {
            observer.onHidden();
        }
        for (com.miui.org.chromium.chrome.browser.compositor.layouts.observer.TabSwitcherObserver observer : observers) {
            observer.onOverviewHidden();
            observer.resetToolbarState(animate, false);
        }
    }

    @Override
    public void addObserver(com.miui.org.chromium.chrome.browser.compositor.layouts.observer.TabSwitcherObserver observer) {
        observers.addObserver(observer);
    }

    @Override
    public void removeObserver(com.miui.org.chromium.chrome.browser.compositor.layouts.observer.TabSwitcherObserver observer) {
        observers.removeObserver(observer);
    }

    @Override
    public void addObserver(TabSwitcher.TabSwitcherObserver observer) {
        switcherObservers.addObserver(observer);
    }

    @Override
    public void removeObserver(TabSwitcher.TabSwitcherObserver observer) {
        switcherObservers.removeObserver(observer);
    }

    @Override
    public boolean isOverviewVisible() {
        return navScreen != null && navScreen.isNavScreenVisible();
    }

    @Override
    public boolean isShowing() {
        return isOverviewVisible();
    }

    /**
     * Shows every tab of the selected set; the switcher's observers hear it shown at its size.
     */
    @Override
    public void showOverview(boolean animate) {
        // A second show while visible is ignored, so observers are not told twice.
        if (navScreen == null || isOverviewVisible()) {
            return;
        }
        // The selector is passed again before entering so the screen lists the set selected now.
        navScreen.setTabModelSelector(selector);
        navScreen.enterNavScreen();
        for (TabSwitcher.TabSwitcherObserver observer : switcherObservers) {
            observer.onSizeChanged(animate);
        }
        // After the enter call, layouts.observer observers learn the overview is shown and get
        // applyStatusBar(false), which by that interface's contract is not the light bar with dark
        // icons.
        for (com.miui.org.chromium.chrome.browser.compositor.layouts.observer.TabSwitcherObserver observer : observers) {
            observer.onOverviewShown();
            observer.applyStatusBar(false);
        }
    }

    /**
     * The navigation screen tells when it is gone (at once for a plain hide, after its animation
     * otherwise).
     */
    @Override
    public void hideOverview(boolean animate) {
        if (navScreen == null || !isOverviewVisible()) {
            return;
        }
        // Observers are not told here; they hear it through onExitFinished.
        navScreen.hideNavScreen(animate);
    }

    @Override
    public OverviewLayout getActiveLayout() {
        return isOverviewVisible() ? this : null;
    }

    @Override
    public void startNewTab(long time) {
        // time is not used; the new tab comes from the navigation screen's own add-tab handler.
        if (navScreen != null) {
            navScreen.onAddTabClick();
        }
    }

    @Override
    public void onOverviewHidden() {
        // Only while visible is the selector handed over again, so the shown list follows the
        // switch.
        if (navScreen != null && isOverviewVisible()) {
            navScreen.setTabModelSelector(selector);
        }
    }
}
