/*
 * Configures the browser's web views through one shared instance. setUpWebView first applies the
 * common WebSettings through initWebView. It then looks up the user agent type stored in
 * BrowserPreferences and applies it through applyUserAgent and getUserAgent. Type 1 gives the
 * fixed desktop string, and any other value gives the platform's default agent for the context.
 */
package com.miui.org.chromium.chrome.browser.external;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;

/**
 * The browser's set-up of its web views: what pages may use (storage, new windows, location,
 * media) and the user agent, mobile or desktop (type 1).
 */
public class VideoPlayerManager {
    /** The user agent a desktop browser sends; pages then serve their desktop version. */
    private static final String DESKTOP_USER_AGENT =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0.4430.91 Safari/537.36";

    private static VideoPlayerManager instance;

    /**
     * Created on the first call; synchronized so that two first calls at once still share one
     * instance.
     */
    public static synchronized VideoPlayerManager getInstance() {
        if (instance == null) {
            instance = new VideoPlayerManager();
        }
        return instance;
    }

    /**
     * Settings every browser web view starts with. New windows (window.open) are handed to the
     * browser, which opens them in tabs.
     */
    public void initWebView(Context context, WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // The page's new-window requests then go to the client's onCreateWindow instead of loading
        // in this view.
        settings.setSupportMultipleWindows(true);
        settings.setGeolocationEnabled(true);
        settings.setSupportZoom(true);
        // Lets audio and video start without a tap from the user.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Pages in these views cannot load file: URLs.
        settings.setAllowFileAccess(false);
    }

    /**
     * Every type other than 1, including 0 and unknown values, gets the platform default.
     */
    public String getUserAgent(Context context, int userAgentType) {
        if (userAgentType == 1) {
            return DESKTOP_USER_AGENT;
        }
        return WebSettings.getDefaultUserAgent(context);
    }

    public void applyUserAgent(Context context, WebSettings settings, int userAgentType) {
        settings.setUserAgentString(getUserAgent(context, userAgentType));
    }

    /**
     * Sets up a web view outside the browser's tabs (a news or video page) like the tabs', with the
     * user agent the user chose.
     */
    public void setUpWebView(Context context, WebView webView, boolean incognito, int focusType) {
        // The common settings come first; the user agent is then set on the same WebSettings
        // object.
        initWebView(context, webView);
        applyUserAgent(context, webView.getSettings(), BrowserPreferences.getInstance().getUserAgentType());
    }
}
