/*
 * Rewrites each outgoing request with the app's User-Agent and, when HTTPS encryption is off, adds
 * an X-MI-XFLAG header.
 */
package miui.globalbrowser.common_business.network;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URLEncoder;

import miui.globalbrowser.common_business.config.RemoteConfigManager;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UserAgentInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();
        final Request.Builder builder = request.newBuilder();
        // Remote config gives the default, and an available AppConfig overrides it.
        boolean isEncryptEnable =  RemoteConfigManager.getInstance().isHttpEncryptEnabled();

        final AppConfig configProvider = ServiceManager.getService(AppConfig.class);
        if (configProvider != null) {
            String userAgent = configProvider.getUserAgent();
            if (!TextUtils.isEmpty(userAgent)) {
                // URL-encoded as UTF-8, so spaces become '+'. header() replaces any existing
                // User-Agent.
                builder.header("User-Agent", URLEncoder.encode(userAgent, "UTF-8"));
            }
            isEncryptEnable = configProvider.isHttpsEncryptEnabled();
        }

        if (!isEncryptEnable) {
            // Added only when encryption is disabled.
            builder.header("X-MI-XFLAG", String.valueOf(4)).build();
        }
        return chain.proceed(builder.build());
    }
}
