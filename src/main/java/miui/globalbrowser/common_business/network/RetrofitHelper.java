/*
 * Sends ApiRequest objects through one Retrofit HttpService built on the shared OkHttpClient and
 * ApiConfig.baseUrl. Each public call first checks RequestBlocker and, when blocked, returns
 * false, null or nothing. Otherwise it takes the request's signed URL, may append an MD5 key
 * parameter, and runs the call synchronously or enqueues it. Because the service is created in the
 * static initializer, HttpClientProvider needs its interceptor provider before this class is first
 * touched.
 */
package miui.globalbrowser.common_business.network;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import miui.globalbrowser.common.api.ApiConfig;
import miui.globalbrowser.common.util.IOUtils;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.Md5Util;
import miui.globalbrowser.common_business.network2.HttpService;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

@SuppressWarnings({"WeakerAccess", "ConstantConditions"})
public class RetrofitHelper {

    private static HttpService apiService;

    static {
        initService();
    }

    // The target stream is not closed here; the caller owns it. A copy IOException is printed, not
    // rethrown, and false is returned.
    public static boolean downloadTo(ApiRequest request, OutputStream downloadTarget) throws IOException {
        if (RequestBlocker.isBlocked()) {
            return false;
        }
        // Exceptions from call.execute() reach the caller; only copy failures are caught below.
        final Call<ResponseBody> call = apiService.downloadStream(request.buildSignedUrl());
        Response<ResponseBody> response = call.execute();
        if (response.isSuccessful()) {
            InputStream is = null;
            try {
                is = response.body().byteStream();
                IOUtils.copy(is, downloadTarget);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                // The response stream is closed here on every path, and a failure to close
                // propagates as IOException.
                if (is != null) {
                    is.close();
                }
            }
            return true;
        }
        return false;
    }

    // skipSignature=true sends the signed URL without the MD5 "key" parameter. When blocked, the callback
    // is never invoked.
    public static void enqueueString(ApiRequest request, boolean skipSignature, ResponseCallback<String> callback) throws IOException {
        if (RequestBlocker.isBlocked()) {
            return;
        }
        String url = request.buildSignedUrl();
        // Asynchronous: the callback runs later on Retrofit's callback executor, which is the main
        // thread on Android.
        Call<String> call = apiService.getText(skipSignature ? url : addSignature(url));
        call.enqueue(callback);
    }

    public static String fetchString(ApiRequest request) throws IOException {
        return fetchString(request, false);
    }

    public static String fetchString(ApiRequest request, boolean skipSignature) throws IOException {
        if (RequestBlocker.isBlocked()) {
            return null;
        }
        String url = request.buildSignedUrl();
        // The request's query params go as the second argument of getWithHeaders; the signed
        // params are already in the URL.
        Call<String> call = apiService.getWithHeaders(skipSignature ? url : addSignature(url), request.getQueryParams());
        return parseResponse(call.execute());
    }

    public static String postRequest(ApiRequest request) throws IOException {
        if (RequestBlocker.isBlocked()) {
            return null;
        }
        Call<String> call;
        // A missing body gives an empty array, not null, so it is posted as JSON with no content.
        // The form branch runs only when the byte source yields null.
        byte[] body = request.getBodyBytes();
        if (body == null) {
            call = apiService.postForm(request.buildSignedUrl(), request.getBodyParams(), request.getQueryParams());
        } else {
            MediaType mediaType = MediaType.parse("application/json");
            RequestBody requestBody = RequestBody.create(mediaType, body);
            call = apiService.postJson(request.buildSignedUrl(),requestBody);
        }
        return parseResponse(call.execute());
    }

    // Appends a "key" parameter holding the MD5 of the URL followed by a fixed salt.
    public static String addSignature(String url) {
        if (!TextUtils.isEmpty(url)) {
            boolean hasParams = url.indexOf("?") != -1;
            String value = String.format("%sYOUR_SIGN_SALT", url);
            if (hasParams) {
                url = String.format("%s&key=%s", url, Md5Util.md5Hex(value));
            } else {
                url = String.format("%s?key=%s", url, Md5Util.md5Hex(value));
            }
            return url;
        }

        // Null or empty input gives null.
        return null;
    }

    // Only scalar converters are added, so service methods return String or ResponseBody rather
    // than parsed objects.
    private static <T> T createService(String baseUrl, Class<T> serviceClass) {
        Retrofit build = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(HttpClientProvider.getClient())
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        return build.create(serviceClass);
    }

    private static void initService() {
        apiService = createService(ApiConfig.baseUrl, HttpService.class);
    }

    // Returns the body only for a 2xx code, and logs any other code and gives null. A null result
    // therefore means either a failure or a successful response with no body.
    private static <T> T parseResponse(Response<T> response) {
        T body = null;
        if (response.isSuccessful()) {
            body = response.body();
            if (LogUtil.enable()) {
                LogUtil.d("RetrofitHelper", "response success, parseResponseBody, result: " + body + " ; raw: " + response.raw().toString());
            }
        } else {
            Log.e("RetrofitHelper", "parseResponseBody fail, code: " + response.code() + ", msg: " + response.message());
            LogUtil.w("RetrofitHelper", "response error: " + response.raw().toString());
        }
        return body;
    }

    // Bridges Retrofit's Callback to onError and onSuccess, with debug logging. onSuccess also
    // receives non-2xx responses, because Retrofit reports every HTTP response through onResponse.
    public static abstract class ResponseCallback<T> implements Callback<T> {

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            if (LogUtil.enable()) {
                LogUtil.d("RetrofitHelper", "callback onFailure, Throwable: " + t);
            }
            onError(call, t);
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            if (LogUtil.enable()) {
                LogUtil.d("RetrofitHelper", "callback onResponse, response raw: " + response.raw().toString());
            }
            onSuccess(call, response);
        }

        public abstract void onError(Call<T> call, Throwable throwable);

        public abstract void onSuccess(Call<T> call, Response<T> response);
    }
}
