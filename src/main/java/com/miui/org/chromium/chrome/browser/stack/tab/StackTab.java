/*
 * Receives the calls StackLayout makes on one stack: assigning its tab model, resizing, animation
 * updates, refresh, reset and display checks, and tab creation, closing and closure cancellation.
 * StackLayout keeps two of these, one per tab model.
 */
package com.miui.org.chromium.chrome.browser.stack.tab;

import com.miui.org.chromium.chrome.browser.slots.TabModel;

public class StackTab {
    public void update(long time) {
        throw null;
    }

    public boolean isDisplayable() {
        throw null;
    }

    public void onSizeChanged(float width, float height, int orientation) {
        throw null;
    }

    public boolean updateAnimations(long time, boolean jumpToEnd) {
        throw null;
    }

    public void refresh() {
        throw null;
    }

    public void reset() {
        throw null;
    }

    public void setTabModel(TabModel model) {
        throw null;
    }

    public void onTabClosing(long time, int tabId) {
        throw null;
    }

    public void onTabCreated(long time, int tabId) {
        throw null;
    }

    public void onAllTabsClosing(long time) {
        throw null;
    }

    public void onClosureCancelled(long time, int tabId) {
        throw null;
    }
}
