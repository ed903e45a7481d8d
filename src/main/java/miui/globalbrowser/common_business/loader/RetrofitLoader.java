/*
 * Holds one Retrofit-built ApiService, created when the class loads, against ApiUrls.apiBaseUrl
 * with scalar string conversion and RxJava2 call adaptation. fetchList issues a GET on the
 * request's signed URL, checks the response envelope with ApiResponse, passes the whole response
 * through the Transformer and then the Parser, maps any error through ExceptionHandle, and runs on
 * the io scheduler. fetchstring POSTs the request body as JSON and returns the envelope's data
 * string without any transform or parser.
 */
package miui.globalbrowser.common_business.loader;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import miui.globalbrowser.common.http.ApiResponse;
import miui.globalbrowser.common.retrofit.ExceptionHandle;
import miui.globalbrowser.common.retrofit.Parser;
import miui.globalbrowser.common.retrofit.api.ApiService;
import miui.globalbrowser.common.retrofit.error.ServerException;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.network.ApiRequest;
import miui.globalbrowser.common_business.network.HttpClientProvider;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitLoader {
    /**
     * Assigned once by the static initialiser and shared by every call.
     */
    private static ApiService service;

    public static <T> Observable<List<T>> fetchList(ApiRequest request, final Parser<List<T>> parser, final Transformer transformer) {
        return service.downloadStringWithDynamicUrlByGet(request.buildSignedUrl())
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String response) throws Exception {
                        ApiResponse apiResponse = ApiResponse.parse(response);
                        // A failed envelope becomes a ServerException carrying the server's code
                        // and message, and transform and parse are skipped.
                        if (apiResponse.isSuccess()) {
                            // The full raw response, not only the envelope's data, is handed to
                            // the transformer.
                            return transformer.transform(response);
                        } else {
                            throw new ServerException(apiResponse.getCode(), apiResponse.getMessage());
                        }
                    }
                })
                .map(new Function<String, List<T>>() {
                    @Override
                    public List<T> apply(String response) throws Exception {
                        return parser.parseData(response);
                    }
                })
                .onErrorResumeNext(new Function<Throwable, ObservableSource<? extends List<T>>>() {
                    @Override
                    public ObservableSource<? extends List<T>> apply(Throwable throwable) throws Exception {
                        // Errors from the request, the transform or the parse reach subscribers
                        // already passed through ExceptionHandle.
                        return Observable.error(ExceptionHandle.handleException(throwable));
                    }
                })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io());
    }

    public static <T> Observable<List<T>> fetchListByLoader(ApiRequest request, DataLoader<T> loader) {
        // The loader serves as both the Parser and the Transformer, since DataLoader implements
        // both interfaces.
        return fetchList(request, loader, loader);
    }

    private static <T> T createService(String baseUrl, Class<T> clazz) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(HttpClientProvider.getClient())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(clazz);
    }

    private static void initService() {
        service = createService(ApiUrls.apiBaseUrl, ApiService.class);
    }

    //支持post
    public static Observable<String> fetchstring(ApiRequest request) {
        // Unlike fetchList, this sets no scheduler and no ExceptionHandle mapping, so it
        // subscribes on the caller's thread and errors arrive unmapped.
        return service.downloadStringWithDynamicUrlByPost(request.buildSignedUrl(), RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), request.getBodyBytes()))
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String response) throws Exception {
                        ApiResponse apiResponse = ApiResponse.parse(response);
                        if (apiResponse.isSuccess()) {
                            // Returns only the envelope's data field, whereas fetchList keeps the
                            // whole response.
                            return apiResponse.getData();
                        } else {
                            throw new ServerException(apiResponse.getCode(), apiResponse.getMessage());
                        }
                    }
                });
    }

    static {
        // Runs before any static method is used, so service is set before the first fetch.
        initService();
    }
}
