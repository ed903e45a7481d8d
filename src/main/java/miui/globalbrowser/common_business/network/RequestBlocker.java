/*
 * isBlocked checks for an incognito page first and returns without touching AppConfig. Otherwise
 * it fetches AppConfig from ServiceManager on every call, so a later approval unblocks the next
 * request.
 */
package miui.globalbrowser.common_business.network;

import miui.globalbrowser.common_business.page.CurrentPageHelper;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;

/**
 * Decides whether RetrofitHelper sends a request at all, by the rule BlockedHostInterceptor
 * applies to the browser's own hosts: nothing goes out from an incognito page, or while the user
 * has not approved the privacy terms (a missing AppConfig counts as approved).
 */
class RequestBlocker {
    private RequestBlocker() {
    }

    static boolean isBlocked() {
        if (CurrentPageHelper.isIncognitoPage()) {
            return true;
        }
        AppConfig config = ServiceManager.getService(AppConfig.class);
        return config != null && config.isPrivacyNotApproved();
    }
}
