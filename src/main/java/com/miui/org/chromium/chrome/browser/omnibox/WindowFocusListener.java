/*
 * Dismisses a tip popup when its content view's window loses focus, if the popup is still showing.
 */
package com.miui.org.chromium.chrome.browser.omnibox;

import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.TextView;

class WindowFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
    final PopupWindow window;
    final TextView view;

    WindowFocusListener(LocationBarLayout locationBarLayout, PopupWindow popupWindow, TextView textView) {
        this.window = popupWindow;
        this.view = textView;
    }

    public void onWindowFocusChanged(boolean z) {
        if (!z && this.window != null && this.window.isShowing()) {
            // The dismiss is posted to the tip view, so it runs after this focus callback returns.
            this.view.post(new DismissPopupRunnable(this));
        }
    }
}
