/*
 * Builds a small HTML error page inline and loads it into the failed WebView, remembering that
 * view and address so a later reload can load the address again. The texts start as built-in
 * English and are replaced by the localized resources once initErrorPageResource runs.
 */
package com.miui.org.chromium.chrome.browser.errorpage;

import android.content.Context;
import android.text.Html;
import android.webkit.WebView;

import com.miui.org.chromium.chrome.R;

/**
 * Shows the browser's own page in a web view whose page failed to load, with a button that loads
 * the failed address again (through {@link ErrorPageController}, the page's "errorPageController").
 */
public class ErrorPageHelper {
    private static String sMessage = "The page could not be loaded. Check your connection";
    private static String sReload = "Reload";

    /**
     * Only the last failure is kept; a second showErrorPage on another view sends reload there.
     */
    private WebView failedView;
    private String failingUrl;

    /**
     * Reads the page's texts from the app's resources, in the user's language.
     */
    public static void initErrorPageResource(Context context) {
        sMessage = context.getString(R.string.common_business_error_page_tip);
        sReload = context.getString(R.string.common_business_error_page_reload);
    }

    /**
     * Replaces the failed page; the failed address stays the page's address in the history.
     */
    public void showErrorPage(WebView view, int errorCode, String failingUrl) {
        this.failedView = view;
        this.failingUrl = failingUrl;
        // The texts are escaped because they go into markup, while errorCode is an int and needs
        // none. The onclick call works only if an ErrorPageController is registered in the view as
        // errorPageController.
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "</head><body style=\"font-family:sans-serif;text-align:center;padding-top:30%\">"
                + "<p id=\"message\">" + Html.escapeHtml(sMessage) + "</p>"
                + "<p style=\"color:#888\">" + errorCode + "</p>"
                + "<button id=\"reload\" onclick=\"errorPageController.reload()\">"
                + Html.escapeHtml(sReload) + "</button></body></html>";
        // A null base URL gives about:blank; failingUrl is passed as the history URL, so history
        // and back show the failed address.
        view.loadDataWithBaseURL(null, html, "text/html", "utf-8", failingUrl);
    }

    /**
     * Loads the failed address again in the view that showed the error.
     */
    public void reload() {
        if (failedView != null && failingUrl != null) {
            failedView.loadUrl(failingUrl);
        }
    }
}
