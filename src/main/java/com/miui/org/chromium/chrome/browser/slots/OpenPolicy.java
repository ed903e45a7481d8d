/*
 * Chooses whether a new tab is shown at once and where it is inserted. It asks the SlotHolder
 * whether incognito is on top.
 */
package com.miui.org.chromium.chrome.browser.slots;

/**
 * Decides where a new tab goes in its model and whether it opens in front.
 */
public class OpenPolicy {
    private final SlotHolder selector;

    public OpenPolicy(SlotHolder selector) {
        this.selector = selector;
    }

    /**
     * True when a tab opened for this reason comes to the front: everything but a background
     * long-press and a restore, and an incognito tab opened from a normal window.
     */
    public boolean shouldOpenTab(TabModel.OpenReason reason, boolean incognito) {
        if (reason == TabModel.OpenReason.FROM_LONGPRESS_BACKGROUND
                || reason == TabModel.OpenReason.FROM_RESTORE) {
            // Example: a background long-press with incognito true from a normal window returns
            // true. The same call while incognito is selected, or with incognito false, returns
            // false.
            return incognito && !selector.isIncognitoSelected();
        }
        return true;
    }

    /**
     * The index a new tab takes in a model of count tabs: the position asked for when it lies in
     * the model, otherwise the end.
     */
    public int getInsertIndex(TabModel.OpenReason reason, int position, int count) {
        // Example: with count 5, position 5 appends at 5, and positions 7 or -1 also give 5.
        if (position < 0 || position > count) {
            return count;
        }
        return position;
    }
}
