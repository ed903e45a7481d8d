/*
 * Dismisses the popup held by a WindowFocusListener through PopupWindowUtils; that listener posts
 * it to the tip view.
 */
package com.miui.org.chromium.chrome.browser.omnibox;

import miui.globalbrowser.common.util.PopupWindowUtils;

class DismissPopupRunnable implements Runnable {
    final WindowFocusListener listener;

    DismissPopupRunnable(WindowFocusListener listener) {
        this.listener = listener;
    }

    public void run() {
        PopupWindowUtils.dismiss(this.listener.window);
    }
}
