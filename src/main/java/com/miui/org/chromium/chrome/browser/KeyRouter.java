/*
 * Static key handling for the tabbed activity, in two stages. dispatchIfHandled runs before the
 * views see the event and may answer for it. handleKeyDown maps key-down shortcuts to tab actions
 * on the activity. Neither keeps state: the caller says whether the UI is ready and whether there
 * are tabs.
 */
package com.miui.org.chromium.chrome.browser;

import android.view.KeyEvent;

import com.miui.org.chromium.chrome.browser.slots.TabUtils;
import com.miui.org.chromium.chrome.browser.tab.Tab;

/**
 * Keys the browser screen handles itself: the menu key, and the keyboard shortcuts for tabs
 * (Ctrl+T new tab, Ctrl+W close tab, Ctrl+R or F5 reload).
 */
public class KeyRouter {
    private KeyRouter() {
    }

    /**
     * Decides a key event before the views see it: TRUE or FALSE when decided here, null to let the
     * normal dispatch run. Nothing is decided before the screen is set up.
     */
    public static Boolean dispatchIfHandled(KeyEvent event, ChromeTabbedActivity activity, boolean uiInitialized) {
        if (!uiInitialized) {
            return null;
        }
        // The activity's own interceptor comes before everything else here, including the menu
        // key.
        if (activity.onInterceptKey(event)) {
            return Boolean.TRUE;
        }
        // Only the first down event of the menu key is routed, so holding the key does not route
        // it again on each repeat; the activity's answer becomes the result.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            return activity.onMenuKeyDown(event);
        }
        return null;
    }

    /**
     * Runs a tab shortcut. Closing and reloading need a tab; switching shortcuts are not handled
     * here.
     */
    public static boolean handleKeyDown(KeyEvent event, ChromeTabbedActivity activity, boolean hasTabs,
                                        boolean tabSwitchingEnabled) {
        int keyCode = event.getKeyCode();
        boolean ctrl = event.isCtrlPressed();
        Tab tab = activity.getCurrentTab();
        if (ctrl && keyCode == KeyEvent.KEYCODE_T) {
            activity.getTabLauncher().createNewTab();
            return true;
        }
        if (ctrl && keyCode == KeyEvent.KEYCODE_W && hasTabs && tab != null) {
            TabUtils.closeCurrentTab(activity.getTabModel());
            return true;
        }
        // F5 reloads without Ctrl, while R needs Ctrl. Unlike Ctrl+W, reloading does not look at
        // hasTabs; it only needs a current tab.
        if ((keyCode == KeyEvent.KEYCODE_F5 || (ctrl && keyCode == KeyEvent.KEYCODE_R)) && tab != null) {
            tab.reload();
            return true;
        }
        return false;
    }
}
