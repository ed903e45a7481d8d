/*
 * Builds one OkHttpClient at class load and hands out that same instance on every
 * createOkHttpClient() call. The client has a 20 s connect timeout, a 15 s read timeout and a 5
 * MiB (5,242,880-byte) disk cache in an "http" folder under FileUtils.getXKCacheDirectory(). An
 * application interceptor adjusts each request's User-Agent or cache rules before the network
 * logging interceptor sees it.
 */
package miui.globalbrowser.exo.base.http;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import miui.globalbrowser.exo.utils.FileUtils;
import miui.globalbrowser.exo.utils.HttpLogInterceptor;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RetrofitCreator {

    private static final OkHttpClient sOkHttpClient;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .cache(new Cache(new File(FileUtils.getXKCacheDirectory(), "http"), 5 * 1024 * 1024))
                .addInterceptor(new Interceptor() {

                    // Built once and reused for every matching request; no-cache makes OkHttp
                    // revalidate with the server before using a cached response.
                    private CacheControl noCache = new CacheControl.Builder().noCache().build();

                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request originalRequest = chain.request();
                        String userAgent = originalRequest.header("User-Agent");
                        Request.Builder builder = originalRequest.newBuilder();
                        Request request;
                        // A missing or empty User-Agent gets the SDK's default agent string added.
                        if (TextUtils.isEmpty(userAgent)) {
                            request = builder.addHeader("User-Agent", "xiangkan-sdk/1.0")
                                    .build();
                        } else if (userAgent.contains("xiangkan-sdk-video")) {
                            request = builder.cacheControl(noCache)
                                    .build();
                        } else {
                            // Requests with any other agent pass through unchanged.
                            request = originalRequest;
                        }
                        return chain.proceed(request);
                    }
                })
                .addNetworkInterceptor(new HttpLogInterceptor("XMOKHttpHelper_FM"));
        sOkHttpClient = builder.build();
    }

    public static OkHttpClient createOkHttpClient() {
        return sOkHttpClient;
    }
}
