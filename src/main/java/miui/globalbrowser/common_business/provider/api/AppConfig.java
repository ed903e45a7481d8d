/*
 * Its shown users query it anew on every call. NightModeManager passes on the night, language,
 * improvement and incognito answers, and RequestBlocker the privacy answer.
 */
package miui.globalbrowser.common_business.provider.api;

import android.app.Activity;
import android.webkit.WebView;

/**
 * What common business code needs from the browser: its settings, privacy state and a few
 * browser actions. The browser registers its implementation (BrowserFeatureBridge) with
 * ServiceManager under this interface; callers look it up there and must allow for null before
 * it is registered.
 */
public interface AppConfig {
    /**
     * Read by NightModeManager.isNightMode.
     */
    boolean isNightReadMode();

    /**
     * True blocks outgoing requests through RequestBlocker.
     */
    boolean isPrivacyNotApproved();

    void startCoreService();

    /**
     * Clears the browser's web cache, as settings' Clear cache does; called on the main thread.
     */
    void clearCache();

    /**
     * True makes NightModeManager.isAnalyticsDisabled report true.
     */
    boolean isPerformanceIncognito();

    boolean isBookmarked(String url);

    void shareText(Activity activity, String defaultContent, String url, String title);

    /**
     * NightModeManager turns a null result into the empty string.
     */
    String getLanguage();

    String getUserAgent();

    /**
     * Returns true when the default browser dialog was shown for this start scene.
     */
    boolean checkDefaultBrowser(Activity activity, int startScene);

    void showRetentionNotification(String url, String iconUrl, String title, String subtitle,
                                   String buttonText);

    /**
     * Read by NightModeManager.isExperienceImproveEnabled.
     */
    boolean isImprovePerformance();

    boolean isContextFlagSet();

    void playVideoInView(WebView webView, int focusType);

    boolean isHttpsEncryptEnabled();
}
