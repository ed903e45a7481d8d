/*
 * Thin null-checked wrappers over WebView script and url calls. Like any WebView call, they belong
 * on the UI thread.
 */
package miui.globalbrowser.common.util;

import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * Runs scripts and loads urls in a WebView, skipping a view that is already gone.
 */
public class WebViewUtils {
    /**
     * The url scheme added by evaluateJs.
     */
    private static final String JS_PREFIX = "javascript:";

    public static void evaluateJavascript(WebView webView, String script) {
        // A null callback means the script's result is discarded.
        evaluateJavascript(webView, script, null);
    }

    /**
     * The callback gets the script's result as JSON text, such as "true" or "null".
     */
    public static void evaluateJavascript(WebView webView, String script, ValueCallback<String> callback) {
        // A null view or script is ignored without an error.
        if (webView == null || script == null) {
            return;
        }
        // The script runs asynchronously; the callback arrives later on the main thread, not
        // before this returns.
        webView.evaluateJavascript(script, callback);
    }

    /**
     * Runs a script whose result nobody reads; a "javascript:" prefix is added when missing.
     */
    public static void evaluateJs(WebView webView, String script) {
        if (webView == null || script == null) {
            return;
        }
        // "alert(1)" becomes "javascript:alert(1)", and a script that already starts with
        // "javascript:" passes through unchanged.
        webView.evaluateJavascript(script.startsWith(JS_PREFIX) ? script : JS_PREFIX + script, null);
    }

    public static void loadUrl(WebView webView, String url) {
        if (webView == null || url == null) {
            return;
        }
        // A null url is ignored instead of being passed on.
        webView.loadUrl(url);
    }

    /**
     * The web view's own clearView: it draws white until its next frame. The page stays loaded.
     */
    @SuppressWarnings("deprecation")
    public static void clearView(WebView webView) {
        if (webView == null) {
            return;
        }
        // This call is deprecated in WebView, hence the suppression on the method.
        webView.clearView();
    }
}
