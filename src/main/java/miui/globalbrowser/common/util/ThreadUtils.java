/*
 * All main-thread posting goes through one lazily created Handler on the main looper, and
 * background work is handed to BrowserExecutorManager. The many methods are aliases of three:
 * runOnUiThread, postOnUiThread and postDelayed.
 */
package miui.globalbrowser.common.util;

import android.os.Handler;
import android.os.Looper;

import miui.globalbrowser.common.threadpool.BrowserExecutorManager;

/**
 * Helpers for the main (UI) thread, through one Handler on the main looper, and a way to run a
 * task on the background pool.
 */
public class ThreadUtils {
    /**
     * Guards the lazy creation of sMainHandler.
     */
    private static final Object sLock = new Object();
    /**
     * Null until the first getMainHandler call, then the same instance is kept for the life of the
     * process.
     */
    private static Handler sMainHandler;

    private ThreadUtils() {
    }

    /**
     * The one Handler on the main looper; every post here goes through it, so callbacks posted
     * with it can be removed with it.
     */
    public static Handler getMainHandler() {
        // Locking stops two threads from each creating a handler. removeCallbacks works only on
        // the handler a task was posted with.
        synchronized (sLock) {
            if (sMainHandler == null) {
                sMainHandler = new Handler(Looper.getMainLooper());
            }
            return sMainHandler;
        }
    }

    public static boolean isMainThread() {
        // On a thread without a looper, myLooper returns null, so the result is false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Throws IllegalStateException when called off the main thread.
     */
    public static void assertMainThread() {
        if (!isMainThread()) {
            // The message names the offending thread to help find the wrong caller.
            throw new IllegalStateException("Must be called on the main thread, not on "
                    + Thread.currentThread().getName());
        }
    }

    /**
     * Runs the task at once when called on the main thread, otherwise posts it there.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (isMainThread()) {
            // On the main thread the task finishes before this method returns; elsewhere the
            // method returns at once.
            runnable.run();
        } else {
            getMainHandler().post(runnable);
        }
    }

    /**
     * Always posts, so the task runs after the current main-thread message even when called there.
     */
    public static void postOnUiThread(Runnable runnable) {
        getMainHandler().post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        // The delay counts from now on the uptime clock; getMainHandler().removeCallbacks cancels
        // the task before it runs.
        getMainHandler().postDelayed(runnable, delayMillis);
    }

    /**
     * Runs the task on the shared background pool.
     */
    public static void execute(Runnable runnable) {
        // Only a handoff; the pool's threads and queueing live in BrowserExecutorManager.
        BrowserExecutorManager.postForBackgroundTasks(runnable);
    }

    /**
     * Same as getMainHandler.
     */
    public static Handler getHandler() {
        return getMainHandler();
    }

    /**
     * Same as getMainHandler.
     */
    public static Handler getUiThreadHandler() {
        return getMainHandler();
    }

    /**
     * Same as postOnUiThread.
     */
    public static void post(Runnable runnable) {
        postOnUiThread(runnable);
    }

    /**
     * Same as postOnUiThread.
     */
    public static void postToMainThread(Runnable runnable) {
        postOnUiThread(runnable);
    }

    /**
     * Same as postDelayed.
     */
    public static void postOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    /**
     * Same as runOnUiThread.
     */
    public static void runOnMainThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
