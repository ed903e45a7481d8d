/*
 * Downloads one byte range of a URL into a destination file and is meant to run as a pool task.
 * run() opens an HTTP GET, adding a Range header when the size is known and taskInfo.enabled is
 * set. It reads 8 KiB chunks into readBuffer, gathers them in the larger writeBuffer and flushes
 * that to a RandomAccessFile positioned at rangeStart. Each flush reports bytes to
 * MultiThreadDownloadEngine, and the outcome goes to ThreadListener as start, stop, finish or
 * error. A Timer watchdog interrupts the worker when no chunk arrives between two 30-second
 * checks, and resetForRetry rearms the object so run() can be submitted again.
 */
package miui.globalbrowser.download2.engine;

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

import miui.globalbrowser.common.util.Logger;

public class DownloadThread implements Runnable {
    private URL url;
    private File destination;
    private long totalSize;
    /**
     * Offset where this thread's segment begins: the constructor stores rangeStart minus the bytes
     * already written, so rangeStart 1000 with downloadedLength 200 gives 800. resetForRetry and
     * the completion check in run() both measure from it.
     */
    private long remaining = 0;
    /**
     * Bytes of the segment written to the file so far. It grows only when writeBuffer is flushed,
     * unlike downloadedCount, which grows on every read.
     */
    private long downloadedLength;
    private boolean stopRequested = false;
    private long rangeStart = 0;
    private long rangeEnd = 0;
    private RandomAccessFile file;
    public int threadIndex = -1;
    private MultiThreadDownloadEngine taskListener;
    private ThreadListener callback;
    /**
     * 0 initial, 1 running, 2 stopped, 3 finished, 4 error. run() downloads only from 0 or 4; from
     * 3 it just reports finish again.
     */
    private int state = 0;
    /**
     * Filled through its backing array by each stream read; appendToBuffer then copies the same
     * count from the array start.
     */
    ByteBuffer readBuffer;
    /**
     * Collects chunks until the next one would not fit or the thread ends; its position is the
     * number of bytes waiting to be written.
     */
    ByteBuffer writeBuffer;
    int downloadedCount = 0;
    private DownloadTask taskInfo;
    /**
     * Bumped once per read; the watchdog compares it with lastProgressCounter, the value it saw at
     * its previous check.
     */
    private int progressCounter = 0;
    private int lastProgressCounter = 0;
    /**
     * Worker thread captured in onStart, so the watchdog's timer thread knows which thread to
     * interrupt.
     */
    private Thread thread;
    private Timer observerTimer;
    /**
     * Cleared by every terminal callback when the buffers are released, so the next onStart
     * allocates them again.
     */
    private boolean buffersReady;

    public DownloadThread(int threadIndex, MultiThreadDownloadEngine taskListener, DownloadTask taskInfo, URL url, File destination, long totalSize,
                          long downloadedLength, long rangeStart, long rangeEnd, ThreadListener callback) {
        this.url = url;
        this.destination = destination;
        this.totalSize = totalSize;
        this.taskListener = taskListener;
        this.threadIndex = threadIndex;
        this.downloadedLength = downloadedLength;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.taskInfo = taskInfo;
        this.remaining = rangeStart - downloadedLength;
        this.callback = callback;
        // A resumed segment whose start has already passed its end is marked finished here, so
        // run() reports finish without connecting.
        this.markCompleteIfResumed(rangeStart, rangeEnd, downloadedLength);
    }

    /**
     * Rearms the thread after a stop or error. The next request starts right after the last
     * flushed byte: with remaining 800 and 500 bytes written, rangeStart becomes 1300. When
     * taskInfo.enabled is false, the written count is dropped first, so the segment restarts at
     * remaining. Always returns true.
     */
    public boolean resetForRetry() {
        if(!this.taskInfo.enabled) {
            this.downloadedLength = 0L;
            this.downloadedCount = 0;
        }

        this.rangeStart = this.remaining + this.downloadedLength;
        if(this.writeBuffer != null) {
            this.writeBuffer.clear();
        }

        if(this.readBuffer != null) {
            this.readBuffer.clear();
        }

        this.stopRequested = false;
        this.state = 0;
        this.progressCounter = 0;
        this.lastProgressCounter = 0;
        return true;
    }

    private void writeToFile(RandomAccessFile target) throws IOException {
        // For a deleted task, buffered bytes are discarded without touching the file or the
        // counters.
        if(this.taskInfo.isDeleted()) {
            this.writeBuffer.clear();
        } else {
            try {
                int length = this.writeBuffer.position();
                if(length > 0) {
                    target.write(this.writeBuffer.array(), 0, length);
                    this.writeBuffer.clear();
                    // Counters grow only after the write returns. The engine then receives both
                    // the chunk size and this thread's running total.
                    this.downloadedLength += (long)length;
                    Logger.debug("MintBrowserDownload", "DownloadThread.writeToFile(): Task=" + this.taskInfo.id + ", Thread=" + this.threadIndex + " length=" + length + " DownLength=" + this.downloadedLength);
                    this.taskListener.onThreadDataWritten(this.threadIndex, (long)length);
                    this.taskListener.updateThreadDownloadedLength(this.threadIndex, this.downloadedLength);
                    return;
                }
            } catch (IOException e) {
                Logger.debug("MintBrowserDownload", "writeToFile:" + e.getMessage());
                throw e;
            } catch (Exception e) {
                Logger.debug("MintBrowserDownload", "writeToFile:" + e.getMessage());
            }

        }
    }

    private void flushToFile(RandomAccessFile target) throws IOException {
        this.writeToFile(target);
    }

    /**
     * The engine hears of the bytes before they reach the file, so received and written totals
     * differ by what sits in writeBuffer. Lengths of zero or less are ignored.
     */
    private void appendToBuffer(long length) {
        if(length <= 0L) {
            return;
        }
        this.taskListener.onBytesReceived(length);
        this.writeBuffer.put(this.readBuffer.array(), 0, (int)length);
    }

    /**
     * Tries a 4 MiB write buffer and falls back to 64 KiB if that allocation throws
     * OutOfMemoryError. The read buffer is 8 KiB either way, matching the read size used in run().
     */
    private void allocateBuffers() {
        try {
            this.readBuffer = ByteBuffer.allocate(8192);
            this.writeBuffer = ByteBuffer.allocate(4194304);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            this.readBuffer = ByteBuffer.allocate(8192);
            this.writeBuffer = ByteBuffer.allocate(65536);
        }

        this.buffersReady = true;
    }

    /**
     * Stop path for run()'s exception handlers: it writes out whatever is buffered, logs a failed
     * write, and then reports the stop.
     */
    private void doStop() {
        try {
            if(this.file != null) {
                this.flushToFile(this.file);
            }
        } catch (IOException e) {
            Logger.debug("MintBrowserDownload", "DownloadThread.doStop() error:" + e.toString());
        }

        this.onStop();
    }

    /**
     * Codes passed by run(): 1 general, 2 other I/O failure, 10 timeout, 11 HTTP 4xx or 5xx, 12
     * aborted connection or unresolved host. The watchdog is stopped and buffered bytes are
     * written before the listener hears of the failure; a failed write here is ignored.
     */
    private void onError(int errorCode, String message) {
        this.stopObserverTimer();

        try {
            if(this.file != null) {
                this.flushToFile(this.file);
            }
        } catch (IOException e) {
            ;
        }

        Logger.debug("MintBrowserDownload", "DownloadThread.onError() :  Task  " + this.taskInfo.id + ", Thread " + this.threadIndex + " " + message);
        this.clearBuffers();
        this.state = 4;
        this.callback.onError(this.threadIndex, errorCode, message);
    }

    /**
     * Like onStop and onError, this releases the buffers, so a thread that has ended holds no
     * large array.
     */
    private void onFinish() {
        Logger.info("MintBrowserDownload", "DownloadThread.onFinish() :  Task  " + this.taskInfo.id + ", Thread " + this.threadIndex + " download finish.");
        this.clearBuffers();
        this.state = 3;
        this.callback.onFinish(this.threadIndex);
    }

    /**
     * Allocates buffers only when a previous terminal callback released them, and records the
     * worker thread before telling the listener.
     */
    private void onStart() {
        if(!this.buffersReady) {
            this.allocateBuffers();
        }

        this.thread = Thread.currentThread();
        this.state = 1;
        this.callback.onStart(this.threadIndex);
    }

    private void onStop() {
        Logger.info("MintBrowserDownload", "DownloadThread.onStop() :  Task  " + this.taskInfo.id + ", Thread " + this.threadIndex + " download stop.");
        this.clearBuffers();
        this.state = 2;
        this.callback.onStop(this.threadIndex);
    }

    private void incrementProgress() {
        ++this.progressCounter;
    }

    /**
     * Example: with enabled set, 1000 bytes written, start 1800 and end 1799, the segment is
     * complete and state becomes 3. An end of 0 never counts as complete.
     */
    private void markCompleteIfResumed(long start, long end, long downloaded) {
        if(this.taskInfo.enabled && downloaded > 0L && start > end && end > 0L) {
            this.state = 3;
        }
    }

    public long getDownloadedLength() {
        return this.downloadedLength;
    }

    private void clearBuffers() {
        this.readBuffer = null;
        this.writeBuffer = null;
        this.buffersReady = false;
    }

    /**
     * Creates at most one watchdog per run. The first check comes 30 s after start, then one every
     * 30 s.
     */
    private void startObserverTimer() {
        Logger.debug("MintBrowserDownload", String.format("DownloadThread.startObserverTimeoutTimer() : Task %d Thread %d .", Integer.valueOf(this.taskInfo.id), Integer.valueOf(this.threadIndex)));
        if(this.observerTimer == null) {
            this.observerTimer = new Timer();
            // interrupts the download thread when no data arrived since the previous check
            this.observerTimer.schedule(new TimerTask() {
                public void run() {
                    // Equal counters mean no read completed since the last check. The watchdog
                    // then cancels itself, so it fires at most once.
                    if(DownloadThread.this.progressCounter == DownloadThread.this.lastProgressCounter) {
                        if(DownloadThread.this.thread != null) {
                            DownloadThread.this.thread.interrupt();
                            Logger.debug("MintBrowserDownload", String.format("DownloadThread.mObserverTimeoutTimer() : Task %d Thread %d donwload timeout !", new Object[]{Integer.valueOf(DownloadThread.this.taskInfo.id), Integer.valueOf(DownloadThread.this.threadIndex)}));
                        } else {
                            Logger.debug("MintBrowserDownload", String.format("DownloadThread.mObserverTimeoutTimer() : Task %d Thread %d donwload timeout ! But mCurrDownloadThread=null. ", new Object[]{Integer.valueOf(DownloadThread.this.taskInfo.id), Integer.valueOf(DownloadThread.this.threadIndex)}));
                        }

                        DownloadThread.this.stopObserverTimer();
                    } else {
                        // Progress was made, so the snapshot moves forward and the next check
                        // compares against it.
                        DownloadThread.this.lastProgressCounter = DownloadThread.this.progressCounter;
                    }

                }
            }, 30000L, 30000L);
        }

    }

    /**
     * Synchronized because both the timer thread and the worker call it. The null check makes
     * repeated calls harmless.
     */
    private synchronized void stopObserverTimer() {
        if(this.observerTimer != null) {
            this.observerTimer.cancel();
            this.observerTimer = null;
            Logger.debug("MintBrowserDownload", String.format("DownloadThread.stopObserverTimeoutTimer() : Task %d Thread %d .", new Object[]{Integer.valueOf(this.taskInfo.id), Integer.valueOf(this.threadIndex)}));
        }

    }

    public int getState() {
        return this.state;
    }

    public boolean isFinished() {
        return this.state == 3;
    }

    public boolean isRunning() {
        return this.state == 1;
    }

    public boolean isStopped() {
        return this.state == 2;
    }

    /**
     * A stop requested before running reports the stop at once. A thread already running or
     * stopped is left alone. Otherwise it connects and downloads on the calling thread.
     */
    public void run() {
        if(this.stopRequested) {
            this.onStop();
        } else {
            if(!this.isRunning() && !this.isStopped()) {
                if(this.isFinished()) {
                    this.onFinish();
                } else {
                    this.onStart();
                    HttpURLConnection connection = null;
                    InputStream stream = null;

                    try {
                        connection = (HttpURLConnection)this.url.openConnection();
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(20000);
                        connection.setRequestMethod("GET");
                        connection.setRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
                        connection.setRequestProperty("Accept-Language", "zh-CN");
                        // The referer field, when non-empty, is sent as the Referer; otherwise
                        // the task URL is used.
                        if(TextUtils.isEmpty(this.taskInfo.referer)) {
                            connection.setRequestProperty("Referer", this.taskInfo.url);
                        } else {
                            connection.setRequestProperty("Referer", this.taskInfo.referer);
                        }

                        connection.setRequestProperty("Charset", "UTF-8");
                        // The range is inclusive, so bytes=1300-1799 asks for 500 bytes. Without
                        // the header, the whole response body is written starting at rangeStart.
                        if(this.totalSize > 0L && this.taskInfo.enabled) {
                            connection.setRequestProperty("Range", "bytes=" + this.rangeStart + "-" + this.rangeEnd);
                        }

                        // The task's user agent is sent as the User-Agent header.
                        if(this.taskInfo.userAgent != null) {
                            connection.setRequestProperty("User-Agent", this.taskInfo.userAgent);
                        }

                        // The header is sent only when the cookie store has cookies for the task
                        // URL; the value is looked up by this thread's URL.
                        if(CookieManager.getInstance().getCookie(this.taskInfo.url) != null) {
                            connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(this.url.toString()));
                        }

                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.connect();
                        // Any status other than 206 or 200 fails: a three-digit code starting with
                        // 4 or 5 gives code 11, anything else code 1.
                        if(connection.getResponseCode() != 206 && connection.getResponseCode() != 200) {
                            Pattern errorPattern = Pattern.compile("[4-5]{1}[0-9]{2}");
                            if(errorPattern.matcher(String.valueOf(connection.getResponseCode())).matches()) {
                                this.onError(11, "the server failure");
                            } else {
                                this.onError(1, "url that you conneted has error ...+" + "responseCode=" + connection.getResponseCode());
                            }
                        } else if(connection.getResponseCode() == 200 && this.totalSize > 0L && this.taskInfo.enabled && (this.rangeStart != 0L || this.rangeEnd < this.totalSize - 1L)) {
                            this.onError(1, "range request answered with full content, responseCode=200");
                        } else {
                            // "rwd" mode writes file content synchronously to storage on each
                            // write. Seeking to rangeStart lets each thread fill its own offsets
                            // of the same file.
                            this.file = new RandomAccessFile(this.destination, "rwd");
                            this.file.seek(this.rangeStart);
                            stream = connection.getInputStream();

                            int read;
                            // getContentLength gives -1 when the length is unknown; Math.max keeps
                            // the logged end from going below zero.
                            Object[] logArgs = new Object[]{Integer.valueOf(this.taskInfo.id), Integer.valueOf(this.threadIndex), Long.valueOf(this.rangeStart), Long.valueOf(Math.max(this.rangeStart + (long)connection.getContentLength(), 0L))};
                            Logger.info("MintBrowserDownload", String.format("DownloadThread.run() : Task %d, Thread %d start download [%d, %d]", logArgs));
                            this.startObserverTimer();

                            // This loop runs once: after the read loop ends, every path returns or
                            // reaches the break.
                            while(true) {
                                while((read = stream.read(this.readBuffer.array(), 0, 8192)) != -1) {
                                    // Each chunk counts as progress for the watchdog.
                                    // downloadedCount adds bytes read, not bytes written.
                                    this.incrementProgress();
                                    this.downloadedCount += read;
                                    // Flush before appending so the write buffer never
                                    // overflows.
                                    if(this.writeBuffer.position() + read > this.writeBuffer.capacity()) {
                                        this.writeToFile(this.file);
                                    }

                                    this.appendToBuffer((long)read);
                                    // The stop flag is checked only after a chunk is buffered. A
                                    // read blocked on the network delays the stop until data
                                    // arrives, the 20 s read timeout expires or the watchdog
                                    // interrupts.
                                    if(this.stopRequested) {
                                        this.stopObserverTimer();
                                        if(this.writeBuffer.position() > 0) {
                                            this.flushToFile(this.file);
                                        }

                                        // One more read probes the stream. Pending data means the
                                        // segment was cut short and is reported as a stop. An
                                        // exhausted stream is complete when downloadedLength
                                        // equals rangeEnd - remaining + 1, which is 1000 for
                                        // remaining 800 and rangeEnd 1799.
                                        if(stream.read(this.readBuffer.array(), 0, 8192) != -1) {
                                            if(this.stopRequested) {
                                                this.onStop();
                                            } else {
                                                this.onError(1, "exit while.");
                                            }
                                        } else if(this.taskInfo.totalSize > 0L) {
                                            if(this.downloadedLength > 0L && this.downloadedLength == this.rangeEnd - this.remaining + 1L) {
                                                this.onFinish();
                                            } else {
                                                Logger.debug("jdoe", "download:" + this.downloadedLength + ",filesize :" + this.taskInfo.totalSize);
                                                this.onError(1, "exit while.");
                                            }
                                        } else {
                                            this.onFinish();
                                        }

                                        return;
                                    }
                                }

                                // The stream has ended: the watchdog stops and the buffered tail
                                // is written before the same completeness check as above.
                                this.stopObserverTimer();
                                if(this.writeBuffer.position() > 0) {
                                    this.flushToFile(this.file);
                                }

                                if(stream.read(this.readBuffer.array(), 0, 8192) != -1) {
                                    if(this.stopRequested) {
                                        this.onStop();
                                    } else {
                                        this.onError(1, "exit while.");
                                    }
                                } else if(this.taskInfo.totalSize > 0L) {
                                    if(this.downloadedLength <= 0L || this.downloadedLength != this.rangeEnd - this.remaining + 1L) {
                                        Logger.debug("jdoe", "download:" + this.downloadedLength + ",filesize :" + this.taskInfo.totalSize);
                                        this.onError(1, "exit while.");
                                        return;
                                    }

                                    this.onFinish();
                                } else {
                                    this.onFinish();
                                }
                                break;
                            }
                        }
                    } catch (InterruptedIOException e) {
                        e.printStackTrace();
                        if(this.stopRequested) {
                            this.doStop();
                        } else {
                            this.onError(10, "timeout");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if(this.stopRequested) {
                            this.doStop();
                        } else if(e.getMessage() != null && e.getMessage().contains("TIMEDOUT")) {
                            this.onError(10, e.getMessage());
                        } else if(e.getMessage() != null && (e.getMessage().contains("connection abort") || e.getMessage().contains("No address associated with hostname"))) {
                            this.onError(12, e.getMessage());
                        } else {
                            this.onError(2, e.getMessage());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if(this.stopRequested) {
                            this.doStop();
                        } else {
                            this.onError(1, e.getMessage());
                        }
                    } finally {
                        // Runs on every outcome, after the listener has already been told the
                        // result.
                        try {
                            if(this.file != null) {
                                this.file.close();
                            }

                            if(stream != null) {
                                stream.close();
                            }

                            if(connection != null) {
                                connection.disconnect();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Logger.debug("MintBrowserDownload", "DownloadThread.run(): Task=" + this.taskInfo.id + ", Thread=" + this.threadIndex + " finally IOException : " + e.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.debug("MintBrowserDownload", "DownloadThread.run(): Task=" + this.taskInfo.id + ", Thread=" + this.threadIndex + " finally IOException : " + e.toString());
                        }

                    }

                }
            }
        }
    }

    /**
     * Only sets the flag; the worker acts on it after its next chunk, or when an exception ends
     * the read.
     */
    public void requestStop() {
        this.stopRequested = true;
    }

    /**
     * Unknown codes, including the initial 0, come back as their number.
     */
    public String getStateName(int state) {
        switch(state) {
            case 1:
                return "RUNNING";
            case 2:
                return "STOP";
            case 3:
                return "FINISH";
            case 4:
                return "ERROR";
            default:
                return String.valueOf(state);
        }
    }

    /**
     * Receives each segment's lifecycle events on the thread that ran it, identified by the
     * threadIndex given to the constructor.
     */
    interface ThreadListener {
        void onStop(int threadIndex);

        void onFinish(int threadIndex);

        void onError(int threadIndex, int errorCode, String message);

        void onStart(int threadIndex);
    }
}
