/*
 * Runs a script in a WebView with evaluateJavascript and no result callback. If that call throws,
 * it loads the same javascript: URL instead.
 */
package miui.globalbrowser.common.util;

import android.webkit.WebView;

public class JavaScriptUtils {
    public JavaScriptUtils() {
    }

    public static void executeJSCode(WebView webView, String js) {
        String jsCode = "javascript:" + js;

        try {
            webView.evaluateJavascript(jsCode, null);
        } catch (Exception e) {
            webView.loadUrl(jsCode);
        }

    }
}
