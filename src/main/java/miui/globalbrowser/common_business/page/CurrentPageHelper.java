/*
 * Static registry for one PageInfoSource that exposes the current page's url, title, incognito
 * state and script evaluation. With no source registered, the getters return "" or false, and
 * isFeatureEnabled falls back to the tablet check.
 */
package miui.globalbrowser.common_business.page;

import miui.globalbrowser.common_business.intent.DeviceInfo;

public class CurrentPageHelper {
    private static PageInfoSource sInfoSource;

    public static void register(PageInfoSource infoSource) {
        // Replaces any source already registered.
        sInfoSource = infoSource;
    }

    public static void unregister(PageInfoSource infoSource) {
        // Clears only if the caller's source is the current one, so a stale unregister leaves a
        // newer registration in place.
        if (sInfoSource == infoSource) {
            sInfoSource = null;
        }
    }

    public static boolean isFeatureEnabled() {
        return sInfoSource != null ? sInfoSource.isAvailable() : DeviceInfo.isTablet();
    }

    public static String getPageUrl() {
        // Reads the field once so the null check and the call use the same source, even if
        // unregister runs in between.
        PageInfoSource infoSource = sInfoSource;
        String url = infoSource != null ? infoSource.getUrl() : null;
        // A source that returns a null url still yields "".
        return url != null ? url : "";
    }

    public static String getPageTitle() {
        PageInfoSource infoSource = sInfoSource;
        String title = infoSource != null ? infoSource.getTitle() : null;
        return title != null ? title : "";
    }

    public static boolean isIncognitoPage() {
        return sInfoSource != null && sInfoSource.isIncognito();
    }

    public static String evaluateScript(final String script) {
        return sInfoSource != null ? sInfoSource.evaluate(script) : "";
    }

    public interface PageInfoSource {
        String getUrl();
        String getTitle();
        String evaluate(String js);

        boolean isIncognito();
        boolean isAvailable();
    }
}
