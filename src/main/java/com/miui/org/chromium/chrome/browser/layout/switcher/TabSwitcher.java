/*
 * Interface only. An implementation keeps the observers added here and calls them around its show
 * and hide transitions.
 */
package com.miui.org.chromium.chrome.browser.layout.switcher;

/**
 * The tab switcher (overview) as its host sees it: observers hear when it starts and ends a
 * transition, changes size and is hidden.
 */
public interface TabSwitcher {
    void addObserver(TabSwitcherObserver observer);

    void removeObserver(TabSwitcherObserver observer);

    /**
     * Whether the switcher is on screen.
     */
    boolean isShowing();

    /**
     * TabSwitcherEventListener folds these four calls into three coarser ones.
     */
    interface TabSwitcherObserver {
        /**
         * A show or hide transition begins.
         */
        void onTransitionStart(boolean fromRight, boolean impliedSelect);

        /**
         * The switcher is shown, at its size now.
         */
        void onSizeChanged(boolean animate);

        /**
         * The running transition ended.
         */
        void onTransitionEnd();

        /**
         * The switcher was hidden.
         */
        void onHidden();
    }
}
