/*
 * Describes the browser component EHWebViewFragment drives: loading, history, lifecycle, script
 * injection, night-mode state and the WebViewState toggles. JsBridge forwards page JavaScript
 * calls into a controller once registered through addJavascriptInterface.
 */
package miui.globalbrowser.common_business.enhancewebview;

import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebViewClient;

public interface WebViewController {
    /**
     * Schemes the WebView handles itself. UrlIntentHandler matches them as prefixes and sends any
     * other URL out as an intent.
     */
    String[] SUPPORTED_SCHEMES = new String[]{
            "http:",
            "https:",
            "ftp:",
            "about:",
            "file:",
            "javascript:",
            "inline:",
            "data:",
    };

    void loadUrl(String url);

    void addJavascriptInterface(Object jsObject, String interfaceName);

    View getView();

    void goBack();

    void setWebViewClient(WebViewClient client);

    void onDestroyWebView();

    WebViewState getToggles();

    boolean canGoBack();

    void injectScript(String script);

    void showDayModeAlready();

    void showNightModeAlready();

    void setNightModeDisabled(boolean disabled);

    void setNightModeEnabled(boolean enabled);

    void onPause();

    void onResume();

    void setWebViewCallback(WebViewCallback callback);

    /**
     * Each method ignores the call when the bridge was built with a null controller.
     */
    class JsBridge {
        private WebViewController controller;

        public JsBridge(WebViewController controller) {
            this.controller = controller;
        }

        @JavascriptInterface
        public void onAlreadyDay() {
            if (controller != null) {
                controller.showDayModeAlready();
            }
        }

        @JavascriptInterface
        public void onAlreadyNightMode() {
            if (controller != null) {
                controller.showNightModeAlready();
            }
        }

        /**
         * The boolean comes straight from the page script and is passed on unchanged.
         */
        @JavascriptInterface
        public void onDisableNightModeResult(boolean disableNightModeSucc) {
            if (controller != null) {
                controller.setNightModeDisabled(disableNightModeSucc);
            }
        }

        @JavascriptInterface
        public void onNightModeResult(boolean nightModeSucc) {
            if (controller != null) {
                controller.setNightModeEnabled(nightModeSucc);
            }
        }
    }
}
