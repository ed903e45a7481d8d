package com.miui.org.chromium.chrome.browser.layout.switcher;

/**
 * The tab switcher (overview) as its host sees it: observers hear when it starts and ends a
 * transition, changes size and is hidden.
 */
public interface TabSwitcher {
    void addObserver(TabSwitcherObserver observer);

    void removeObserver(TabSwitcherObserver observer);

    interface TabSwitcherObserver {
        /**
         * A show or hide transition begins.
         */
        void onTransitionStart(boolean fromRight, boolean impliedSelect);

        void onSizeChanged(boolean animate);

        void onTransitionEnd();

        void onHidden();
    }
}
