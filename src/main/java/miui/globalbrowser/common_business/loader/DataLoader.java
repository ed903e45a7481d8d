/*
 * Base for list loaders: load checks that the net source bit (32) is among the source flags,
 * builds an ApiRequest with the subclass's buildRequest, runs it through loadRequest on the io
 * scheduler and fails early when there is no network. loadWithCallback subscribes to that stream
 * on the main thread and forwards the list or a ResponseThrowable to a Callback2. Subclasses
 * supply the request, the parser and the transform through the implemented interfaces.
 */
package miui.globalbrowser.common_business.loader;

import android.content.Context;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.http.ResponseCode;
import miui.globalbrowser.common.retrofit.ExceptionHandle;
import miui.globalbrowser.common.retrofit.Parser;
import miui.globalbrowser.common.retrofit.error.NoNetworkException;
import miui.globalbrowser.common.retrofit.error.ResponseThrowable;
import miui.globalbrowser.common.util.NetworkUtil;
import miui.globalbrowser.common_business.network.ApiRequest;

public abstract class DataLoader<T> implements SourceFlagsProvider, Parser<List<T>>, RequestLoadable<List<T>>, Transformer {
    /**
     * 62 is binary 111110; the constructor replaces it with getSourceFlags().
     */
    private int sourceFlags = 62;
    protected Context context = AppInfo.getAppContext();

    public DataLoader() {
        new HashSet<>();
        // Calls the overridable getSourceFlags during construction, before subclass fields are
        // initialised, so an override that returns a constant, as HomePageSettingsLoader does, is
        // unaffected.
        this.sourceFlags = this.getSourceFlags();
    }

    protected abstract String getLoaderName();

    private String getLoaderTag() {
        return "DataLoader-" + this.getLoaderName();
    }

    protected boolean isSourceSupported(int source) {
        return FlagUtils.hasFlag(this.sourceFlags, source);
    }

    private Observable<List<T>> toErrorObservable(final Throwable throwable) {
        return Observable.error(ExceptionHandle.handleException(throwable));
    }

    public Observable<List<T>> load(Map<String, String> params) {
        // E.g. flags 48 (binary 110000) pass because 48 & 32 is 32; flags 16 would log a warning
        // and return an error stream.
        if (!this.isSourceSupported(32)) {
            Log.w(this.getLoaderTag(), "unsupported Sources.NET, source" + Integer.toBinaryString(this.sourceFlags));
            return this.toErrorObservable(new Throwable("unsupported Sources.NET"));
        } else {
            // The request, with any timestamp it carries, is built when load is called, not when
            // the stream is subscribed.
            ApiRequest request = this.buildRequest(params);
            return this.loadRequest(request).doOnSubscribe(new Consumer<Disposable>() {
                public void accept(Disposable disposable) throws Exception {
                    // Throwing here ends the stream with NoNetworkException; because this step
                    // sits after loadRequest, that error does not pass through the ExceptionHandle
                    // step inside RetrofitLoader.fetchList.
                    if(!NetworkUtil.hasNetwork(DataLoader.this.context)) {
                        throw new NoNetworkException();
                    }
                }
            }).subscribeOn(Schedulers.io());
        }
    }

    public void loadWithCallback(Map<String, String> params, final Callback2<T> callback) {
        // Results and errors are delivered on the main thread; a null callback drops both.
        this.load(params).observeOn(AndroidSchedulers.mainThread()).subscribe(createSuccessHandler(callback), createErrorHandler(callback));
    }

    private Consumer<List<T>> createSuccessHandler(final Callback2<T> callback) {
        return new Consumer<List<T>>() {
            public void accept(List<T> result) throws Exception {
                if(callback != null) {
                    callback.onSuccess(result);
                }

            }
        };
    }

    private Consumer<Throwable> createErrorHandler(final Callback2<T> callback) {
        return new Consumer<Throwable>() {
            public void accept(Throwable throwable) throws Exception {
                if(callback != null) {
                    if(throwable instanceof ResponseThrowable) {
                        callback.onError((ResponseThrowable)throwable);
                    } else {
                        // Errors that are not already a ResponseThrowable, such as a plain
                        // Throwable, are wrapped with ResponseCode.UNKNOWN so callers always
                        // receive one error type.
                        callback.onError(new ResponseThrowable(throwable, ResponseCode.UNKNOWN));
                    }
                }

            }
        };
    }

    protected abstract ApiRequest buildRequest(Map<String, String> params);

    public interface Callback2<T> {
        void onSuccess(List<T> result);

        void onError(ResponseThrowable throwable);
    }
}
