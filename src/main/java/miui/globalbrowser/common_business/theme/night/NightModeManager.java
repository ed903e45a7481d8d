/*
 * Stateless singleton: each getter fetches AppConfig from ServiceManager and returns its answer. A
 * missing service or a null language is mapped to a fixed default, and nothing is cached.
 * getModeTag and getCurrent return exactly what getLocale does.
 */
package miui.globalbrowser.common_business.theme.night;

import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;

/**
 * Reads the browser's display and privacy settings for common business and news code. The values
 * come from the AppConfig registered with ServiceManager and are looked up on every call, so a
 * change of setting shows at once. Before AppConfig is registered, night mode and the experience
 * program read as off, analytics as disabled, and the locale as the empty string.
 */
public class NightModeManager {
    private static volatile NightModeManager sInstance;

    private NightModeManager() {
    }

    /**
     * Double-checked locking: the volatile field lets the unsynchronised first read see a fully
     * built instance. The inner check stops two threads from both creating one.
     */
    public static NightModeManager getInstance() {
        if (sInstance == null) {
            synchronized (NightModeManager.class) {
                if (sInstance == null) {
                    sInstance = new NightModeManager();
                }
            }
        }
        return sInstance;
    }

    private static AppConfig getAppConfig() {
        return ServiceManager.getService(AppConfig.class);
    }

    public boolean isNightMode() {
        AppConfig appConfig = getAppConfig();
        return appConfig != null && appConfig.isNightReadMode();
    }

    /**
     * The browser's language setting, as sent to the servers ("l") and used to key channels.
     */
    public String getLocale() {
        AppConfig appConfig = getAppConfig();
        String language = appConfig != null ? appConfig.getLanguage() : null;
        // A registered AppConfig that returns null also gives "".
        return language != null ? language : "";
    }

    /**
     * True while the user takes part in the experience improvement program.
     */
    public boolean isExperienceImproveEnabled() {
        AppConfig appConfig = getAppConfig();
        return appConfig != null && appConfig.isImprovePerformance();
    }

    /**
     * True when analytics must not be reported: out of the experience program, or on a plain
     * incognito page.
     */
    public boolean isAnalyticsDisabled() {
        AppConfig appConfig = getAppConfig();
        // Once AppConfig is registered, the answer is whatever isPerformanceIncognito returns; a
        // missing AppConfig disables analytics.
        return appConfig == null || appConfig.isPerformanceIncognito();
    }

    public String getModeTag() {
        return getLocale();
    }

    public String getCurrent() {
        return getLocale();
    }
}
