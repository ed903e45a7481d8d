/*
 * Maps the switcher's four observer calls onto three empty hooks. Start and end both go to
 * onTransitionChanged, a size change counts as shown, and hiding reports both a visibility change
 * and a dismissal.
 */
package com.miui.org.chromium.chrome.browser.layout.switcher;

/**
 * A switcher observer told in three calls: a transition runs or ends, the switcher is shown or
 * hidden, and it is gone. Override what is needed.
 */
public abstract class TabSwitcherEventListener implements TabSwitcher.TabSwitcherObserver {
    /** A show or hide transition starts (true) or ends (false). */
    public void onTransitionChanged(boolean inTransition) {
    }

    /** The switcher was shown (toShow) or hidden. */
    public void onSwitcherVisibilityChanged(boolean animated, boolean toShow) {
    }

    /** The switcher is gone. */
    public void onSwitcherDismissed() {
    }

    @Override
    public void onTransitionStart(boolean fromRight, boolean impliedSelect) {
        onTransitionChanged(true);
    }

    @Override
    public void onSizeChanged(boolean animate) {
        // Every size change reports the switcher as shown, so a subclass may hear this more than
        // once per showing.
        onSwitcherVisibilityChanged(animate, true);
    }

    @Override
    public void onTransitionEnd() {
        onTransitionChanged(false);
    }

    @Override
    public void onHidden() {
        // Hiding is always reported as not animated, and the visibility change always comes before
        // the dismissal.
        onSwitcherVisibilityChanged(false, false);
        onSwitcherDismissed();
    }
}
