/*
 * Provides the static networking layer that loaders use to fetch and decode lists. When the class
 * loads, it builds one Retrofit ApiService over a shared OkHttpClient. That client adds a
 * URL-encoded User-Agent, logs at BASIC level, retries failed connections and applies fixed
 * timeouts. downloadStringSyncByGet issues a GET for a full URL and rejects bodies whose envelope
 * is not ok. It then runs the raw body through the transformer and the result through the parser,
 * and routes every error through ExceptionHandle.
 */
package miui.globalbrowser.common_business.loader;

import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.TimeUnit;

import miui.globalbrowser.common.http.ApiResponse;
import miui.globalbrowser.common.network.RetrofitHelper;
import miui.globalbrowser.common.retrofit.ExceptionHandle;
import miui.globalbrowser.common.retrofit.Parser;
import miui.globalbrowser.common.retrofit.api.ApiService;
import miui.globalbrowser.common.retrofit.error.ServerException;
import miui.globalbrowser.common_business.constants.Constants;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class HttpMethods {

    /**
     * Created once in the static initializer and shared by every download.
     */
    private static ApiService mApiService;
    /**
     * Built on the first getOkHttpClient call and reused afterwards; within this class that call
     * happens only from the static initializer.
     */
    private static OkHttpClient sOkHttpClient;


    static {
        init();
    }

    private static void init() {
        mApiService = getApiService(Constants.URL.BROWSER_API_HOST, ApiService.class);
    }

    /**
     * The scalars converter lets endpoints return raw String bodies, and the RxJava2 adapter makes
     * calls return Observables; downloadStringSyncByGet depends on both.
     */
    private static <T> T getApiService(String baseUrl, Class<T> clazz) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(getOkHttpClient())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        return retrofit.create(clazz);
    }

    private static OkHttpClient getOkHttpClient() {
        if (null == sOkHttpClient) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            final okhttp3.Request original = chain.request();
                            final okhttp3.Request request;

                            String ua = RetrofitHelper.getUA();
                            // With no UA available, the request is sent unchanged rather than with
                            // an empty header.
                            if (TextUtils.isEmpty(ua)) {
                                return chain.proceed(original);
                            }
                            // Encoding keeps characters that OkHttp refuses in header values, such
                            // as non-ASCII text, from making the request fail.
                            request = original.newBuilder()
                                    .header("User-Agent", URLEncoder.encode(ua, "UTF-8"))
                                    .build();
                            return chain.proceed(request);
                        }
                    })
                    .addInterceptor(new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                        @Override
                        public void log(String message) {
                            // Output goes to the HttpMethods tag; the BASIC level set below limits
                            // it to request and response lines, without headers or bodies.
                            Log.d("HttpMethods", message);
                        }
                    }).setLevel(HttpLoggingInterceptor.Level.BASIC))
                    .retryOnConnectionFailure(true)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS);
            // Connects time out after 15 seconds, and reads and writes after 20 seconds.
            sOkHttpClient = builder.build();
        }
        return sOkHttpClient;
    }

    public static <T> Observable<List<T>> downloadStringSyncByGet(String url, DataLoader<T> loader) {
        // Lets one DataLoader drive both decrypting and parsing.
        return downloadStringSyncByGet(url, loader, loader);
    }


    public static <T> Observable<List<T>> downloadStringSyncByGet(String url, final Parser<List<T>> parser, final Transformer decoder) {
        // Nothing is sent until subscription; subscribeOn and unsubscribeOn then run the request,
        // decoding, parsing and disposal on the io scheduler.
        return mApiService.downloadStringWithDynamicUrlByGet(url).map(new Function<String, String>() {
            @Override
            public String apply(String data) throws Exception {
                // The body must parse as an ApiResponse envelope. A non-ok code becomes a
                // ServerException with the server's code and message, which skips both maps and
                // goes to onErrorResumeNext.
                ApiResponse baseResponse = ApiResponse.parse(data);
                if (!baseResponse.isOk()) {
                    throw new ServerException(baseResponse.getCode(), baseResponse.getMessage());
                }
                // The whole raw body is passed to transform, not just a field of it.
                String decryptedData = decoder.transform(data);
                Log.d("HttpMethods", "data: " + decryptedData);
                return decryptedData;
            }
        }).map(new Function<String, List<T>>() {
            @Override
            public List<T> apply(String data) throws Exception {
                // A null list from parseData would throw at size(), and that error then takes the
                // same handler path as network failures.
                List<T> result = parser.parseData(data);
                Log.d("HttpMethods", "items: " + result.size());
                return result;
            }
        }).onErrorResumeNext(new Function<Throwable, ObservableSource<? extends List<T>>>() {
            @Override
            public ObservableSource<? extends List<T>> apply(Throwable e) throws Exception {
                // Network, server and parsing errors are all replaced with what ExceptionHandle
                // maps them to, so subscribers never see the raw throwable.
                return Observable.error(ExceptionHandle.handleException(e));
            }
        }).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io());
    }

}
