/*
 * Wraps one Retrofit service, built once at class load, into blocking and queued calls that fetch
 * text or files from full URLs. Every public download first checks EurUnionUtil.isInEURegion(),
 * and in that region it yields null or false, or never calls back. GET helpers sign the url with
 * addSignature unless told to send it as is. Text results pass through parseResponseBody, which
 * turns any non-2xx reply into null. The User-Agent is shared state that updateUA may change at
 * any time.
 */
package miui.globalbrowser.common.network;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import miui.globalbrowser.common.constants.Constants;
import miui.globalbrowser.common.network.api.DynamicUrlApi;
import miui.globalbrowser.common.util.IOUtils;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.Md5Util;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitHelper {
    private static final String TAG = "RetrofitHelper";
    private static DynamicUrlApi sDynamicUrlApi;
    /**
     * The only caller of getOkHttpClient is getApiService from init, so this is filled during
     * class initialization.
     */
    private static OkHttpClient sOkHttpClient;
    /**
     * Read by the client's interceptor on each request, so an update applies to later calls
     * without rebuilding the client.
     */
    private static String sUA;

    static {
        init();
    }

    private static void init() {
        sDynamicUrlApi = getApiService(Constants.URL.BROWSER_API_HOST, DynamicUrlApi.class);
    }

    /**
     * Builds a new Retrofit instance around the one shared OkHttpClient; ScalarsConverterFactory
     * lets service methods return String bodies.
     */
    private static <T> T getApiService(String baseUrl, Class<T> cls) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(getOkHttpClient())
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
                .create(cls);
    }

    public static void updateUA(String ua) {
        sUA = ua;
    }

    public static String getUA() {
        return sUA;
    }

    /**
     * Posts to url exactly as given, without addSignature, and returns null on a non-2xx status or
     * when a 2xx body is itself null.
     */
    public static String downloadStringSyncByPost(String url, RequestBody requestBody) throws IOException {
        if (EurUnionUtil.isInEURegion()) {
            return null;
        }
        Response<String> response = sDynamicUrlApi.downloadStringWithDynamicUrlByPost(url, requestBody).execute();
        return parseResponseBody(response);
    }

    /**
     * Always signs the url; the region check runs again in the two-argument overload.
     */
    public static String downloadStringSyncByGet(String url) throws IOException {
        if (EurUnionUtil.isInEURegion()) {
            return null;
        }
        return downloadStringSyncByGet(url, false);
    }

    /**
     * When isUrlDirectly is true the url is sent unchanged. Otherwise addSignature appends "key",
     * and an empty url becomes null before the call is made.
     */
    public static String downloadStringSyncByGet(String url, boolean isUrlDirectly) throws IOException {
        if (EurUnionUtil.isInEURegion()) {
            return null;
        }
        Response<String> response = sDynamicUrlApi.downloadStringWithDynamicUrlByGet(isUrlDirectly ? url : addSignature(url)).execute();
        return parseResponseBody(response);
    }


    /**
     * Returns at once while OkHttp runs the call in the background; in the EU region the callback
     * is never invoked, so callers must not wait on doResponse or doFailure.
     */
    public static void downloadStringAsyncByGet(String url, boolean isUrlDirectly, BaseRetrofitCallback<String> callback) throws IOException {
        if (EurUnionUtil.isInEURegion()) {
            return;
        }
        sDynamicUrlApi.downloadStringWithDynamicUrlByGet(isUrlDirectly ? url : addSignature(url)).enqueue(callback);
    }

    // Appends a "key" query parameter: the MD5 of the url followed by a fixed salt.
    public static String addSignature(String url) {
        if (!TextUtils.isEmpty(url)) {
            boolean hasQuery = false;
            String tempUrl;
            if (url.indexOf("?") != -1) {
                hasQuery = true;
            }
            // The digest covers the url as passed, before key is added, with the salt appended
            // directly after it.
            tempUrl = String.format("%sYOUR_URL_SIGN_SALT", url);
            if (hasQuery) {
                tempUrl = String.format("%s&key=%s", url, Md5Util.md5Hex(tempUrl));
            } else {
                tempUrl = String.format("%s?key=%s", url, Md5Util.md5Hex(tempUrl));
            }
            return tempUrl;
        } else {
            return null;
        }
    }

    /**
     * The caller owns out and it is never closed here; only the response stream is closed. Returns
     * false in the EU region, on a non-2xx status or when copying the body fails.
     */
    public static boolean downloadFileSync(String url, OutputStream out) throws IOException {
        if (EurUnionUtil.isInEURegion()) {
            return false;
        }
        Call<ResponseBody> call = sDynamicUrlApi.downloadFileWithDynamicUrl(url);
        Response<ResponseBody> response = call.execute();
        if (!response.isSuccessful()) {
            return false;
        }
        InputStream in = null;
        try {
            in = response.body().byteStream();
            IOUtils.copy(in, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return true;
    }

    private static OkHttpClient getOkHttpClient() {
        if (sOkHttpClient == null) {
            // Built once, so the logging level is fixed by LogUtil.enable() at this moment;
            // connects time out after 15 s, reads and writes after 20 s.
            sOkHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public okhttp3.Response intercept(Chain chain) throws IOException {
                            // A null or empty sUA leaves the request's own User-Agent untouched.
                            if (TextUtils.isEmpty(sUA)) {
                                return chain.proceed(chain.request());
                            }
                            // header() replaces any existing User-Agent, and the value is
                            // URL-encoded, so Mozilla/5.0 (Linux) is sent as
                            // Mozilla%2F5.0+%28Linux%29.
                            Request request = chain.request().newBuilder()
                                    .header("User-Agent", URLEncoder.encode(sUA, "UTF-8"))
                                    .build();
                            return chain.proceed(request);
                        }
                    })
                    .addInterceptor(new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                        @Override
                        public void log(String message) {
                            if (LogUtil.enable()) {
                                LogUtil.d(TAG, message);
                            }
                        }
                    }).setLevel(LogUtil.enable() ? HttpLoggingInterceptor.Level.BASIC : HttpLoggingInterceptor.Level.NONE))
                    .retryOnConnectionFailure(true)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .build();
        }
        return sOkHttpClient;
    }

    /**
     * A 2xx reply may still carry a null body, so callers cannot tell an empty body from an error
     * reply or from the EU-region short cut.
     */
    private static <T> T parseResponseBody(Response<T> response) {
        if (response.isSuccessful()) {
            T body = response.body();
            if (LogUtil.enable()) {
                LogUtil.d(TAG, "response success, parseResponseBody, result: " + body + " ; raw: " + response.raw().toString());
            }
            return body;
        }
        Log.e(TAG, "parseResponseBody fail, code: " + response.code() + ", msg: " + response.message());
        LogUtil.f(TAG, "response error: " + response.raw().toString());
        return null;
    }

    /**
     * Retrofit calls onResponse for any HTTP reply, including 4xx and 5xx, so doResponse must
     * check response.isSuccessful() itself; doFailure receives network and conversion errors.
     */
    public abstract static class BaseRetrofitCallback<T> implements Callback<T> {
        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            if (LogUtil.enable()) {
                LogUtil.d(TAG, "callback onResponse, response raw: " + response.raw().toString());
            }
            doResponse(call, response);
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            if (LogUtil.enable()) {
                LogUtil.d(TAG, "callback onFailure, Throwable: " + t);
            }
            doFailure(call, t);
        }

        public abstract void doResponse(Call<T> call, Response<T> response);

        public abstract void doFailure(Call<T> call, Throwable t);
    }

}
