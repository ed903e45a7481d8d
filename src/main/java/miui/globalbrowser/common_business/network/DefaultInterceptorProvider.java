/*
 * Supplies the default interceptor chain for HttpClientProvider: three application interceptors
 * and two network interceptors. Both lists are read once, when the shared client is built.
 */
package miui.globalbrowser.common_business.network;

import java.util.ArrayList;
import java.util.List;

import crypto.http.client.interceptor.HostEncryptInterceptor;
import miui.globalbrowser.common.util.LogUtil;

import okhttp3.Interceptor;
import okhttp3.logging.HttpLoggingInterceptor;

public class DefaultInterceptorProvider implements HttpClientProvider.InterceptorProvider {

    /**
     * Bare host names handed to HostEncryptInterceptor, unlike the scheme-prefixed entries in
     * BlockedHostInterceptor.
     */
    private List<String> getBrsHosts() {
        List<String> hosts = new ArrayList<>();
        hosts.add("api.browser.example");
        hosts.add("api.lite-browser.example");
        hosts.add("api.stats.example");
        return hosts;
    }

    @Override
    public List<Interceptor> getAppInterceptors() {
        // Order matters: OkHttp runs application interceptors in list order, so blocking runs
        // before the User-Agent and encryption steps.
        List<Interceptor> interceptors = new ArrayList<>();
        interceptors.add(new BlockedHostInterceptor());
        interceptors.add(new UserAgentInterceptor());
        interceptors.add(new EncryptInterceptor());
        return interceptors;
    }

    @Override
    public List<Interceptor> getNetworkInterceptors() {
        List<Interceptor> interceptors = new ArrayList<>();
        HostEncryptInterceptor.Builder builder = new HostEncryptInterceptor.Builder();
        // The parameter named r is passed as excluded, and debug output is off.
        builder.setExcludedParams(new String[] { "r" });
        builder.setDebug(false);
        builder.setHosts(getBrsHosts());
        interceptors.add(builder.build());

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(message -> {
            if (LogUtil.enable()) {
                LogUtil.d("mint-encrypt", message);
            }
        });
        // The level is chosen once, here. Turning logging on after the client is built does not
        // bring BASIC lines, while the lambda still checks LogUtil on every message.
        loggingInterceptor.setLevel(LogUtil.enable() ? HttpLoggingInterceptor.Level.BASIC : HttpLoggingInterceptor.Level.NONE);
        interceptors.add(loggingInterceptor);
        return interceptors;
    }
}
