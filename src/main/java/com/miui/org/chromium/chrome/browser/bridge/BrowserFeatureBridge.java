/*
 * Implements AppConfig by forwarding each query or action to browser-side singletons and helpers:
 * preferences, privacy, bookmarks, sharing, notifications, video playback and the default-browser
 * dialog. The class keeps no state of its own, so calls need no particular order. Most methods are
 * a single delegation; startCoreService, shareText and checkDefaultBrowser add a little logic
 * before they forward.
 */
package com.miui.org.chromium.chrome.browser.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.CoreService;
import com.miui.org.chromium.chrome.browser.external.BookmarkDatabase;
import com.miui.org.chromium.chrome.browser.external.VideoPlayerManager;
import com.miui.org.chromium.chrome.browser.notification.NotificationHelper;
import com.miui.org.chromium.chrome.browser.privacy.PrivacyManager;
import com.miui.org.chromium.chrome.browser.setting.defaultbrowser.DefaultBrowserSettingHelper;
import com.miui.org.chromium.chrome.browser.share.ShareHelper;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import core.base.app.api.config.ModeConfig;
import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common_business.analytics.AnalyticsConfig;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.provider.KvPrefs;

public class BrowserFeatureBridge implements AppConfig {

    @Override
    public boolean isNightReadMode() {
        return BrowserPreferences.getInstance().isNightReadMode();
    }

    @Override
    public boolean isPrivacyNotApproved() {
        // Inverts the approval flag, so this returns true while the user has not yet approved the
        // privacy terms.
        return !PrivacyManager.getInstance().isPrivacyApproved();
    }

    @Override
    public void startCoreService() {
        Context context = AppInfo.getAppContext();
        Intent intent = new Intent(context, CoreService.class);
        // From API 26 the platform requires startForegroundService to start a service on behalf of
        // the app, and the started service must then call startForeground within the system time
        // limit. Older releases use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void clearCache() {
        BrowserPreferences.getInstance().clearWebCache();
    }

    @Override
    public boolean isPerformanceIncognito() {
        return BrowserPreferences.getInstance().isPerformanceIncognito();
    }

    @Override
    public boolean isBookmarked(String url) {
        // Answered by a static query on BookmarkDatabase, not through an instance.
        return BookmarkDatabase.isBookmarked(url);
    }

    @Override
    public void shareText(Activity activity, String defaultContent, String url, String title) {
        // A null or empty defaultContent is replaced by the share_content string formatted with
        // url and title as its two arguments. For example, defaultContent "" with url U and title
        // T shares getString(R.string.share_content, U, T). The remaining arguments null, "", ""
        // and "WEB" are passed unchanged.
        ShareHelper.startShare(activity, TextUtils.isEmpty(defaultContent) ?
                activity.getString(R.string.share_content, url, title) : defaultContent,
                url, title, null, "", "", "WEB");
    }

    @Override
    public String getLanguage() {
        return BrowserPreferences.getLanguage();
    }

    @Override
    public String getUserAgent() {
        return BrowserPreferences.getInstance().getUserAgentString();
    }

    @Override
    public boolean checkDefaultBrowser(Activity activity, int startScene) {
        // The dialog is considered only when the activity is a ChromeActivity whose current tab
        // exists and shows the home view. In every other case this returns false and changes
        // no state.
        if (activity instanceof ChromeActivity) {
            Tab tab = ((ChromeActivity) activity).getCurrentTab();
            if (tab != null && tab.isHomeViewShown()) {
                // The first-open flag is cleared and the referrer is set before the helper runs,
                // so both happen even when the helper decides not to show the dialog.
                KvPrefs.setFirstOpenForDefaultBrowser(false);
                AnalyticsConfig.setReferrer("window_first");
                // The helper's answer becomes this method's result.
                return DefaultBrowserSettingHelper.showDialogIfNeeded(activity, startScene);
            }
        }
        return false;
    }

    @Override
    public void showRetentionNotification(String url, String iconUrl, String title,
                                          String subtitle, String buttonText) {
        // The application context is used, so no activity has to be alive to post the
        // notification.
        NotificationHelper.showRetentionNotification(AppInfo.getAppContext(), url, iconUrl, title,
                subtitle, buttonText);
    }

    @Override
    public boolean isImprovePerformance() {
        return BrowserPreferences.getInstance().isImprovePerformance();
    }

    @Override
    public boolean isContextFlagSet() {
        // True only when ModeConfig.getMode() returns exactly 1; any other mode gives false.
        return ModeConfig.getMode() == 1;
    }

    @Override
    public void playVideoInView(WebView webView, int focusType) {
        // Uses the WebView's own context and passes false and focusType straight through to the
        // player manager.
        VideoPlayerManager.getInstance().setUpWebView(webView.getContext(), webView, false, focusType);
    }

    @Override
    public boolean isHttpsEncryptEnabled() {
        return BrowserPreferences.getInstance().isHttpsEncryptEnabled();
    }
}
