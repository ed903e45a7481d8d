/*
 * Watches the downloads content URI and turns change notifications into progress callbacks at most
 * about once per second. An observer bound to a dedicated handler thread receives the changes,
 * updateDownload folds them into a single pending message, and the handler checks the interval
 * again before calling the listener with the elapsed time. The constructor runs startHandler, and
 * quitSafely unregisters the observer and stops the thread.
 */
package miui.globalbrowser.download;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

public class DownloadProgressHandler {
    private static final String NAME = DownloadProgressHandler.class.getName();
    private Context mContext;
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private DownloadChangeObserver mObserver;
    /**
     * Time of the last listener call in epoch milliseconds; it starts at 0, so the first callback
     * reports an interval equal to the current time.
     */
    private long mLastUpdateTime;
    private OnProgressChangedListener mListener;

    public interface OnProgressChangedListener {
        void onProgressChanged(long interval);
    }

    public class DownloadChangeObserver extends ContentObserver {
        public DownloadChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The observer was built with mHandler, so this runs on the handler thread, the same
            // thread that reads and writes mLastUpdateTime in handleMessage.
            updateDownload();
            super.onChange(selfChange);
        }
    }

    public DownloadProgressHandler(Context context) {
        mContext = context;
        startHandler();
    }

    public void startHandler() {
        // A live thread means an observer is already registered; after quitSafely the thread is
        // dead, and a new thread, handler and observer are created.
        if (mHandlerThread != null && mHandlerThread.isAlive())
            return;
        mHandlerThread = new HandlerThread(NAME, Process.THREAD_PRIORITY_FOREGROUND);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0: {
                    // The interval is checked again because time passes while the message waits in
                    // the queue; the listener is called on this handler thread.
                    long now_time = System.currentTimeMillis();
                    long interval_time = now_time - mLastUpdateTime;
                    if (interval_time >= 1000 && mListener != null) {
                        mLastUpdateTime = now_time;
                        mListener.onProgressChanged(interval_time);
                    }
                }
                    break;
                }
            }
        };
        mObserver = new DownloadChangeObserver(mHandler);
        mContext.getContentResolver().registerContentObserver(DownloadStorageItem.CONTENT_URI,
                true, mObserver);
    }

    public void setOnProgressListener(OnProgressChangedListener listenr) {
        mListener = listenr;
    }

    /**
     * Example: with the last update at 5000 ms, a change at 5400 is dropped, while one at 6200
     * queues message 0 unless one is already pending, and the handler then reports about 1200. A
     * clock reading earlier than the last update is ignored.
     */
    private void updateDownload() {
        long now_time = System.currentTimeMillis();
        if (now_time < mLastUpdateTime) {
            return;
        }
        long interval_time = now_time - mLastUpdateTime;
        if (interval_time >= 1000 && mHandler != null) {
            if (mHandler.hasMessages(0))
                return;
            mHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Unregistering first stops new changes from being posted while the thread winds down;
     * quitSafely still delivers messages that are already due.
     */
    public void quitSafely() {
        mContext.getContentResolver().unregisterContentObserver(mObserver);
        if (mHandlerThread != null && mHandlerThread.isAlive())
            mHandlerThread.quitSafely();
    }
}
