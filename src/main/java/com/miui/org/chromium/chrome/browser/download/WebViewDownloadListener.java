/*
 * Connects SafeDownloadListener to a ChromeActivity: the page URL comes from the current tab.
 * Approved downloads go to DownloadHelper.startDownload, with the tab's incognito state as the
 * private-browsing flag.
 */
package com.miui.org.chromium.chrome.browser.download;

import android.text.TextUtils;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import miui.globalbrowser.common.util.LogUtil;

public class WebViewDownloadListener extends SafeDownloadListener {
    public WebViewDownloadListener(ChromeActivity activity) {
        super(activity);
    }

    /**
     * Returns null when the activity is gone, when there is no tab, or when the tab shows its home
     * view. The detector then treats all such downloads as coming from one page.
     */
    @Override
    protected String getPageUrl() {
        ChromeActivity activity = (ChromeActivity) this.weakActivity.get();
        if (activity == null) {
            LogUtil.d("WebViewDownloadListener", "activity is destroyed.");
            return null;
        }
        Tab currentTab = activity.getCurrentTab();
        if (currentTab == null || currentTab.isHomeViewShown()) {
            return null;
        }
        return currentTab.getUrl();
    }

    /**
     * An empty user agent is replaced with the one from preferences. The referrer passed on is
     * null, and nothing happens without a current tab.
     */
    @Override
    protected void doDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        LogUtil.d("WebViewDownloadListener", "url=" + url);
        LogUtil.d("WebViewDownloadListener", "userAgent=" + userAgent);
        LogUtil.d("WebViewDownloadListener", "contentDisposition=" + contentDisposition);
        LogUtil.d("WebViewDownloadListener", "mimetype=" + mimetype);
        LogUtil.d("WebViewDownloadListener", "contentLength=" + contentLength);
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = BrowserPreferences.getInstance().getUserAgentString();
        }
        ChromeActivity activity = (ChromeActivity) this.weakActivity.get();
        if (activity == null) {
            LogUtil.d("WebViewDownloadListener", "activity is destroyed.");
            return;
        }
        Tab currentTab = activity.getCurrentTab();
        if (currentTab == null) {
            return;
        }
        DownloadHelper.startDownload(activity, null, url, userAgent, contentDisposition, mimetype, currentTab.isIncognitoEnabled(), contentLength);
        // After the download starts, a tab with back history but no current view loads a fixed
        // internal new-tab address.
        if (currentTab.hasBackHistory() && currentTab.getCurrentView() == null) {
            currentTab.loadUrlInternal("mi-native://newtab/?tabIdx=2");
        }
    }
}
