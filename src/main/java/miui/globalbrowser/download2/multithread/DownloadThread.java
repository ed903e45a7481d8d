/*
 * Downloads one byte range of a file over HTTP and writes it into the save file at that range's
 * offset. run() sends a GET, with a Range header when the block size is positive and the task
 * supports resumable downloads. It reads through an 8 KB buffer into a larger file buffer, which
 * is written to a RandomAccessFile when it would overflow and again at the end. Progress goes to
 * MultiThreadWorker and the outcome goes to the Callback. A Timer interrupts the reading thread if
 * reads stall, stopDownload() asks the read loop to quit, and reset() prepares the instance for
 * another run().
 */
package miui.globalbrowser.download2.multithread;

import android.text.TextUtils;
import android.webkit.CookieManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import miui.globalbrowser.common.util.LogUtil;

public class DownloadThread implements Runnable {
    /**
     * Identifies this range in every callback and MultiThreadWorker call.
     */
    public int mThreadId = -1;

    private URL mUrl;
    private File mSaveFile;
    /**
     * Only tested for being positive, to decide whether a Range header is sent.
     */
    private long mBlock;
    private long mStartPos = 0;
    private long mEndPos = 0;
    /**
     * Start of the range before any resumed progress, computed in the constructor; used by reset()
     * and by the completion check in run().
     */
    private long mOrigineStartPos = 0;
    private MultiThreadWorker mMultiThreadWorker;
    private Callback mCallback;
    private DownloadTaskInfo mTaskInfo;

    /**
     * Set by stopDownload(); checked in the read loop and in the exception handlers so that
     * failures caused by stopping are reported as STOP rather than ERROR.
     */
    private boolean mIsUserStopDownload = false;
    // 0:INIT 1:RUNNING 2:STOP 3:FINISH 4:ERROR
    private int mThreadStatus = 0;
    private RandomAccessFile raf;
    /**
     * 该线程已下载大小
     */
    private long mDownLength;
    /**
     * Read buffer; only its backing array is used, so its position never changes.
     */
    ByteBuffer mDownlaodBuf;
    /**
     * Accumulates received bytes; its position is the count of bytes not yet written to disk.
     */
    ByteBuffer mFileBuf;
    /**
     * 是否已经创建mDownlaodBuf,mFileBuf
     */
    private boolean isCreateBuffer;
    int maxByteOffset = 0;
    /**
     * Counts every byte read, including bytes not yet written; cleared by reset() only for
     * non-resumable tasks.
     */
    int mTotalDownloadSize = 0; // 本线程已经实际下载的文件大小.
    private Thread mCurrDownloadThread; // 当前下载线程
    // 观察timeout计时器
    private Timer mObserverTimeoutTimer;
    /**
     * Incremented on each read; the watchdog compares it with mPrePulseNumber to detect a stall.
     */
    private int mPulseNumber = 0;
    private int mPrePulseNumber = 0;

    /**
     * @param block 表示区间大小
     */
    public DownloadThread(int threadId, MultiThreadWorker multiThreadWorker,
            DownloadTaskInfo taskInfo, URL url, File saveFile, long block, long downLength,
            long startPos, long endPos, Callback callback) {
        this.mUrl = url;
        this.mSaveFile = saveFile;
        this.mBlock = block;

        this.mMultiThreadWorker = multiThreadWorker;
        mThreadId = threadId;
        mDownLength = downLength;
        mStartPos = startPos;
        mEndPos = endPos;
        mTaskInfo = taskInfo;
        // Example: startPos 1500 and downLength 500 give an original start of 1000.
        mOrigineStartPos = mStartPos - mDownLength;
        mCallback = callback;
        // A range that is already complete starts as FINISH, so run() reports finish without
        // connecting.
        recoverThreadStatusIfNeeded(startPos, endPos, downLength);
    }

    /**
     * The file buffer is normally 4 MB and falls back to 64 KB on OutOfMemoryError. Either way it
     * is at least as large as one 8192-byte read, so a single read always fits after a flush.
     */
    private void createBuffer() {
        // 内存不足时退回较小的文件缓冲区.
        try {
            mDownlaodBuf = ByteBuffer
                    .allocate(8192);
            mFileBuf = ByteBuffer
                    .allocate(4194304);        	
        } catch (OutOfMemoryError e){
        	e.printStackTrace();
        	mDownlaodBuf = ByteBuffer
                    .allocate(8192);
        	mFileBuf = ByteBuffer
                    .allocate(8192*8); 
        }
        isCreateBuffer = true;
    }

    /**
     * Called on every stop, finish and error, so the next onRunning() allocates fresh buffers.
     */
    private void releaseBuffer() {
        mDownlaodBuf = null;
        mFileBuf = null;
        isCreateBuffer = false;
    }

    /**
     * Example: range [1000, 1999] with 1000 bytes already downloaded has startPos 2000, which is
     * at least endPos, so the status becomes FINISH (3). It only applies when the task is
     * resumable.
     */
    private void recoverThreadStatusIfNeeded(long startPos, long endPos, long downLength) {
        if(mTaskInfo.isSupportConDownload && downLength > 0
                && startPos >= endPos && endPos > 0){
            // 该区间已经下载完,直接标记为FINISH
            mThreadStatus = 3;
        }
    }

    @Override
    public void run() {
        // A stop requested before the thread started is reported immediately, with no connection
        // made.
        if (mIsUserStopDownload) {
            onStop();
            return;
        }

        // 运行中或已停止时不再启动下载.
        if (isRunning() || isStop()) {
                return;
        } else if (isFinish()) {
            onFinish();
            return;
        }
        // Buffers are allocated and the current thread is recorded here, before any network work,
        // because the read loop and the watchdog depend on both.
        onRunning();

        int responseCode = 0;
        boolean isNeedReTry = false; // 服务器返回4xx/5xx时为true

        HttpURLConnection http = null;
        InputStream inStream = null;
        try {
        	http = (HttpURLConnection) mUrl.openConnection();
            // A read timeout surfaces as SocketTimeoutException, a subclass of
            // InterruptedIOException, and ends up as error code 10 below.
            http.setConnectTimeout(15 * 1000);
            http.setReadTimeout(20* 1000);
            http.setRequestMethod("GET");

            http.setRequestProperty(
                    "Accept",
                    "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
            http.setRequestProperty("Accept-Language", "zh-CN");

            // When the task has no referer, the download URL itself is sent as the Referer.
            if (TextUtils.isEmpty(mTaskInfo.mReferer)) {
                http.setRequestProperty("Referer", mTaskInfo.mUrl);
            } else {
                http.setRequestProperty("Referer", mTaskInfo.mReferer);
            }

            http.setRequestProperty("Charset", "UTF-8");
            // 如果区间大小大于0，且支持断点续传，设置Range指定下载区域
            if ((mBlock > 0) && mTaskInfo.isSupportConDownload) {
                // HTTP ranges are inclusive; for example "bytes=1500-1999" asks for 500 bytes.
                http.setRequestProperty("Range", "bytes=" + mStartPos + "-"
                        + mEndPos);
            }
            if(mTaskInfo.mUserAgent!=null){
                http.setRequestProperty("User-Agent", mTaskInfo.mUserAgent);
            }
            // The cookie lookup uses the task URL, while the header value is read for the
            // connection URL.
            if (CookieManager.getInstance().getCookie(mTaskInfo.mUrl)!=null) {
                http.setRequestProperty("Cookie", CookieManager.getInstance()
                        .getCookie(mUrl.toString()));
            }
            http.setRequestProperty("Connection", "Keep-Alive");
            http.connect();
            responseCode = http.getResponseCode();
            // Both 206 and 200 are accepted; in either case the body is written starting at
            // mStartPos.
            if (responseCode == HttpURLConnection.HTTP_PARTIAL
                    || responseCode == HttpURLConnection.HTTP_OK) {
                // Mode "rwd" makes each write reach storage synchronously. Seeking to mStartPos
                // places this range's bytes at their own offset in the shared file.
                raf = new RandomAccessFile(mSaveFile, "rwd");
                raf.seek(mStartPos);

                int readLength;
                byte[] buffer;

                inStream = http.getInputStream();
                LogUtil.i(
                        "MintBrowserDownload",
                        String
                                .format(
                                        "DownloadThread.run() : Task %d, Thread %d start download [%d, %d]",
                                        mTaskInfo.id, mThreadId, mStartPos, Math
                                                .max(mStartPos
                                                        + http
                                                                .getContentLength(), 0)));
                // The watchdog starts only once the body is streaming; a hang during connect
                // relies on the 15 s connect timeout.
                startObserverTimeoutTimer();
// Each read bumps the pulse. The file buffer is written first if the new chunk would overflow it,
// then the chunk is copied in. Example: 4,190,000 buffered plus 8192 read is 4,198,192, which
// exceeds 4,194,304, so the buffer is written before the copy.
readData:
                while ((readLength = inStream.read(buffer = mDownlaodBuf.array(), 0, buffer.length)) != -1) {
                        // write file
                        pulse();
                        mTotalDownloadSize += readLength;

                        if (mFileBuf.position() + readLength > mFileBuf.capacity()) {
                            writeToFile(raf);
                        }

                        writeToFileBuffer(readLength);
                    // The stop flag is checked after the chunk is buffered, so that chunk is still
                    // written by the flush below.
                    if (mIsUserStopDownload) {
                        break readData;
                    }
                }

                // The timer is stopped before the final write, so a slow disk write cannot trigger
                // an interrupt.
                stopObserverTimeoutTimer(); // 读取数据成功结束后,停止timer
                // 可能会剩余一些
                if (mFileBuf.position() > 0) {
                    writeToFile(raf);
                }

                // One more read tells a real end of stream from a loop that ended early. If data
                // remains, the loop was broken off, which is reported as a stop or as error 1.
                if (inStream.read(buffer = mDownlaodBuf.array(), 0, buffer.length) != -1) {
                    if (mIsUserStopDownload) {

                        onStop();
                    } else {
                        onError(1, "exit while.");
                    }
                } else {
                    // 服务器返回文件大小信息,从这里开始验证,避免误 Finish
                    if (mTaskInfo.mFileSize > 0) {
                // Completion requires the bytes on disk to equal the inclusive range length.
                // Example: original start 1000 and end 1999 need mDownLength of exactly 1000. When
                // the file size is unknown (0 or less), end of stream alone counts as finish.
                if (mDownLength > 0
                            && mDownLength == mEndPos
                                    - mOrigineStartPos + 1) {
                            onFinish();
                        } else {
                            LogUtil.e("kestrel", "download:" + mDownLength + ",filesize :" + mTaskInfo.mFileSize);

                            onError(1,
                                    "exit while.");
                        }
                    } else {
                        onFinish();
                    }
                }
            } else {
                // server exception.
                isNeedReTry = Pattern
                        .compile("[4-5]{1}[0-9]{2}")
                        .matcher(String.valueOf(responseCode))
                        .matches();
                // Any three-digit code starting with 4 or 5 (404, 503) is error 11. Other codes,
                // such as 301 or 204, are error 1.
                if (isNeedReTry) {
                    onError(11,
                            "the server failure");
                } else {
                    onError(1,
                            "url that you conneted has error ...+responseCode="
                                    + responseCode);
                }
            }

        } catch (InterruptedIOException e) { // 超时处理
            // Timeouts become error 10 unless a stop was requested. In that case doStop() writes
            // the buffered bytes first.
            e.printStackTrace();
            if (mIsUserStopDownload) {
                doStop();
            } else {
                onError(10, "timeout");
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (mIsUserStopDownload) {
                doStop();
            } else {
                // Other IOExceptions whose message contains "TIMEDOUT" are also treated as
                // timeouts (10); the rest are error 2.
                if(e.getMessage() != null && e.getMessage().contains("TIMEDOUT")){
                    onError(10, e.getMessage());
                } else {
                    onError(2, e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mIsUserStopDownload) {
                doStop();
            } else {
                onError(1, e.getMessage());
            }
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
                if (inStream != null) {
                    inStream.close();
                }

                if (http != null) {
                    http.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.e("MintBrowserDownload",
                        "DownloadThread.run(): Task=" + mTaskInfo.id
                                + ", Thread=" + mThreadId
                                + " finally IOException : " + e.toString());
            } catch (Exception e) { // 其他不明错误
                e.printStackTrace();
                LogUtil.e("MintBrowserDownload",
                        "DownloadThread.run(): Task=" + mTaskInfo.id
                                + ", Thread=" + mThreadId
                                + " finally IOException : " + e.toString());
            }
        }
    }

    /**
     * Writes the pending buffer so those bytes count in mDownLength and in the worker's totals
     * before STOP is reported. A write failure is logged, and the stop is still reported.
     */
    private void doStop() {
        try {
            if (raf != null) {
                flush(raf);
            }
        } catch (IOException e) {
            LogUtil.e("MintBrowserDownload", "DownloadThread.doStop() error:" + e.toString());
        }
        onStop();
    }

    /**
     * The worker's running total grows as soon as bytes arrive, before they are on disk;
     * writeToFile() later reports the same bytes as written. Reads of 0 bytes are ignored.
     */
    private void writeToFileBuffer(long len) {
        if (len <= 0) {
            return;
        }
        mMultiThreadWorker.syncDownloadTotalSize(len);
        mFileBuf.put(mDownlaodBuf.array(), 0, (int) len);
    }

    // -----------------------------------------------write to
    // file:------------------------------------------------
    private void writeToFile(RandomAccessFile raf) throws IOException {
        // For a deleted task the buffered data is dropped rather than written.
        if (mTaskInfo.isDeleted()) {
            mFileBuf.clear();
            return;
        }
        try {
            // The RandomAccessFile pointer advances with each write, so successive flushes land
            // contiguously after mStartPos.
            int posit = mFileBuf.position();
            if (posit <= 0) {
                return;
            }

            raf.write(mFileBuf.array(), 0, posit);
            mFileBuf.clear();
            // mDownLength counts only bytes written to disk, which is what reset() and the
            // completion check rely on.
            mDownLength += posit;
            LogUtil.e(
                    "MintBrowserDownload",
                    "DownloadThread.writeToFile(): Task=" + mTaskInfo.id
                            + ", Thread=" + mThreadId + " length=" + posit
                            + " DownLength=" + mDownLength);

            // 同步writeToFileBuffer()函数中的mMultiThreadWorker.syncDownloadTotalSize()中的参数
            mMultiThreadWorker.syncDownloadFileSize(mThreadId, posit);
            // Reports this range's cumulative written count, whereas syncDownloadFileSize reports
            // only this write's increment.
            mMultiThreadWorker.update(mThreadId, mDownLength);

        } catch (IOException e) {
            LogUtil.e("MintBrowserDownload", "writeToFile:" + e.getMessage());
            throw e;
        } catch (Exception e) {
            // Non-IO exceptions are logged and not rethrown, so the caller carries on as if the
            // write finished.
            LogUtil.e("MintBrowserDownload", "writeToFile:" + e.getMessage());
        }
    }

    /**
     * Writes the file buffer; used before stop and error so partial progress is kept.
     */
    private void flush(RandomAccessFile raf) throws IOException {
        writeToFile(raf);
    }

    /**
     * 停止下载任务
     */
    public void stopDownload() {
        // Only sets the flag. The running thread notices it after its next read returns, or in an
        // exception handler, and reports onStop from there.
        mIsUserStopDownload = true;
    }

    /**
     * 返回下载的数据大小
     */
    public long getDownLength() {
        return mDownLength;
    }

    /**
     * 返回线程的状态
     */
    public int getThreadStatus() {
        return mThreadStatus;
    }

    /**
     * Unlisted states, including INIT (0), come back as their number.
     */
    public String statusToString(int state) {
        switch (state) {
        case 1:
            return "RUNNING";
        case 2:
            return "STOP";
        case 3:
            return "FINISH";
        case 4:
            return "ERROR";

        }
        return String.valueOf(state);
    }

    public boolean isRunning() {
        return mThreadStatus == 1;
    }

    public boolean isStop() {
        return mThreadStatus == 2;
    }

    public boolean isFinish() {
        return mThreadStatus == 3;
    }

    private void onRunning() {
        if (!isCreateBuffer) {
            createBuffer();
        }
        // Saved so the watchdog's timer thread can interrupt this thread.
        mCurrDownloadThread = Thread.currentThread();
        mThreadStatus = 1;
        mCallback.onRunning(mThreadId);
    }

    private void onStop() {
        LogUtil.i("MintBrowserDownload", "DownloadThread.onStop() :  Task  " + mTaskInfo.id
                + ", Thread " + mThreadId + " download stop.");
        releaseBuffer();
        mThreadStatus = 2;
        mCallback.onStop(mThreadId);
    }

    private void onFinish() {
        LogUtil.i("MintBrowserDownload", "DownloadThread.onFinish() :  Task  " + mTaskInfo.id
                + ", Thread " + mThreadId + " download finish.");
        releaseBuffer();
        mThreadStatus = 3;
        mCallback.onFinish(mThreadId);
    }

    /**
     * Stops the watchdog and writes any pending bytes so partial progress survives; a failed write
     * is ignored. The status changes to ERROR before the callback runs.
     */
    private void onError(int errorStatus, String info) {
        stopObserverTimeoutTimer();
        try {
            if (raf != null) {
                flush(raf);
            }
        } catch (IOException e) {

        }
        LogUtil.e("MintBrowserDownload", "DownloadThread.onError() :  Task  " + mTaskInfo.id
                + ", Thread " + mThreadId + " " + info);
        releaseBuffer();
        mThreadStatus = 4;
        mCallback.onError(mThreadId, errorStatus, info);
    }

    /**
     * Called once per read; the counter only grows until reset() clears it.
     */
    private void pulse() {
        mPulseNumber++;
    }

    // 启动写线程超时timer
    private void startObserverTimeoutTimer() {
        LogUtil.e("MintBrowserDownload", String.format("DownloadThread.startObserverTimeoutTimer() : Task %d Thread %d .", mTaskInfo.id, mThreadId));
        // At most one watchdog exists. It first checks after 30 s and then every 30 s. If no read
        // happened since the previous check (for example, the pulse is still 120), it interrupts
        // the download thread and cancels itself, so a stall is caught within about 30–60 s.
        if (mObserverTimeoutTimer == null) {
            mObserverTimeoutTimer = new Timer();
            mObserverTimeoutTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    if (mPulseNumber == mPrePulseNumber) {
                        if (mCurrDownloadThread != null) {
                            mCurrDownloadThread.interrupt();
                            LogUtil.e(
                                    "MintBrowserDownload",
                                    String
                                            .format(
                                                    "DownloadThread.mObserverTimeoutTimer() : Task %d Thread %d donwload timeout !",
                                                    mTaskInfo.id, mThreadId));
                        } else {
                            LogUtil
                                    .e(
                                            "MintBrowserDownload",
                                            String
                                                    .format(
                                                            "DownloadThread.mObserverTimeoutTimer() : Task %d Thread %d donwload timeout ! But mCurrDownloadThread=null. ",
                                                            mTaskInfo.id,
                                                            mThreadId));
                        }
                        stopObserverTimeoutTimer();
                    } else {
                        mPrePulseNumber = mPulseNumber;
                    }
                }

            }, 30000, 30000);
        }
    }

    /**
     * Synchronized because both the download thread and the timer thread call it.
     */
    private synchronized void stopObserverTimeoutTimer() {
        if (mObserverTimeoutTimer != null) {
            mObserverTimeoutTimer.cancel();
            mObserverTimeoutTimer = null;
            LogUtil.e("MintBrowserDownload", String.format(
                    "DownloadThread.stopObserverTimeoutTimer() : Task %d Thread %d .",
                    mTaskInfo.id, mThreadId));
        }
    }

    /**
     * For resumable tasks the written count is kept, so the next run resumes at the original start
     * plus mDownLength. Example: start 1000 with 600 written resumes at 1600. Otherwise the range
     * restarts from its original start. The status returns to INIT so run() will download again.
     */
    public boolean reset() {
        if (!mTaskInfo.isSupportConDownload) {
            mDownLength = 0;
            mTotalDownloadSize = 0;
        }
        mStartPos = mOrigineStartPos + mDownLength;
        if (mFileBuf != null) {
            mFileBuf.clear();
        }
        if (mDownlaodBuf != null) {
            mDownlaodBuf.clear();
        }
        this.mIsUserStopDownload = false;
        this.mThreadStatus = 0;
        mPulseNumber = 0;
        mPrePulseNumber = 0;
        return true;
    }

    /**
     * Each method is invoked from the thread executing run(), after mThreadStatus has been
     * updated.
     */
    interface Callback {
        void onRunning(int threadId);

        void onStop(int threadId);

        void onFinish(int threadId);

        void onError(int threadId, int errorType, String info);
    }
}
