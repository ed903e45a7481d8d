/*
 * Hosts a WebView page for a home tab and hands its window, focus and close events to the host
 * HomeCallback, reached through the HomeController. setup has to run before any of these events,
 * because the handler installed in initViews dereferences the controller each time. Navigations
 * away from a non-blank page are opened by the host, with the current URL as Referer, instead of
 * loading in place.
 */
package miui.globalbrowser.homepage;

import android.os.Bundle;
import android.os.Message;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common_business.enhancewebview.EHWebViewFragment;
import miui.globalbrowser.common_business.enhancewebview.WebViewCallback;

public class HomeWebFragment extends EHWebViewFragment {
    private HomeController controller;

    private class WebViewEventHandler implements WebViewCallback {
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            return getController().getCallback().onCreateWindow(view, dialog, userGesture, resultMsg);
        }

        @Override
        public void onPageReady(WebView view) {
            getController().getCallback().onRequestFocus(view);
        }

        @Override
        public void onPageClosed(WebView webView) {
            getController().getCallback().onCloseWindow(webView);
        }

        @Override
        public boolean shouldOverrideUrl(WebView webView, String url) {
            // A WebView with no history, or with only about:blank, loads the URL itself (false).
            // Otherwise the host opens it with headers, and true stops the WebView.
            if (isBlankPage(webView)) {
                return false;
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", webView.getUrl());
            getController().getCallback().openUrlWithHeaders(url, headers);
            return true;
        }
    }

    /**
     * A null WebView, or a NullPointerException while reading the history, counts as blank. Two or
     * more history entries are never blank, and one entry is blank only when the URL is
     * about:blank.
     */
    private boolean isBlankPage(WebView webView) {
        if (webView == null) {
            return true;
        }
        try {
            //about:blank
            if (webView.copyBackForwardList().getSize() == 0) {
                return true;
            } else if (webView.copyBackForwardList().getSize() == 1) {
                return "about:blank".equals(webView.getUrl());
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    private HomeController getController() {
        return controller;
    }

    /**
     * Stores the controller and the arguments, such as the web_view_url entry that
     * createWebFragment puts in.
     */
    public void setup(HomeController controller, Bundle args) {
        this.controller = controller;
        setArguments(args);
    }

    @Override
    protected void initViews() {
        super.initViews();
        getWebViewController().setWebViewCallback(new WebViewEventHandler());
    }
}
