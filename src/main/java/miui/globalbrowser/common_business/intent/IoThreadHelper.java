/*
 * Runs work on a single background HandlerThread named IOThread, created on first use. Each public
 * method takes the class lock before ensureHandler, so the thread and handler are created or
 * replaced under that lock. Tasks are wrapped in SafeRunnable, so a null task does nothing.
 */
package miui.globalbrowser.common_business.intent;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class IoThreadHelper {
    private static Handler handler;
    private static HandlerThread handlerThread;

    private IoThreadHelper() {
    }

    // not thread safe
    private static void ensureHandler() {
        // A thread that has died is replaced together with its handler, and tasks still queued on
        // the old looper are not moved to the new one.
        if (handlerThread == null || !handlerThread.isAlive()) {
            handlerThread = new HandlerThread("IOThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        if (handler == null) {
            handler = new Handler(handlerThread.getLooper());
        }
    }

    public static boolean isIoThread() {
        synchronized (IoThreadHelper.class) {
            ensureHandler();
            return handler.getLooper() == Looper.myLooper();
        }
    }

    public static void postToIoThread(Runnable runnable) {
        synchronized (IoThreadHelper.class) {
            ensureHandler();
            handler.post(new SafeRunnable(runnable));
        }
    }

    /**
     * Runs the task at once when called on the IO thread; otherwise it is queued behind tasks
     * already posted. isIoThread takes the same lock again, which Java allows for the thread that
     * holds it.
     */
    public static void runOrPost(Runnable runnable) {
        synchronized (IoThreadHelper.class) {
            ensureHandler();
            SafeRunnable safeRunnable = new SafeRunnable(runnable);
            if (isIoThread()) {
                safeRunnable.run();
            } else {
                handler.post(safeRunnable);
            }
        }
    }

    /**
     * Skips a null task, but exceptions thrown by the task still propagate.
     */
    static class SafeRunnable implements Runnable {
        private Runnable task;

        public SafeRunnable(Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            if (task != null) {
                task.run();
            }
        }
    }
}
