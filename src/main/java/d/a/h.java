/*
 * Base for a maybe source with a blocking getter. blockingGet subscribes a BlockingMultiObserver
 * through the same subscribe path and waits on the calling thread for its outcome. Unlike the
 * completable base, the hook call sits outside the try block, and failures are wrapped without a
 * call to onError.
 */
package d.a;

import io.reactivex.MaybeObserver;
import io.reactivex.MaybeSource;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.observers.BlockingMultiObserver;
import io.reactivex.internal.operators.maybe.MaybeUnsafeCreate;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Base Maybe. subscribe runs the plugin hook and then hands the result to subscribeActual.
 */
public abstract class h<T> implements MaybeSource<T> {

    @Override
    public final void subscribe(MaybeObserver<? super T> observer) {
        ObjectHelper.requireNonNull(observer, "observer is null");
        MaybeObserver<? super T> s = RxJavaPlugins.onSubscribe(new MaybeUnsafeCreate<T>(this), observer);

        ObjectHelper.requireNonNull(s, "The RxJavaPlugins.onSubscribe hook returned a null MaybeObserver. Please check the handler provided to RxJavaPlugins.setOnMaybeSubscribe for invalid null returns. Further reading: https://github.com/ReactiveX/RxJava/wiki/Plugins");
        // Only subscribeActual is guarded, so an exception thrown by the onSubscribe hook
        // propagates as it is.
        try {
            subscribeActual(s);
        } catch (NullPointerException ex) {
            throw ex;
        } catch (Throwable ex) {
            Exceptions.throwIfFatal(ex);
            NullPointerException npe = new NullPointerException("subscribeActual failed");
            npe.initCause(ex);
            throw npe;
        }
    }

    protected abstract void subscribeActual(MaybeObserver<? super T> observer);

    public final T blockingGet() {
        BlockingMultiObserver<T> observer = new BlockingMultiObserver<>();
        subscribe(observer);
        // Blocks until the source signals. A completion without a value yields null, and an error
        // is rethrown.
        return observer.blockingGet();
    }
}
