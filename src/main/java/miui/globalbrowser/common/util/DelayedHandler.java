/*
 * Gives callers a Handler on the main looper without fetching the looper themselves, so each
 * message sent through it reaches the callback on the UI thread.
 */
package miui.globalbrowser.common.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A main-thread handler whose messages go to the given callback; used to run delayed UI work.
 */
public class DelayedHandler extends Handler {
    public DelayedHandler(Handler.Callback callback) {
        // The main looper is passed in explicitly, so this can be built on any thread, including
        // one that has no looper of its own.
        super(Looper.getMainLooper(), callback);
    }
}
