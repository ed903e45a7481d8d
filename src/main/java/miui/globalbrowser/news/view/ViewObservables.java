/*
 * Turns a TextView's text changes into an RxJava Observable. Each subscription adds its own
 * TextWatcher, emits the current text and then every change, and removes the watcher when
 * disposed.
 */
package miui.globalbrowser.news.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.android.MainThreadDisposable;

/**
 * Observables of view events.
 */
public class ViewObservables {
    private ViewObservables() {
    }

    /**
     * The view's text now and after each change; the watcher is removed when the subscription
     * ends.
     */
    public static Observable<CharSequence> textChanges(final TextView view) {
        // Runs once per subscriber, so two subscribers get two watchers.
        return Observable.create(emitter -> {
            final TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Emissions stop once the subscriber is disposed, even if a change arrives
                    // before the watcher is removed.
                    if (!emitter.isDisposed()) {
                        emitter.onNext(s);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            view.addTextChangedListener(watcher);
            // MainThreadDisposable runs onDispose on the main thread, so the watcher is removed
            // there even when disposal happens on another thread.
            emitter.setDisposable(new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    view.removeTextChangedListener(watcher);
                }
            });
            // The watcher is attached before this first emission, so the current text comes first
            // and then each change.
            emitter.onNext(view.getText());
        });
    }
}
