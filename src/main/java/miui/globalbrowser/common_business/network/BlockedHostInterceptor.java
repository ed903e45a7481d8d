/*
 * Application interceptor that cancels calls to a fixed list of service hosts while the current
 * page is incognito or the privacy terms are not approved, then passes the request on. The
 * AppConfig service is looked up lazily and cached once found.
 */
package miui.globalbrowser.common_business.network;

import java.io.IOException;

import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.page.CurrentPageHelper;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;

import okhttp3.Interceptor;
import okhttp3.Response;

public class BlockedHostInterceptor implements Interceptor {

    /**
     * Stays null until ServiceManager returns an AppConfig; while it is null, each call retries
     * the lookup.
     */
    AppConfig configProvider;

    private static String[] blockedHosts = {
            ApiUrls.apiBaseUrl,
            ApiUrls.NewsFeedApiBaseUrl,
            ApiUrls.webappBaseUrl,
            "https://api.browser.example",
            ApiUrls.sandboxApiBaseUrl,
            "https://api.lite-browser.example",
            ApiUrls.sandboxMintBaseUrl,
            "https://api.stats.example/collect",
            "http://sandbox.api.stats.example/collect"
    };

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (configProvider == null) {
            configProvider = ServiceManager.getService(AppConfig.class);
        }

        // Defaults to enabled, so without an AppConfig only an incognito page triggers blocking.
        boolean isEnable = true;
        if (configProvider != null) {
            isEnable = !configProvider.isPrivacyNotApproved();
        }

        // Cancel calls to the listed hosts while blocked; the request still proceeds on the cancelled call.
        if (CurrentPageHelper.isIncognitoPage() || !isEnable) {
            final String host = chain.request().url().host();
            for (String blockedHost : blockedHosts) {
                if (blockedHost.contains(host)) {
                    chain.call().cancel();
                    break;
                }
            }
        }
        return chain.proceed(chain.request());
    }
}
