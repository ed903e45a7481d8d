/*
 * Runs one HTTP download task by splitting the file into byte ranges fetched by several
 * DownloadThread workers from a shared thread pool. startDownload creates a serial HandlerThread,
 * and doPrepare runs sniff on it to follow redirects, read headers, learn the size and range
 * support, pick a file name and create the local file; memory and disk checks follow, then
 * onPrepared is posted to the worker handler. onPrepared calls doDownload, which gives each
 * unfinished range to a thread and starts a one-second timer that reports percent and speed to the
 * engine. Every thread callback and onError is posted to the worker handler, where
 * mEngineDownloadStatus (the 2002–2007 codes named in downloadStatusToString) decides between
 * paused, completed and error. Failures are retried while mCurrentResumeCounts stays within a
 * limit. mUserDownloadStatus separately records whether the user asked to pause.
 */
package miui.globalbrowser.download2.multithread;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.webkit.CookieManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import miui.globalbrowser.common.util.GlobalContext;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.download2.NetworkStatus;
import miui.globalbrowser.download2.DownloadStorageHelper;
import miui.globalbrowser.download2.engine.MultiThreadsEngine;

/**
 * Implements IDownloadWorker for one DownloadTaskInfo, and reports every state change to the
 * MultiThreadsEngine passed in.
 */
public class MultiThreadWorker implements IDownloadWorker {
    private static final String TAG = "MintBrowserDownload";

    /**
     * Set to 1001 by the constructor, startDownload and reset, and to 1002 by pauseDownload; only
     * mStartDownloadRunnable reads it, and it gives up when the value is 1002.
     */
    private int mUserDownloadStatus;    // 用户下载状态
    /**
     * Holds one of the codes 2002–2007 that downloadStatusToString names; it starts at 2005
     * (paused), and the is* predicates all read it.
     */
    private int mEngineDownloadStatus; // 引擎内部状态

    /**
     * Fixed at 3 by the constructor; sniff may still replace mThreads with a one-slot array, so
     * loops use mThreads.length rather than this count.
     */
    private int mDownloadThreadCount;
    private URL mUrl;
    /**
     * Bytes per thread range, computed in sniff as the file size divided by the thread count,
     * rounded up.
     */
    private long mBlock;
    private File mSaveFile;

    /**
     * Set true by onPrepared and false by reset; startDownload skips sniffing while it is true.
     */
    private boolean isPrepared ;
    private int mResponseCode;
    private long mLastFileSize;
    /**
     * Download total seen at the previous timer tick; updateSpeed subtracts it from the current
     * total.
     */
    private long mLastTotalSize;
    private int mLastPercent;
    /**
     * An empty string means no redirect was followed, and sniff then downloads from the task URL
     * itself.
     */
    private String mRedirectUrl;
    private String mContentType;
    private String mContentDisposition;

    private DownloadTaskInfo mTaskInfo;
    private Handler mWorkerHandler;
    private Context mContext;
    /**
     * Slot i holds thread id i + 1, the key used in cacheThreadDownloadSize; doDownload fills null
     * slots lazily and reset empties them.
     */
    private DownloadThread[] mThreads;
    private Timer mObserverDownloadTimer;
    /**
     * Runnables that onPaused runs once and then clears; onError and reset discard them without
     * running them.
     */
    private ArrayList<Runnable> mOnPausedCallback;
    private Runnable mStartDownloadRunnable ;
    private HandlerThread mSubThread; // 下载线程, 保证串行
    /**
     * Created together with mSubThread in startDownload, and doPrepare posts to it, so
     * startDownload must run before doPrepare.
     */
    private Handler mSubThreadHandler;

    private MultiThreadsEngine mDownloadEngine;

    /**
     * new Handler() binds to the calling thread's Looper, so the worker must be built on a thread
     * that has one; every callback and onError later runs on that thread.
     */
    public MultiThreadWorker(Context context, MultiThreadsEngine engine, DownloadTaskInfo taskInfo) {
        mUserDownloadStatus = 1001;
        mEngineDownloadStatus = 2005;
        isPrepared = false;
        mResponseCode = 0;
        mRedirectUrl = "";
        mDownloadThreadCount = 3;
        mLastFileSize = 0;
        mLastTotalSize = 0;
        mLastPercent = 0;
        mContentType = "";
        mContentDisposition = "";
        mOnPausedCallback = new ArrayList<Runnable>();
        // Queued by startDownload while a pause is still completing and run from onPaused; if the
        // user paused again in the meantime, the deferred start does nothing.
        mStartDownloadRunnable = new Runnable() {
            @Override
            public void run() {
                if (mUserDownloadStatus == 1002){
                    LogUtil.i(TAG, String.format("MultiThreadWorker.startDownload() : return. Task %d has be paused by user.", mTaskInfo.id));
                    return;
                }
                startDownload();
            }
        };

        mContext = context;
        mTaskInfo = taskInfo;
        mDownloadEngine = engine;
        mDownloadThreadCount = 3;
        // Sized from the thread count here, but sniff can swap it for a single-thread array when
        // ranges are not used.
        mThreads = new DownloadThread[mDownloadThreadCount];
        mWorkerHandler = new Handler();
    }

    /**
     * Each callback only posts work to mWorkerHandler, so the checks across all threads and every
     * status change happen on one thread. mDelayHandleThreadErrorRunnale keeps the first thread
     * error so that, once the other threads have stopped, the task ends in that error rather than
     * in a plain pause.
     */
    private DownloadThread.Callback mThreadCallBack = new DownloadThread.Callback() {
        private Runnable mDelayHandleThreadErrorRunnale = null;

        @Override
        synchronized public void onStop(int threadId) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Null slots are ignored, so an array with no threads counts as all paused;
                    // any running thread clears the flag.
                    boolean isAllPaused = true;
                    if (mThreads != null) {
                        for (int i = 0; i < mThreads.length; i++) {
                            if (mThreads[i] != null) {
                                if (mThreads[i].isRunning()) {
                                    isAllPaused &= false;
                                }else {
                                    isAllPaused &= true;
                                }
                            }
                        }
                    }

                    // A stored error takes priority over a plain pause, so threads stopped because
                    // of a failure end the task as failed.
                    if (isAllPaused){
                        if (mDelayHandleThreadErrorRunnale != null){ // 发生了错误导致任务失败
                            mDelayHandleThreadErrorRunnale.run();
                        }else {
                            onPaused();
                        }
                    }
                }
            });
        }

        @Override
        synchronized public void onRunning(int threadId) {

        }

        @Override
        synchronized public void onFinish(int threadId) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Null slots are skipped, so only the threads that exist must report isFinish
                    // before the file is checked.
                    boolean isAllFinish = true;
                    if (mThreads != null){
                        for(int i = 0; i < mThreads.length ; i++){
                            if (mThreads[i] != null){
                                isAllFinish &= mThreads[i].isFinish();
                            }
                        }
                    }

                    if (isAllFinish){
                        // Even when every thread has finished, a file whose size does not match is
                        // reported as error type 1 instead of as completed.
                        if (!verifyDownloadFile(mTaskInfo)) {
                            MultiThreadWorker.this.onError(1, String.format("task %d verify failed !", mTaskInfo.id));
                            return;
                        }
                        onCompleted();
                    }else {
                        // Some threads have stopped rather than finished; if an error is stored,
                        // it is replayed through the callback's onError, which checks for a retry
                        // again before the error is reported.
                        if (mDelayHandleThreadErrorRunnale != null){ // 发生了错误导致任务失败
                            mDelayHandleThreadErrorRunnale.run();
                        }
                    }
                }
            });
        }

        @Override
        synchronized public void onError(final int threadId, final int errorType, final String msg) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Within the retry budget, only the failed thread is restarted; no error is
                    // stored and the other threads keep running.
                    if (shouldResumeWhenError(mTaskInfo.mUrl)) {
                        doResumeThreadWhenError(threadId);
                        return;
                    }

                    // 其中一个线程错误，是否需要等待所有其他线程一起回调失败？避免提早释放workert，导致后续的回调错误
                    // 失败时先延时处理错误回调
                    if (mDelayHandleThreadErrorRunnale == null) {
                        // Only the first error is kept; a later thread error while one is stored
                        // does not replace its type or message.
                        mDelayHandleThreadErrorRunnale = new Runnable() {
                            @Override
                            public void run() {
                                onError(threadId, errorType, msg);
                            }
                        };
                    }

                    boolean isRunning = false;
                    if (mThreads != null) {
                        for (int i = 0; i < mThreads.length; i++) {
                            if (mThreads[i] != null && mThreads[i].isRunning()) {
                                LogUtil.e(TAG, String.format("MultiThreadWorker.mThreadCallBack.onError() : task %d thread %d status is %s", mTaskInfo.id, mThreads[i].mThreadId, mThreads[i].statusToString(mThreads[i].getThreadStatus())));
                                isRunning = true;
                                break;
                            }
                        }
                    }
                    // With no thread still running, the stored error is cleared and reported for
                    // the whole task; otherwise every running thread is asked to stop, and their
                    // onStop or onFinish callbacks replay the error once all have stopped.
                    if (isRunning == false) {
                        mDelayHandleThreadErrorRunnale = null;
                        MultiThreadWorker.this.onError(errorType, msg);
                    } else {
                        if (mThreads != null) {
                            for (int i = 0; i < mThreads.length; i++) {
                                if (mThreads[i] != null && mThreads[i].isRunning()) {
                                    mThreads[i].stopDownload();
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Rebuilds the downloaded byte count by summing each thread's getDownLength instead of adding
     * size, so repeated or out-of-order reports cannot count bytes twice; size is only logged.
     */
    protected synchronized void syncDownloadFileSize(int threadId, long size) {
        int len = 0 ;
        for(int i = 0 ; i < mThreads.length ; i++){
            DownloadThread thread = mThreads[i];
            if (thread != null){
                len += thread.getDownLength();
            }else {
                LogUtil.i(TAG, "MultiThreadWorker.syncDownloadFileSize(): threadId " + i  + " is recycled.");
            }
        }

        mTaskInfo.mDownloadFileSize = len;

        LogUtil.i(TAG,"syncDownloadFileSize: task " + mTaskInfo.id + " threadID=" + threadId + ", size=" + size + ", download size="+
                mTaskInfo.mDownloadFileSize + " totleSize=" + mTaskInfo.mFileSize);
    }

    /**
     * Adds each reported chunk to a running total; updateSpeed turns the change per second into a
     * speed, and checkTaskInfo resets this total on error.
     */
    protected synchronized void syncDownloadTotalSize(long size) {
        mTaskInfo.mDownloadTotalSize += size;
    }

    /**
     * Stores one thread's progress under its thread id, then saves the whole task record unless
     * the task has been deleted.
     */
    protected synchronized void update(int threadId, long downLength) {
        mTaskInfo.cacheThreadDownloadSize.put(threadId, downLength);
        if (!mTaskInfo.isDeleted()){
            DownloadStorageHelper.getInstance(mContext).updateDownloadRecord(mTaskInfo);
        }
    }

    /**
     * With forceClear, the loop removes every queued copy of the runnable before adding it, so
     * repeated calls leave exactly one copy in the queue.
     */
    private void waitUntilPaused(Runnable runnable, boolean forceClear) {
        if (forceClear){
            while (mOnPausedCallback.remove(runnable));
        }
        mOnPausedCallback.add(runnable);
    }

    @Override
    public void startDownload() {
        // The sub thread is created again here after onCompleted has quit it and set it to null.
        if (mSubThread == null){
            mSubThread = new HandlerThread(MultiThreadWorker.class.getCanonicalName());
            mSubThread.start();
            mSubThreadHandler = new Handler(mSubThread.getLooper());
        }

        // A task that supports ranges and whose local file already passes verifyDownloadFile is
        // marked complete without any network request.
        if(isCompleted() || checkDownloadFile()){
            onCompleted();
            LogUtil.e(TAG, String.format("MultiThreadWorker.startDownload(): return. task %d has compelted need update task status",mTaskInfo.id));
            return;
        }

        // A missing network is reported as error type 3 directly, with no retry.
        if (! NetworkStatus.isNetworkConnected(mContext)) {
            LogUtil.e(TAG, String.format("MultiThreadWorker.startDownload(): return. task %d network no connection!",mTaskInfo.id));
            onError(3, "network no connection!");
            return;
        }

        LogUtil.i(TAG, String.format("MultiThreadWorker.startDownload() :  Task %d",mTaskInfo.id));
        // Clears an earlier user pause; a pauseDownload call after this point sets it back, and a
        // deferred start then gives up.
        mUserDownloadStatus = 1001;

        if (isPreparing()){
            LogUtil.i(TAG, String.format("MultiThreadWorker.startDownload() : return. Task %d is preparing.", mTaskInfo.id));
            return;
        }

        if (isDownloading()){
            LogUtil.i(TAG, String.format("MultiThreadWorker.startDownload() : return. Task %d is downloading.", mTaskInfo.id));
            return;
        }

        // 等待上次任务完成
        if (isPausing()){
            LogUtil.i(TAG,String.format("MultiThreadWorker.startDownload(): task %d wait download until previous download finish.", mTaskInfo.id));
            waitUntilPaused(mStartDownloadRunnable, true);
            return;
        }

        mDownloadEngine.notifyDownloadStart(mTaskInfo);
        // A task that was already sniffed goes straight to its range threads.
        if (! isPrepared()) {
            doPrepare();
        }
        else {
            doDownload();
        }
    }

    /**
     * Sniffing runs on the serial sub thread, and onPrepared is posted back to the worker handler.
     * Error types: 5 bad URL, 9 busy device, 10 timeout, 2 other I/O, 6 redirect limit, 11 4xx/5xx
     * answer (not retried), 1 other runtime, 7 memory, 8 disk.
     */
    public void doPrepare(){
        LogUtil.i(TAG, String.format("MultiThreadWorker.doPrepare():  taskId=%d", mTaskInfo.id));
        // Set before posting, so a doPause during the sniff sees preparing and only marks the task
        // as pausing; onPrepared then completes the pause.
        mEngineDownloadStatus = 2002;
        mSubThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // 获取下载的文件的基本信息
                    sniff(mContext,MultiThreadWorker.this ,mTaskInfo, mDownloadThreadCount);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    doSniffError(5, e.getMessage(),mTaskInfo.mUrl);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    // The exception message selects the error type: an ending of EBUSY gives 9,
                    // text containing TIMEDOUT gives 10, anything else 2; all three go through
                    // doSniffError, which may retry.
                    if (e.getMessage() != null && e.getMessage().endsWith("EBUSY (Device or resource busy)")){
                        doSniffError(9, e.getMessage(),mTaskInfo.mUrl);
                    }else if (e.getMessage() != null && e.getMessage().contains("TIMEDOUT")){
                        doSniffError(10, e.getMessage(),mTaskInfo.mUrl);
                    }else{
                        doSniffError(2, e.getMessage(),mTaskInfo.mUrl);
                    }
                    return;
                }catch (RuntimeException e){
                    e.printStackTrace();
                    // These two messages are the exact strings that sniff throws for too many
                    // redirects and for a 4xx or 5xx response.
                    if (e.getMessage() != null && e.getMessage().equals("302 too much")){
                        // 302最大限制
                        doSniffError(6, e.getMessage(),mTaskInfo.mUrl);
                    }else if ("the server failure".equals(e.getMessage())){
                        onError(11, e.getMessage());
                    }else{
                        doSniffError(1, e.getMessage(),mTaskInfo.mUrl);
                    }
                    return;
                }

                // 检查内存情况
                if (! checkMemory()){
                    onError(7, "no memory.");
                    return;
                }

                // 检查磁盘空间
                if (! checkDisk(mTaskInfo)){
                    onError(8, "SD card no space.");
                    return;
                }

                // Posted back so that onPrepared runs on the worker handler's thread, the same
                // thread as the thread callbacks and the status changes.
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPrepared();
                    }
                });
            }
        });
    }

    public void onPrepared(){
        LogUtil.i(TAG, String.format("MultiThreadWorker.onPrepared():  taskId=%d",mTaskInfo.id));
        // Without range support a download restarts from byte zero, so all saved progress is
        // dropped.
        if (! mTaskInfo.isSupportConDownload){
            mTaskInfo.mDownloadFileSize = 0;
            mTaskInfo.mDownloadTotalSize = 0;
            mTaskInfo.cacheThreadDownloadSize.clear();
        }
        // The cache is rebuilt when its entry count differs from the thread count, with ids 1..n
        // set to zero; a first run with three threads yields {1:0, 2:0, 3:0}, and
        // createDownloadThread relies on every id being present.
        if (mTaskInfo.cacheThreadDownloadSize.size() != mThreads.length){
            mTaskInfo.cacheThreadDownloadSize.clear();
            for(int i = 0; i < mThreads.length; i++) {
                mTaskInfo.cacheThreadDownloadSize.put(i + 1, 0l);
            }

            mTaskInfo.mDownloadFileSize = 0;
        }

        // Set before the pause checks, so a task paused during sniffing will skip the sniff on its
        // next start.
        isPrepared = true;

        // doPause marked the task as pausing while sniff was running; no thread has started, so
        // the pause completes here.
        if (isPausing()){
            onPaused();
            return;
        }

        if (isPaused() || isError()){
            return;
        }

        // A successful sniff resets the retry counter, so failures during the download get a fresh
        // budget.
        mTaskInfo.mCurrentResumeCounts = 0;
        doDownload();
    }

    public void doDownload() {
        LogUtil.i(TAG,String.format("MultiThreadWorker.doDownload():  taskId=%d", mTaskInfo.id));
        mEngineDownloadStatus = 2003;
        try {
            DownloadThread threadDownloader ;
            for (int i = 0; i < mThreads.length; i++) {
                int threadId = i + 1;
                // A thread that already finished keeps its range; after a pause, only unfinished
                // ranges are downloaded again.
                if (mThreads[i] != null && mThreads[i].isFinish()){
                    LogUtil.i(TAG,String.format("MultiThreadWorker.doDownload : task %d , thread %d is finish.", mTaskInfo.id, threadId));
                } else {
                    if (mThreads[i] != null){
                        mThreads[i].reset();
                        LogUtil.i(TAG, "MultiThreadWorker.doDownload.resetDownloadThread : task " + mTaskInfo.id+ ", thread " + threadId);
                    }
                    // A reset thread keeps its slot, and only an empty slot gets a new thread
                    // whose range comes from the cached progress.
                    if (mThreads[i] == null){
                        mThreads[i] = createDownloadThread(threadId);
                    }
                    if (mThreads[i] == null) {
                        continue;
                    }
                    threadDownloader = mThreads[i];
                    // Submitting to the shared pool may throw RejectedExecutionException, which is
                    // reported as error type 1.
                    ThreadPoolHelper.getInstance().getThreadPool().execute(threadDownloader);
                }
            }

            startObserverDownloadTimer();
            // Told here, on the worker's handler thread, before any thread's end is handled there,
            // so a late start notice cannot turn a completed task back to downloading.
            mDownloadEngine.notifyDownloadStart(mTaskInfo);

            // The record is saved on the serial sub thread, in order with any other work queued
            // there, instead of on the worker handler's thread.
            mSubThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mTaskInfo.isDeleted()){
                        DownloadStorageHelper.getInstance(mContext).updateDownloadRecord(mTaskInfo);
                    }
                }
            });

        } catch (MalformedURLException e) {
            e.printStackTrace();
            onError(5, e.getMessage());
        } catch (RejectedExecutionException e){
            e.printStackTrace();
            onError(1, e.getMessage());
        }catch (Exception e) {
            e.printStackTrace();
            onError(1, e.getMessage());
        }
    }

    /**
     * Only one timer exists at a time; it fires at once and then every 1000 ms on the Timer's own
     * background thread, not on the worker handler.
     */
    private void startObserverDownloadTimer() {
        LogUtil.i(TAG, "MultiThreadWorker.startObserverDownloadTimer() : task " + mTaskInfo.id);
        if (mObserverDownloadTimer == null) {
            mObserverDownloadTimer = new Timer();
            mObserverDownloadTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updatePercent(mTaskInfo);
                    updateSpeed(mTaskInfo);
                }
            }, 0, 1000);
        }
    }

    /**
     * Setting the field to null lets the next start create a new Timer, because a cancelled
     * java.util.Timer cannot accept new tasks.
     */
    private void stopObserverDownloadTimer() {
        if (mObserverDownloadTimer != null) {
            mObserverDownloadTimer.cancel();
            mObserverDownloadTimer = null;
            LogUtil.i(TAG, "MultiThreadWorker.stopObserverDownloadTimer() : task " + mTaskInfo.id);
        }
    }

    @Override
    public void pauseDownload() {
        LogUtil.i(TAG, "MultiThreadWorker.pauseDownload(): task " + mTaskInfo.id);
        mUserDownloadStatus = 1002;
        doPause();
    }

    /**
     * 停止已在运行的线程，开始在等待的线程除外
     */
    public void doPause() {
        // While downloading, each thread is asked to stop, and onPaused comes later from the
        // onStop callbacks once none is running. While preparing, only the status changes. From
        // error, the task moves straight to paused.
        if (isDownloading()){
            LogUtil.i(TAG, "MultiThreadWorker.doPause(): task "+ mTaskInfo.id + " task status is " + downloadStatusToString());
            mEngineDownloadStatus = 2004;
            for (int i = 0; i < mThreads.length; i++) {
                if (mThreads[i] != null){
                    mThreads[i].stopDownload();
                }
            }
        }else if (isPreparing()) {
            LogUtil.i(TAG,"MultiThreadWorker.doPause(): task " + mTaskInfo.id + " task status is " + downloadStatusToString());
            mEngineDownloadStatus = 2004;
        }else if (isError()){
            onPaused();
        } else{
            LogUtil.i(TAG, "MultiThreadWorker.doPause(): return. task " + mTaskInfo.id + " is not downloading. task status is " + downloadStatusToString());
        }
    }

    public void onPaused() {
        // Returns early when already paused, so the onStop posts that arrive after the first one
        // do not notify the engine a second time.
        if (isPaused()){
            return;
        }
        LogUtil.i(TAG,String.format("MultiThreadWorker.onPaused(): task %d",mTaskInfo.id));
        mEngineDownloadStatus = 2005;
        stopObserverDownloadTimer();
        mDownloadEngine.notifyDownloadPaused(mTaskInfo);
        mTaskInfo.mCurrentResumeCounts = 0;

        // Queued work such as a deferred start runs only after the engine has been told of the
        // pause, and each entry runs once.
        if (mOnPausedCallback.size() > 0){
            for(int i = 0; i < mOnPausedCallback.size(); i++){
                mOnPausedCallback.get(i).run();
            }
            mOnPausedCallback.clear();
        }
    }

    public void onCompleted() {
        LogUtil.i(TAG,String.format("MultiThreadWorker.onCompleted(): task %d",mTaskInfo.id));
        mEngineDownloadStatus = 2006;
        stopObserverDownloadTimer();

        // 通知任务下载完成
        mTaskInfo.isSuccess = true;
        mDownloadEngine.notifyDownloadCompleted(mTaskInfo);
        // Quitting the sub thread ends its Looper; a later startDownload builds a new one because
        // the field is set to null.
        if (mSubThread != null){
            mSubThread.quit();
            mSubThread = null;
        }
    }

    /**
     * Can be called from the sub thread during sniffing; the state change is posted to the worker
     * handler. Clearing mOnPausedCallback stops a deferred start from restarting a failed task.
     */
    public void onError(final int errorType, final String error) {
        LogUtil.i(TAG,String.format("MultiThreadWorker.onError(): task %d errorType=%d error=%s", mTaskInfo.id, errorType, error));
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnPausedCallback.clear();
                mEngineDownloadStatus = 2007;
                stopObserverDownloadTimer();
                checkTaskInfo();
                mTaskInfo.isSuccess = false;
                mTaskInfo.mErrorType = errorType;
                mTaskInfo.mCurrentResumeCounts = 0;
                mDownloadEngine.notifyDownloadError(mTaskInfo);
            }
        });
    }

    public void doSniffError(int errorCode, String msg, String url) {
        // Sniffing runs with status 2002 and the limit is not multiplied, so with the base limit
        // of 3 the counts 0 to 3 pass: up to four new sniffs follow the first failure before the
        // error is reported.
        if (shouldResumeWhenError(url)){
            mTaskInfo.mCurrentResumeCounts++;
            doPrepare();
        }else {
            onError(errorCode,msg);
        }
    }

    public boolean checkDownloadFile(){
        return mTaskInfo.isSupportConDownload &&  verifyDownloadFile(mTaskInfo);
    }

    /**
     * Resets the running total to the byte count summed from thread progress, so after an error
     * the two counters agree.
     */
    private void checkTaskInfo() {
        if (mTaskInfo == null) {
            return;
        }

        mTaskInfo.mDownloadTotalSize = mTaskInfo.mDownloadFileSize;
    }

    /**
     * Sends a single GET to resolve redirects and read the size, headers and range support, then
     * creates the local file and computes mBlock.
     */
    private void sniff(Context context,MultiThreadWorker woker,DownloadTaskInfo taskInfo, int downloadThreadCount) throws MalformedURLException, IOException,RuntimeException {
        mEngineDownloadStatus = 2002;
        this.mContext = context;
        this.mTaskInfo = taskInfo;

        HttpURLConnection conn = (HttpURLConnection) new URL(mTaskInfo.mUrl).openConnection();
        conn.setConnectTimeout(15 * 1000);
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestMethod("GET");

        // 续传则请求范围
        if (mTaskInfo.mDownloadFileSize > 0){
            LogUtil.i(TAG, String.format("MultiThreadsWorker.Sniff(): taskId=%d, HttpURLConnection.Range[%d, %d]",taskInfo.id, mTaskInfo.mDownloadFileSize,mTaskInfo.mFileSize));
            conn.setRequestProperty("Range", "bytes=" + mTaskInfo.mDownloadFileSize + "-" + mTaskInfo.mFileSize);
        }
        conn.setRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
        conn.setRequestProperty("Accept-Language", "zh-CN");
        // With no referer saved for the task, its own URL is sent as the Referer.
        if (TextUtils.isEmpty(mTaskInfo.mReferer)){
            conn.setRequestProperty("Referer", mTaskInfo.mUrl);
        }else{
            conn.setRequestProperty("Referer", mTaskInfo.mReferer);
        }
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestProperty("User-Agent", mTaskInfo.mUserAgent);
        // Cookies come from the WebView CookieManager for the same URL, so the request carries the
        // browser's session.
        if(CookieManager.getInstance().getCookie(mTaskInfo.mUrl) != null){
            conn.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(mTaskInfo.mUrl));
        }

        try
        {
            conn.connect();
            mResponseCode = conn.getResponseCode();
        }catch (IOException e) {
            if (conn != null) {
                conn.disconnect();
            }
            throw e;
        }

        // 处理302响应,最多处理5次302,超过则认为失败
        if (mResponseCode == 302 || mResponseCode == 301) {
            // 获取重定向的地址
            mRedirectUrl = getLocation(conn);
            int count = 0;
            while (count < 5) {
                ++count;
                HttpURLConnection connRedirect = (HttpURLConnection) new URL(mRedirectUrl).openConnection();
                connRedirect.setRequestProperty("Connection", "Keep-Alive");
                connRedirect.setConnectTimeout(15 * 1000);
                connRedirect.setRequestMethod("GET");
                connRedirect.setRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
                connRedirect.setRequestProperty("Accept-Language", "zh-CN");
                // Redirected requests always send the original task URL as the Referer, even when
                // the task has its own referer saved.
                connRedirect.setRequestProperty("Referer", mTaskInfo.mUrl);
                connRedirect.setRequestProperty("Charset", "UTF-8");
                if(mTaskInfo.mUserAgent != null){
                    connRedirect.setRequestProperty("User-Agent", mTaskInfo.mUserAgent);
                }
                if(CookieManager.getInstance().getCookie(mRedirectUrl) != null){
                    connRedirect.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(mRedirectUrl));
                }
                try{
                    connRedirect.connect();
                    mResponseCode = connRedirect.getResponseCode();
                }catch (IOException e) {
                    if (connRedirect != null) {
                        connRedirect.disconnect();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                    throw e;
                }

                // 如果是302
                if (mResponseCode == 302 || mResponseCode == 301) {
                    mRedirectUrl = getLocation(connRedirect);
                    if (connRedirect != null) {
                        // A connection that redirects again is closed at once; only the first
                        // answer that is not a redirect replaces conn.
                        connRedirect.disconnect();
                    }
                    continue;
                } else {
                    if (conn != null) {
                        conn.disconnect();
                    }

                    conn = connRedirect;
                    break;
                }
            }

            // 大于5次报错
            if (count >= 5) {
                LogUtil.e(TAG, "MultiThreadWorker.Sniff(): 302 conunt too much. Taskid=" + mTaskInfo.id);
                throw new RuntimeException("302 too much");
            }
        }

        // 请求成功
        if (mResponseCode == 200 || mResponseCode == 206) {
            if (!TextUtils.isEmpty(mRedirectUrl)) // 如果重定向的url不为空,说明被重定向过
            {
                mUrl = new URL(mRedirectUrl);
            } else {
                mUrl = new URL(mTaskInfo.mUrl);
            }

            // 读取响应头: 类型和 Content-Disposition
            readResponseHeaders(conn);

            // 获取文件信息
            if (mTaskInfo.mDownloadFileSize <= 0){
                mTaskInfo.mFileSize = conn.getContentLength();
            }

            // 百度网盘任务不做多线程探测
            if (!mTaskInfo.mUrl.contains("baidupcs.com")){
                checkSupportMultiThreads(mUrl.toString(),mTaskInfo.mFileSize);
            }

            // 不支持续传或百度网盘任务以单线程方式进行
            if (mTaskInfo.isSupportConDownload && !mTaskInfo.mUrl.contains("baidupcs.com")){
                // 存在线程列表
            }else{
                mThreads = new DownloadThread[1];
            }

            // 返回文件名
            mTaskInfo.mFileName = getFileName(conn);

            // 创建本地文件
            mSaveFile = new File(mTaskInfo.mDir, mTaskInfo.mFileName);
            mTaskInfo.mLocalFilePath = mSaveFile.toString();

            // Opening in "rw" mode creates the file if it does not exist, so the threads have a
            // file to write into.
            RandomAccessFile raf = new RandomAccessFile(mSaveFile, "rw");
            long fileSize = mTaskInfo.mFileSize;
            raf.close();

            if (conn != null) {
                conn.disconnect();
            }

            // 计算每条线程下载的数据长度
            mBlock = (mTaskInfo.mFileSize % mThreads.length) == 0 ? mTaskInfo.mFileSize / mThreads.length : mTaskInfo.mFileSize / mThreads.length + 1;
            if (mBlock < 0) mBlock = 0;
            LogUtil.i(TAG,"MultiThreadWorker.Sniff() :  Taskid=" + mTaskInfo.id + ", Thread original range="+ mBlock + ",MultiThreadWorker.Sniff(): saveFile=" + mSaveFile.getPath()+ ", fileSize=" + mTaskInfo.mFileSize + " url=" + taskInfo.mUrl);
        } else {
            // 4xx/5xx 错误码,服务端出错
            if (Pattern.compile("[4-5]{1}[0-9]{2}").matcher(String.valueOf(mResponseCode)).matches()) {
                throw new RuntimeException("the server failure");
            }else{
                LogUtil.i(TAG, "server no response :  Taskid=" + mTaskInfo.id + ", ua =" + mTaskInfo.mUserAgent + ", responseCode=" + mResponseCode);
                throw new RuntimeException("server no response : response code =" + mResponseCode);
            }
        }
    }

    /**
     * Name order: existing task name, then the last URL path segment before '?', then the
     * Content-Disposition filename (lowercased), then a random UUID with ".tmp". The URL,
     * Content-Disposition and UUID names go through the duplicate-rename step.
     */
    private String getFileName(HttpURLConnection conn) {
        String filename;
        if (!TextUtils.isEmpty(mTaskInfo.mFileName)){
            filename = mTaskInfo.mFileName;
            return filename;
        }

        int end = (mTaskInfo.mUrl.indexOf('?') != -1) ? mTaskInfo.mUrl.indexOf('?') : mTaskInfo.mUrl.length();
        int pos = mTaskInfo.mUrl.lastIndexOf('/', end - 1) + 1;
        filename = stripDirectories(mTaskInfo.mUrl.substring(pos, end));
        if (filename == null || "".equals(filename.trim())) // 如果获取不到文件名称
        {
            // Header indexes are walked until getHeaderField returns null, which marks the end of
            // the headers.
            for (int i = 0; ; i++) {
                String mine = conn.getHeaderField(i);
                if (mine == null) break;
                String key = conn.getHeaderFieldKey(i);
                if (key != null && "content-disposition".equals(key.toLowerCase())) {
                    // Matches the lowercased header and keeps everything after filename=;
                    // attachment; filename="A.zip" yields "a.zip" with its quotes.
                    Matcher m = Pattern.compile(".*filename=(.*)").matcher(mine.toLowerCase());
                    if (m.find()) {
                        String name = stripDirectories(m.group(1));
                        if (!TextUtils.isEmpty(name.trim())) return mDownloadEngine.renameIfFileNameRepeat(mTaskInfo.mDir, name);
                    }
                }
            }
            filename = UUID.randomUUID() + ".tmp";
        }
        // 处理重名情况
        filename = mDownloadEngine.renameIfFileNameRepeat(mTaskInfo.mDir, filename);
        return filename;
    }

    private static String stripDirectories(String name) {
        // Drops everything up to the last '/' or '\', so "x/../b.apk" becomes "b.apk"; a bare "."
        // or ".." becomes empty, making the caller try the next name source.
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(slash + 1);
        if (".".equals(base.trim()) || "..".equals(base.trim())) {
            return "";
        }
        return base;
    }

    private String getLocation(HttpURLConnection conn) {
        String location = "";
        Map<String, String> map = getHttpResponseHeader(conn);
        StringBuffer sBuffer = new StringBuffer();
        // The key must be exactly "Location" in that case; with no match the result is an empty
        // string.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if ("Location".equals(entry.getKey())) {
                location = entry.getValue();
                break;
            }
        }
        return location;
    }

    private DownloadThread createDownloadThread(int threadId) throws MalformedURLException {
        DownloadThread downloadThread;
        long size = 0;

        // onPrepared stores an entry for every thread id, so get returns the bytes this thread
        // already wrote in its range.
        if (mTaskInfo.cacheThreadDownloadSize.size() > 0){
            size = mTaskInfo.cacheThreadDownloadSize.get(threadId);
        }

        // With mBlock 4, file size 10 and thread 3 with 1 byte cached, the range is 9 to 9, since
        // 4 × 3 = 12 ≥ 10 caps the end at size − 1; thread 1 with nothing cached gets 0 to 3.
        long startPos = mBlock * (threadId - 1) + size;
        long endPos = 0;
        if(mBlock*threadId >= mTaskInfo.mFileSize){
            endPos = mTaskInfo.mFileSize - 1;
        }else{
            endPos = mBlock * (threadId)- 1;
        }

        // With an unknown size, mBlock is 0 and the end works out to -2, so both bounds are
        // clamped to 0.
        startPos = Math.max(startPos, 0);
        endPos = Math.max(endPos, 0);
        // If sniff did not set mUrl, the task URL is used as it stands.
        if (mUrl == null){
            mUrl = new URL(mTaskInfo.mUrl);
        }

        LogUtil.i(TAG,"MultiThreadWorker.createDownloadThread :Taskid= " + mTaskInfo.id + ",  threadid="+ threadId + ", Range=" + startPos + "-" + endPos);
        downloadThread = new DownloadThread(threadId, this, mTaskInfo, mUrl, mSaveFile, mBlock, size, startPos, endPos, mThreadCallBack);
        return downloadThread;
    }

    private DownloadThread getThread(int threadId) throws MalformedURLException {
        // Thread id n lives in slot n − 1; an existing thread is reset and reused so its range is
        // kept.
        DownloadThread thread = mThreads[threadId - 1];
        if (thread != null) {
            thread.reset();
        } else {
            thread = createDownloadThread(threadId);
        }
        return thread;
    }

    // 出错重新开启线程重连
    private void doResumeThreadWhenError(int threadId) {
        DownloadThread downloadThread;
        try {
            downloadThread = getThread(threadId);
            ThreadPoolHelper.getInstance().getThreadPool().execute(downloadThread);
            mTaskInfo.mCurrentResumeCounts++;
            LogUtil.e(TAG,"DownloadThread.Callback onError() : resume error thread and go on downloading , current resume counts = " + mTaskInfo.mCurrentResumeCounts);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "DownloadThread.Callback cause exception :" + e.getMessage());
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.e(TAG, "DownloadThread.Callback cause exception :" + e.getMessage());
        }
    }

    private boolean shouldResumeWhenError(String url){
        // 检测网络情况
        if (! NetworkStatus.isNetworkConnected(GlobalContext.getContext())){
            LogUtil.e(TAG,"MultiThreadWorker.shouldResumeWhenError() when download error but network is none ");
            return false;
        }

        // 只有在准备、下载和暂停过程中出现错误才需要重连
        if (mEngineDownloadStatus != 2002
         && mEngineDownloadStatus != 2003
         && mEngineDownloadStatus != 2004) {
            return false;
        }

        // Counts from 0 up to the limit pass: a plain task while downloading with three threads
        // gets 3 × 3 = 9, so ten retries in total before the error is reported.
        int limit = 3;
        // 百度网盘任务重连次数为9次
        if (url.contains("baidupcs.com")) {
            limit = 9;
        }

        if (isDownloading()) {
            // 下载中按线程数放大重连次数
            limit *= mThreads.length;
        }

        if (mTaskInfo.mCurrentResumeCounts <= limit){
            return true;
        }

        return false;
    }

    /**
     * A missing or empty file fails. With a known size, both the summed thread progress and the
     * file length must equal it: 100/100/100 passes, while a local length of 90 fails. With an
     * unknown size, the local length becomes the file size and the check passes.
     */
    public static boolean verifyDownloadFile(DownloadTaskInfo taskInfo){
        long localFileSize = new File(taskInfo.mLocalFilePath).length();
        if (localFileSize <= 0){
            LogUtil.i(TAG, String.format("MultiThreadWorker.verifyDownloadFile(): task %d not start download! ",taskInfo.id));
            return false;
        }

        if (taskInfo.mFileSize > 0) {
            if (taskInfo.mDownloadFileSize != taskInfo.mFileSize || localFileSize != taskInfo.mFileSize) {
                LogUtil.e(TAG, String.format("MultiThreadWorker.verifyDownloadFile(): task %d verify failed ! TaskInfo: [fileSize=%d, localFileSize=%d]",taskInfo.id, taskInfo.mFileSize, localFileSize));
                return false;
            }
            LogUtil.i(TAG, String.format("MultiThreadWorker.verifyDownloadFile(): task %d verify success ! ",taskInfo.id));
            return true;
        }else{
            taskInfo.mFileSize = localFileSize;
        }

        LogUtil.i(TAG,String.format("MultiThreadWorker.verifyDownloadFile(): task %d verify success,task is not supportcontinue! ",taskInfo.id));
        return true;
    }

    /**
     * These predicates compare mEngineDownloadStatus with the codes that downloadStatusToString
     * names; isPrepared alone reads its own flag.
     */
    public boolean isPreparing(){
        return mEngineDownloadStatus == 2002;
    }

    public boolean isPrepared(){
        return isPrepared;
    }

    public boolean isDownloading(){
        return mEngineDownloadStatus == 2003;
    }

    public boolean isCompleted(){
        return mEngineDownloadStatus == 2006;
    }

    public boolean isPausing(){
        return mEngineDownloadStatus == 2004;
    }

    public boolean isPaused(){
        return mEngineDownloadStatus == 2005;
    }

    public boolean isError(){
        return mEngineDownloadStatus == 2007;
    }

    public int getDownloadStatus(){
        return mEngineDownloadStatus;
    }

    private String downloadStatusToString(){
        return downloadStatusToString(getDownloadStatus());
    }

    public String downloadStatusToString(int status){
        switch (status){
            case 2002:
                return "ENGINE_PREPARING";
            case 2003:
                return "ENGINE_DOWNLOADING";
            case 2004:
                return "ENGINE_PAUSING";
            case 2005:
                return "ENGINE_PAUSED";
            case 2006:
                return  "ENGINE_COMPLETED";
            case 2007:
                return  "ENGINE_ERROR";
            default:
                return String.valueOf(status);
        }
    }
    // 获取Http响应头字段
    public static Map<String, String> getHttpResponseHeader(final HttpURLConnection http) {
        Map<String, String> header = new LinkedHashMap<String, String>();
        for (int i = 0;; i++) {
            String mine = http.getHeaderField(i);
            if (mine == null) break;
            header.put(http.getHeaderFieldKey(i), mine);
        }
        return header;
    }

    // 读取Http头字段
    public void readResponseHeaders(final HttpURLConnection http){
        Map<String, String> header = getHttpResponseHeader(http);
        StringBuffer sBuffer = new StringBuffer();
        for (Map.Entry<String, String> entry : header.entrySet()){
            // A null key becomes an empty string, and ":" is appended before the compare;
            // Content-Type is compared ignoring case, Content-Disposition by lowercasing.
            String key =entry.getKey() != null ? entry.getKey()+ ":" : "";
            if (key.equalsIgnoreCase("Content-Type:")) {
                mContentType = entry.getValue().toString();
                // Drops parameters: "text/html; charset=utf-8" becomes "text/html"; the task's
                // mime type is set only when it is still empty.
                if (mContentType.contains(";")) {
                    mContentType = mContentType.split(";")[0];
                }
                if (TextUtils.isEmpty(mTaskInfo.mMimeType)) {
                    // 启动下载未提供mime时使用服务端返回的类型
                    mTaskInfo.mMimeType = mContentType;
                }
            }

            if (key.toLowerCase().equals("content-disposition:")) {
                mContentDisposition = entry.getValue().toString();
                LogUtil.i(TAG, "MultiThreadWorker.readResponseHeaders(): the contentdisposition from server is : " + mContentDisposition);
            }

            sBuffer.append(key + entry.getValue() + " , ");
        }
    }

    /**
     * 检查是否有足够的可用内存
     *
     * @return
     */
    public boolean checkMemory() {
        final long MAX_CHACHE_SIZE_LIMIT = 8404992L;
        long availMemory = getAvailMemory();
        // The device's free memory must be strictly greater than the fixed threshold.
        if (availMemory > MAX_CHACHE_SIZE_LIMIT) {
            return true;
        } else {
            LogUtil.w(TAG, "availMemory=" + Formatter.formatFileSize(mContext, availMemory));
            return false;
        }
    }

    public boolean checkDisk(DownloadTaskInfo taskInfo){
        // 检查磁盘剩余空间是否满足
        long availableStorage = getAvailableStorage();
        // The bytes still needed are the file size minus getDownloadTotalSize(); an unknown size
        // of -1 makes that negative, so the check passes.
        if (taskInfo.mFileSize - taskInfo.getDownloadTotalSize() >  availableStorage){
            LogUtil.w(TAG, "DownloadTask.download() : SD card no memory.");
            return false;
        }
        return true;
    }

    private long getAvailableStorage() {
        String storageDirectory = null;
        // Measures the primary external storage volume; when StatFs throws, 0 is returned, so any
        // positive remaining size then fails checkDisk.
        storageDirectory = Environment.getExternalStorageDirectory().toString();
        try {
            StatFs stat = new StatFs(storageDirectory);
            long availableSize;
            availableSize= stat.getAvailableBytes();
            return availableSize;
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    public long getAvailMemory() {// 获取android当前可用内存大小
        // Reads MemoryInfo.availMem from ActivityManager as the memory figure used by checkMemory.
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }

    public void updatePercent(DownloadTaskInfo task) {
        // Float division, truncated and capped at 100: 512 of 2048 bytes gives 25; a size of zero
        // gives 0.
        int percent = (int) (task.mFileSize != 0 ? ((float) task.mDownloadFileSize / (float) task.mFileSize * 100) : 0);
        mTaskInfo.mPercent = Math.min(percent, 100);

        mLastPercent = task.mPercent;
    }

    public void updateSpeed(DownloadTaskInfo task) {
        long totalSize          = mTaskInfo.mDownloadTotalSize;
        // The timer fires every second, so the total's growth since the last tick is bytes per
        // second; a drop (for example after checkTaskInfo) is clamped to 0.
        long speed = Math.max(totalSize - mLastTotalSize, 0);
        mTaskInfo.mDownloadSpeed = speed;

        // 有新下载的数据时通知进度
        if (mTaskInfo.mDownloadSpeed > 0) {
            mDownloadEngine.notifyDownloadPercent(mTaskInfo);    // 通知UI更新百分比
        }
        mDownloadEngine.notifyDownloadSpeed(mTaskInfo);          // 通知UI更新速度

        mLastTotalSize = task.mDownloadTotalSize;
    }

    private boolean checkSupportMultiThreads(String urlStr, long fileSize) throws IOException {
        // With an unknown or zero size there is nothing to probe, so ranges are turned off without
        // a request.
        if(fileSize <= 0){
            mTaskInfo.isSupportConDownload = false;
            LogUtil.i(TAG,"MultiThreadWorker.checkSupportMultiThreads : Taskid=" + mTaskInfo.id
                    + ", isSupport=" + mTaskInfo.isSupportConDownload);
            return mTaskInfo.isSupportConDownload;
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(15 * 1000);
        conn.setRequestMethod("GET");
        // Asks for the second half: a 1000-byte file probes bytes=500-1000 and expects a length of
        // 500. A server that ignores Range sends all 1000 bytes, so the test fails.
        long startPos = fileSize / 2;
        conn.setRequestProperty("Range", "bytes=" + startPos + "-" + fileSize);
        conn.setRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
        conn.setRequestProperty("Accept-Language", "zh-CN");
        if (TextUtils.isEmpty(mTaskInfo.mReferer)){
            conn.setRequestProperty("Referer", mTaskInfo.mUrl);
        }else{
            conn.setRequestProperty("Referer", mTaskInfo.mReferer);
        }
        conn.setRequestProperty("Charset", "UTF-8");
        if(mTaskInfo.mUserAgent != null){
            conn.setRequestProperty("User-Agent", mTaskInfo.mUserAgent);
        }
        if(CookieManager.getInstance().getCookie(mTaskInfo.mUrl) != null){
            conn.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(mTaskInfo.mUrl));
        }
        conn.connect();

        boolean isSupport = false;
        if (fileSize - startPos == conn.getContentLength()) {
            isSupport = true;
        }
        mTaskInfo.isSupportConDownload = isSupport;
        LogUtil.i(TAG, "MultiThreadWorker.checkSupportMultiThreads : Taskid=" + mTaskInfo.id + ", isSupport=" + mTaskInfo.isSupportConDownload + ",length = " + conn.getContentLength());
        return mTaskInfo.isSupportConDownload;
    }

    @Override
    public void reset() {

        // Returns the worker to paused and not prepared, so the next start sniffs again and builds
        // threads from the cached progress. Pending posts on both handlers, the timer and queued
        // callbacks are all discarded, but the sub thread keeps running.
        mUserDownloadStatus = 1001;
        mEngineDownloadStatus = 2005;

        for (int i = 0; i < mThreads.length; i++) {
            if (mThreads[i] != null){
                mThreads[i] = null;
            }
        }

        isPrepared = false;
        mLastFileSize = 0;
        mLastTotalSize = 0;
        mLastPercent = 0;

        if (mSubThreadHandler != null){
            mSubThreadHandler.removeCallbacksAndMessages(null);
        }
        mWorkerHandler.removeCallbacksAndMessages(null);
        stopObserverDownloadTimer();
        mOnPausedCallback.clear();
    }
}
