/*
 * Extends Emitter with setting a Disposable and asking whether it is disposed.
 */
package d.a;

import io.reactivex.Emitter;
import io.reactivex.disposables.Disposable;

public interface n<T> extends Emitter<T> {
    void setDisposable(Disposable disposable);

    boolean isDisposed();
}
