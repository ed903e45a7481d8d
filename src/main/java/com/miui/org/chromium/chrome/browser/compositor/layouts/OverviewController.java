/*
 * Contract for the window's tab overview: set up once with initialize, then shown, hidden and
 * watched by observers. It also extends TabSwitcher, so implementers serve that interface's own
 * observer type besides the one added here.
 */
package com.miui.org.chromium.chrome.browser.compositor.layouts;

import android.view.ViewGroup;

import com.miui.org.chromium.chrome.browser.layout.switcher.TabSwitcher;
import com.miui.org.chromium.chrome.browser.slots.SlotHolder;
import com.miui.org.chromium.chrome.browser.slots.TabCreatorManager;

/**
 * The tab overview of a browser window: all its tabs at once, to switch, close or open one.
 */
public interface OverviewController extends TabSwitcher {
    /**
     * Sets the overview up in the window. Only the selector, the creators and the two containers
     * are used; the other arguments may be null.
     */
    void initialize(SlotHolder selector, TabCreatorManager creatorManager, Object contentManager,
                    ViewGroup contentContainer, Object contextualSearch, Object readerMode,
                    Object resourceLoader, ViewGroup toolbarContainer);

    /**
     * Observers of the layouts.observer type, told as the overview shows, hides and changes size.
     */
    void addObserver(com.miui.org.chromium.chrome.browser.compositor.layouts.observer.TabSwitcherObserver observer);

    void removeObserver(com.miui.org.chromium.chrome.browser.compositor.layouts.observer.TabSwitcherObserver observer);

    /**
     * True only while the overview is on screen.
     */
    boolean isOverviewVisible();

    /**
     * animate picks between an animated and an immediate change.
     */
    void showOverview(boolean animate);

    void hideOverview(boolean animate);

    /**
     * The layout shown now, or null while the overview is hidden.
     */
    OverviewLayout getActiveLayout();

    /**
     * The window switched between its normal and incognito tabs: the overview shows the other
     * set.
     */
    void onOverviewHidden();
}
