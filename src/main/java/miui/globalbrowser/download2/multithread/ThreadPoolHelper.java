/*
 * Lazily created singleton that hands out one shared fixed pool of six threads. Each getThreadPool
 * call registers a cleanup callback with DownloadService. On cleanup the pool is shut down and
 * dropped, so the next getThreadPool builds a new one, and the callback removes itself.
 */
package miui.globalbrowser.download2.multithread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import miui.globalbrowser.download2.DownloadService;

public class ThreadPoolHelper {

    private static ThreadPoolHelper mInstance = null;
    private ExecutorService mPool;

    public static ThreadPoolHelper getInstance() {
        if (mInstance == null) {
            mInstance = new ThreadPoolHelper();
        }

        return mInstance;
    }

    public ExecutorService getThreadPool() {
        DownloadService.getInstance().addCallback(mCallBack);

        if (mPool == null) {
            // With six threads, a seventh submitted task waits in the queue until a thread frees
            // up.
            mPool = Executors.newFixedThreadPool(6);
        }

        return mPool;
    }

    private DownloadService.Cleanable mCallBack = new DownloadService.Cleanable() {

        @Override
        public void cleanup() {
            if (mPool != null) {
                // shutdown lets already submitted tasks finish but refuses new ones, so the
                // reference is cleared and later callers get a fresh pool.
                mPool.shutdown();
                mPool = null;
            }

            DownloadService.getInstance().removeCallback(mCallBack);
        }

    };
}
