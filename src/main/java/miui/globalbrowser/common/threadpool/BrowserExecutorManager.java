/*
 * Owns the shared background executors and two lazily started looper threads, all held in static
 * fields for the life of the process. Callers pick a pool by kind of work: general, low-priority,
 * long-running, IO, database or strictly sequential, and each kind runs on its own threads. The
 * two bounded pools drop their oldest queued task when full instead of failing the caller; the
 * others have no queue or thread limit.
 */
package miui.globalbrowser.common.threadpool;

import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import miui.globalbrowser.common.util.LogUtil;

/**
 * 提供一套 通用 线程池
 */
public class BrowserExecutorManager {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT;
    /**
     * Example: with 4 cores, the bounded pools allow at most 9 threads and the core pool keeps 4.
     */
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    //低于默认优先级的线程池
    private static final ThreadPoolExecutor LOW_PRIORITY_THREAD_POOL_EXECUTOR =
            new ThreadPoolExecutor(1, MAXIMUM_POOL_SIZE, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(128),
                    new BrowserThreadFactory("LowPriority", 3),
                    new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * As in the low-priority pool, threads beyond the core count start only once the 128-slot
     * queue is full; with the queue full and every thread busy, the oldest queued task is dropped
     * and the new one is retried.
     */
    private static final ThreadPoolExecutor CORE_THREAD_POOL_EXECUTOR =
            new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(128),
                    new BrowserThreadFactory("CoreTask"),
                    new ThreadPoolExecutor.DiscardOldestPolicy() {
                        // Logs every queued task, then defers to DiscardOldestPolicy, which
                        // removes the head of the queue and re-submits r.
                        @Override
                        public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {

                            Object[] arr = e.getQueue().toArray();
                            StringBuilder sb = new StringBuilder();
                            for(Object item : arr) {
                                sb.append(item.toString()).append(";");
                            }
                            LogUtil.f("BrowserExecutorManager", "AsyncTask rejectedExecution, queue work " + sb.toString());
                            super.rejectedExecution(r, e);
                        }
                    });

    /**
     * A cached pool starts a new thread whenever none is idle, so long tasks never wait behind
     * each other; idle threads end after 60 seconds.
     */
    private static final ExecutorService LONG_TIME_THREAD_POOL_EXECUTOR =
            Executors.newCachedThreadPool(new BrowserThreadFactory("LongTimeTask"));

    /**
     * With an unbounded queue, ThreadPoolExecutor never grows past its core size of 1, so IO tasks
     * run one at a time in submission order.
     */
    private static final ThreadPoolExecutor IO_THREAD_POOL_EXECUTOR =
            new ThreadPoolExecutor(1, MAXIMUM_POOL_SIZE, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new BrowserThreadFactory("IOTask"));

    /**
     * Same shape as the IO pool: a single worker runs database tasks in order, and CPU_COUNT is
     * never reached.
     */
    private static final ThreadPoolExecutor DB_THREAD_POOL_EXECUTOR =
            new ThreadPoolExecutor(1, CPU_COUNT, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new BrowserThreadFactory("DBTask"));

    /**
     * Uses the default thread factory, so its thread is not named after a pool like the others.
     */
    private static final ExecutorService SINGLE_THREAD_EXECUTOR = Executors.newSingleThreadExecutor();


    static {
        // Lets the core threads also exit after 60 idle seconds, so this pool can shrink to zero
        // threads.
        CORE_THREAD_POOL_EXECUTOR.allowCoreThreadTimeOut(true);
    }

    private static HandlerThread sLongTimeHandlerThread;
    private static HandlerThread sShortTimeHandlerThread;


    /**
     * Names threads <pool>-pool-thread-<n>, with n counting from 1 per factory, e.g.
     * LowPriority-pool-thread-1, and sets a priority only when one other than Thread.NORM_PRIORITY
     * was given.
     */
    private static class BrowserThreadFactory implements ThreadFactory {
        private final AtomicInteger mCount = new AtomicInteger(1);
        private String mThreadPoolName;
        private int mPriority = Thread.NORM_PRIORITY;

        public BrowserThreadFactory(String threadPoolName) {
            mThreadPoolName = threadPoolName;
        }

        public BrowserThreadFactory(String threadPoolName, int priority) {
            mThreadPoolName = threadPoolName;
            mPriority = priority;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread t = new Thread(runnable,
                    new StringBuilder(mThreadPoolName).append("-pool-thread-").append(mCount.getAndIncrement()).toString());
            if (mPriority != Thread.NORM_PRIORITY) {
                t.setPriority(mPriority);
            }
            return t;
        }
    }

    /**
     * 普通任务 <p />
     */
    public static ThreadPoolExecutor coreTaskExecutor() {
        return CORE_THREAD_POOL_EXECUTOR;
    }

    public static ThreadPoolExecutor lowPriorityExecutor() {
        return LOW_PRIORITY_THREAD_POOL_EXECUTOR;
    }

    /**
     * Runs on the core pool; once it is saturated, the oldest waiting task is discarded rather
     * than this call failing.
     */
    public static void postForBackgroundTasks(Runnable task) {
        CORE_THREAD_POOL_EXECUTOR.execute(task);
    }

    /**
     * 耗时较久的任务。<p />
     */
    public static void postForLongTimeTasks(Runnable task) {
        LONG_TIME_THREAD_POOL_EXECUTOR.execute(task);
    }

    /**
     * 耗时较久的任务。<p />
     */
    public static <T> Future<T> postForLongTimeTasks(Callable<T> callable) {
        return LONG_TIME_THREAD_POOL_EXECUTOR.submit(callable);
    }

    /**
     * IO类任务
     */
    public static void postForIoTasks(Runnable task) {
        IO_THREAD_POOL_EXECUTOR.execute(task);
    }

    /**
     * 数据库操作。<p />
     */
    public static void postForDbTasks(Runnable task) {
        DB_THREAD_POOL_EXECUTOR.execute(task);
    }

    /**
     * 单线程池。<p />
     */
    public static void postForSingleThreadTask(Runnable task) {
        SINGLE_THREAD_EXECUTOR.execute(task);
    }

    /**
     * Starts the long-running HandlerThread on the first call and reuses it afterwards;
     * HandlerThread.getLooper waits until the thread has prepared its Looper.
     */
    public static Looper getLooperForRunLongTime() {
        if(sLongTimeHandlerThread == null) {
            sLongTimeHandlerThread = new HandlerThread("BrowserLongTimeThread");
            sLongTimeHandlerThread.start();
        }
        return sLongTimeHandlerThread.getLooper();
    }

    /**
     * Uses a separate HandlerThread, so work posted here does not wait behind work on the
     * long-time looper.
     */
    public static Looper getLooperForRunShortTime() {
        if(sShortTimeHandlerThread == null){
            sShortTimeHandlerThread = new HandlerThread("BrowserShortTimeThread");
            sShortTimeHandlerThread.start();
        }
        return sShortTimeHandlerThread.getLooper();
    }

}
