/*
 * Hands out one shared pool of six threads, created lazily. getInstance builds the singleton on
 * first use. getExecutor registers serviceListener with DownloadService on every call, then
 * creates the pool if none exists. When the service runs cleanup, the listener shuts the pool
 * down, drops it and unregisters itself, so the next getExecutor call builds a new pool.
 */
package miui.globalbrowser.download2.engine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import miui.globalbrowser.download2.DownloadService;

public class DownloadExecutor {

    private static DownloadExecutor instance;

    private ExecutorService executor;

    private DownloadService.Cleanable serviceListener = new DownloadService.Cleanable() {
        public void cleanup() {
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }

            DownloadService.getInstance().removeCallback(serviceListener);
        }
    };


    public static DownloadExecutor getInstance() {
        if (instance == null) {
            instance = new DownloadExecutor();
        }

        return instance;
    }


    public ExecutorService getExecutor() {
        DownloadService.getInstance().addCallback(serviceListener);

        if (executor == null) {
            executor = Executors.newFixedThreadPool(6);
        }

        return executor;
    }


}
