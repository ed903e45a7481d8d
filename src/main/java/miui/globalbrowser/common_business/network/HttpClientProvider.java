/*
 * Lazily builds one shared OkHttpClient with fixed timeouts and the interceptors supplied by an
 * InterceptorProvider. setInterceptorProvider must run before the first getClient call, and later
 * provider changes do not affect a client that is already built.
 */
package miui.globalbrowser.common_business.network;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class HttpClientProvider {

    public interface InterceptorProvider {
        List<Interceptor> getAppInterceptors();
        List<Interceptor> getNetworkInterceptors();
    }

    /**
     * volatile so that the double-checked locking in getClient publishes a fully built client to
     * other threads.
     */
    private static volatile OkHttpClient client = null;

    private static InterceptorProvider interceptorProvider;

    public static OkHttpClient getClient() {
        if (client == null) {
            synchronized (HttpClientProvider.class) {
                if (client == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder()
                            .retryOnConnectionFailure(true)
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(20, TimeUnit.SECONDS)
                            .writeTimeout(20, TimeUnit.SECONDS);
                    // Throws NullPointerException if no provider was set. Application interceptors
                    // run once per call, and network interceptors once per network exchange,
                    // including redirects and retries.
                    List<Interceptor> interceptors = interceptorProvider.getAppInterceptors();
                    for (Interceptor interceptor : interceptors) {
                        builder.addInterceptor(interceptor);
                    }
                    interceptors = interceptorProvider.getNetworkInterceptors();
                    for (Interceptor interceptor : interceptors) {
                        builder.addNetworkInterceptor(interceptor);
                    }
                    client = builder.build();
                }
            }
        }
        return client;
    }

    public static void setInterceptorProvider(InterceptorProvider provider) {
        interceptorProvider = provider;
    }
}
