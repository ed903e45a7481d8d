/*
 * Static helpers that turn a page's window requests into tab actions. Closing and focusing find
 * the tab through the web view's MiWebViewGroup and do nothing for any other web view.
 * createWindow builds a tab holding a fresh web view. It hands that view back to the engine
 * through the platform's WebViewTransport message.
 */
package com.miui.org.chromium.chrome.browser.helper;

import android.os.Message;
import android.webkit.WebView;

import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.slots.TabModel;
import com.miui.org.chromium.chrome.browser.tab.Tab;
import com.miui.org.chromium.chrome.browser.webview.MiWebView;
import com.miui.org.chromium.chrome.browser.webview.MiWebViewGroup;

/**
 * Windows that pages open and close themselves (window.open, window.close, focus).
 */
public class WindowHelper {
    private WindowHelper() {
    }

    /**
     * Returns null for a plain WebView, or for a MiWebView that is not yet in a group.
     */
    private static Tab getTab(WebView webView) {
        if (webView instanceof MiWebView && ((MiWebView) webView).getMiWebViewGroup() != null) {
            return ((MiWebView) webView).getMiWebViewGroup().getTab();
        }
        return null;
    }

    /**
     * Opens the page's new window in a new tab after the page's own and hands its web view to the
     * page. Dialog windows are refused.
     */
    public static boolean createWindow(ChromeActivity activity, Tab tab, WebView webView,
                                       boolean dialog, Message resultMsg) {
        // Returning false tells the engine that no window was made, so the page's new window is
        // not created.
        if (dialog || tab == null || resultMsg == null || !(resultMsg.obj instanceof WebView.WebViewTransport)) {
            return false;
        }
        Tab newTab = activity.getCurrentTabCreator().createTabAt(tab, tab.getTabId(),
                TabModel.OpenReason.FROM_LINK, null);
        if (newTab == null || !(newTab.getView() instanceof MiWebViewGroup)) {
            return false;
        }
        MiWebViewGroup group = (MiWebViewGroup) newTab.getView();
        // A web view is added to the new tab for the page's window, then read back as the group's
        // current view.
        group.addNewWebView();
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView((WebView) group.getCurrentMiView());
        // Sending the message is what hands the web view to the engine, which then loads the new
        // window into it.
        resultMsg.sendToTarget();
        return true;
    }

    /**
     * Closes the tab of a window the page closed, going back to the tab that opened it.
     */
    public static void closeWindow(WebView webView) {
        Tab tab = getTab(webView);
        if (tab != null) {
            tab.closeAndSelectParent();
        }
    }

    /**
     * Brings the tab of a window the page focused to the front.
     */
    public static void requestFocus(WebView webView) {
        Tab tab = getTab(webView);
        if (tab != null) {
            tab.switchToThis();
        }
    }
}
