/*
 * A WebChromeClient bound to one tab and its activity. Full-screen video goes to the activity,
 * window creation, closing and focus go to WindowHelper, titles go to the tab and to history,
 * geolocation goes to the activity's prompt, and file choosing goes to the tabbed activity.
 * Incognito tabs update their title but write nothing to history.
 */
package com.miui.org.chromium.chrome.browser.webclient;

import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.ChromeTabbedActivity;
import com.miui.org.chromium.chrome.browser.bookmark.DataController;
import com.miui.org.chromium.chrome.browser.helper.WindowHelper;
import com.miui.org.chromium.chrome.browser.tab.Tab;

/**
 * A tab's browser-side page requests: full-screen video, new and closed windows, the title, the
 * geolocation prompt and file choosing.
 */
public class TabWebChromeClient extends WebChromeClient {
    private final Tab tab;
    private final ChromeActivity activity;

    public TabWebChromeClient(Tab tab, ChromeActivity activity) {
        this.tab = tab;
        this.activity = activity;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // The older overload takes the activity's current requested orientation, so both overloads
        // end in showCustomView.
        onShowCustomView(view, activity.getRequestedOrientation(), callback);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        activity.showCustomView(view, requestedOrientation, callback);
    }

    @Override
    public void onHideCustomView() {
        activity.hideCustomView();
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The result goes straight back to WebView; under the WebChromeClient contract, true means
        // the new window will be created and resultMsg sent.
        return WindowHelper.createWindow(activity, tab, view, isDialog, resultMsg);
    }

    @Override
    public void onCloseWindow(WebView window) {
        WindowHelper.closeWindow(window);
    }

    @Override
    public void onRequestFocus(WebView view) {
        WindowHelper.requestFocus(view);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // The tab's title always updates; the history title is written only when the tab is not
        // incognito, keyed by the view's current url.
        tab.updateTitleFromWebView();
        if (!tab.isIncognitoEnabled()) {
            DataController.getInstance(activity).updateHistoryTitle(view.getUrl(), title);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // The origin and callback go to the activity's prompt, which answers WebView through the
        // callback.
        activity.getGeolocationPrompt().show(origin, callback);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        activity.dismissGeolocationPrompt();
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        if (activity instanceof ChromeTabbedActivity) {
            ((ChromeTabbedActivity) activity).openFileChooser(filePathCallback, fileChooserParams);
            // Returning true promises that filePathCallback will be called; any other activity
            // gets false, which leaves the request to WebView's default handling.
            return true;
        }
        return false;
    }
}
