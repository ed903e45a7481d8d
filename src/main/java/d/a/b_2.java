/*
 * Provides the subscribe entry point for a completable source and leaves the real work to
 * subclasses. Any non-fatal failure other than a NullPointerException is sent to
 * RxJavaPlugins.onError. It is then rethrown inside a NullPointerException, since subscribe
 * declares no checked exceptions.
 */
package d.a;

import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.operators.completable.CompletableFromUnsafeSource;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Base Completable. subscribe runs the plugin hook and then hands the observer to
 * subscribeActual, which subclasses implement.
 */
public abstract class b_2 implements CompletableSource {

    @Override
    public final void subscribe(CompletableObserver observer) {
        ObjectHelper.requireNonNull(observer, "s is null");
        try {
            observer = RxJavaPlugins.onSubscribe(new CompletableFromUnsafeSource(this), observer);

            ObjectHelper.requireNonNull(observer, "The RxJavaPlugins.onSubscribe hook returned a null CompletableObserver. Please check the handler provided to RxJavaPlugins.setOnCompletableSubscribe for invalid null returns. Further reading: https://github.com/ReactiveX/RxJava/wiki/Plugins");

            subscribeActual(observer);
        } catch (NullPointerException ex) {
            // NullPointerExceptions, including those from the null checks above, pass through
            // unchanged and are not reported to onError.
            throw ex;
        } catch (Throwable ex) {
            // Fatal errors such as VirtualMachineError are rethrown here, before any reporting.
            Exceptions.throwIfFatal(ex);
            RxJavaPlugins.onError(ex);
            throw toNpe(ex);
        }
    }

    private static NullPointerException toNpe(Throwable e) {
        NullPointerException npe = new NullPointerException("Actually not, but can't pass out an exception otherwise...");
        // The original failure stays reachable as the cause.
        npe.initCause(e);
        return npe;
    }

    protected abstract void subscribeActual(CompletableObserver observer);
}
