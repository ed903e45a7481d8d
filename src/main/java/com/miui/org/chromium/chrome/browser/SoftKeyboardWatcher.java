/*
 * attach creates a watcher that listens for global layouts on the activity's first content child.
 * In an unchanged orientation it compares the visible window height with the root view's height
 * and calls the callback, and after a shown report it may scroll the focused web input into view.
 * The instance is held by its layout listener and the service registry, and detach removes only
 * the service registration.
 */
package com.miui.org.chromium.chrome.browser;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;

import miui.globalbrowser.common.util.WebViewUtils;
import miui.globalbrowser.common_business.transaction.Interface.IKeyboardVisibleState;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;

/**
 * Reports soft keyboard show and hide from changes in visible window height, and registers itself
 * as the IKeyboardVisibleState service.
 */
public class SoftKeyboardWatcher implements IKeyboardVisibleState {
    interface KeyboardCallback {
        void onKeyboardHidden();

        void onKeyboardShown();
    }

    interface WebViewProvider {
        WebView getWebView();
    }

    private View contentView;
    private int lastVisibleHeight;
    private int lastOrientation;
    private WebViewProvider webViewProvider;
    /**
     * Created on the constructing thread's looper, so the delayed scroll runs on that thread.
     */
    private Handler handler = new Handler();

    private SoftKeyboardWatcher(Activity activity, KeyboardCallback callback, WebViewProvider webViewProvider) {
        this.webViewProvider = webViewProvider;
        // Assumes the content frame is a FrameLayout with at least one child; the watched view is
        // its first child.
        contentView = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);

        lastOrientation = getOrientation();
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int newOrientation = getOrientation();
                // Only react to height changes that are not caused by a rotation
                if (lastOrientation == newOrientation) {
                    checkKeyboard(callback);
                }
                // Updated on every layout, while lastVisibleHeight is left alone during a
                // rotation, so the next same-orientation layout is compared with the height from
                // before it.
                lastOrientation = newOrientation;
            }
        });

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentView.getLayoutParams();

        ServiceManager.registerService(IKeyboardVisibleState.class, this);
    }

    public static void attach(Activity activity, KeyboardCallback callback, WebViewProvider webViewProvider) {
        new SoftKeyboardWatcher(activity, callback, webViewProvider);
    }

    public static void detach() {
        ServiceManager.unregisterService(IKeyboardVisibleState.class);
    }

    private int getVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }

    private int getOrientation() {
        return contentView.getResources().getConfiguration().orientation;
    }

    private void checkKeyboard(KeyboardCallback callback) {
        int visibleHeight = getVisibleHeight();
        // lastVisibleHeight starts at 0, so the first check always reports; an unchanged height
        // reports nothing.
        if (visibleHeight == lastVisibleHeight) return;
        int rootHeight = contentView.getRootView().getHeight();
        int keyboardHeight = rootHeight - visibleHeight;
        // More than a quarter of the root hidden counts as a keyboard: root 2000 and visible 1200
        // give 800, which is over 500, so shown; visible 1900 gives 100, so hidden.
        if (keyboardHeight > rootHeight / 4) {
            callback.onKeyboardShown();
            scrollFocusedIntoView();
        } else {
            callback.onKeyboardHidden();
        }
        lastVisibleHeight = visibleHeight;
    }

    private void scrollFocusedIntoView() {
        // Runs only when the web view has focus; the task delayed by 250 ms checks again, since
        // focus or the web view may change in the meantime.
        if (webViewProvider != null && webViewProvider.getWebView() != null && webViewProvider.getWebView().isFocused()) {
            handler.postDelayed(() -> {
                WebView webView = webViewProvider.getWebView();
                if (webView == null || !webView.isFocused()) return;

                // The script scrolls the focused input or textarea to the center only when its box
                // is not fully inside the viewport.
                String script = "(function(){"
                        + "var t=document.querySelector(\"input:focus,textarea:focus\");"
                        + "t&&!function(t){var e=t.getBoundingClientRect(),n=window.innerWidth||document.documentElement.clientWidth,"
                        + "o=window.innerHeight||document.documentElement.clientHeight;return 0<=e.top&&0<=e.left&&e.right<=n&&e.bottom<=o}(t)"
                        + "&&t.scrollIntoView({behavior:\"auto\",block:\"center\",inline:\"center\"})})();";
                WebViewUtils.evaluateJavascript(webView, script);
            }, 250);
        }

    }
}
