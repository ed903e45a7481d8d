/*
 * Runs a task's download through ExoPlayer's offline download support, tracked by
 * ExoDownloadTracker. start() parses the task URL and hands it to the tracker together with
 * downloadListener. The listener ignores events for other URIs and maps the downloading,
 * completed, removing and failed states to the watchdog, completion, reset and failure.
 * syncProgress copies byte counts from the tracker into the task, and updateProgress stores them
 * as a download-table row. The state field holds codes 2003 to 2007 set by these methods.
 */
package miui.globalbrowser.download2.engine;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;

import miui.globalbrowser.download2.DownloadStorageHelper;
import miui.globalbrowser.download2.manager.DownloadManager2;
import miui.globalbrowser.download2.multithread.DownloadTaskInfo;
import miui.globalbrowser.exo.download.ExoDownloadTracker;
import miui.globalbrowser.exo.download.ExoHelper;

public class ExoDownloadTask extends AbstractDownloadEngine {

    private Uri uri;
    private ExoDownloadTracker tracker;


    public ExoDownloadTask(Context context, DownloadManager2 manager, DownloadTask task) {
        super(context, manager, task);

        tracker = ExoHelper.getInstance(this.context).getTracker();
    }

    @Override
    public void start() {
        // uri is assigned only here, so syncProgress, stopTask and the listener's URI filter all
        // need start() to have run first.
        uri = Uri.parse(task.url);
        tracker.startDownload(task.fileName, uri, "", downloadListener);
        state = 2003;
    }

    @Override
    public void stop() {
        stopTask();
    }

    private ExoDownloadTracker.Listener downloadListener = new ExoDownloadTracker.Listener() {
        @Override
        public void onError() {
            fail(1, "");
        }


        @Override
        public void onTaskStateChanged(DownloadManager downloadManager,
                                       Download taskState) {

            // The tracker reports every download; only events whose request URI matches this task
            // go further.
            if (!uri.equals(taskState.request.uri)) {
                return;
            }

            // download states reported by the download manager
            switch (taskState.state) {

                case Download.STATE_DOWNLOADING:
                    startObserverTimer();
                    break;
                case Download.STATE_COMPLETED:
                    // Completion also resets, which removes this listener, so later tracker events
                    // for this URI no longer reach this task.
                    syncProgress();
                    completeTask();
                    break;
                case Download.STATE_REMOVING:
                    // A removal resets the task without telling the manager.
                    reset();
                    break;
                case Download.STATE_FAILED:
                    fail(1, "");
                    break;
            }


        }
    };


    @Override
    protected void updateProgress(DownloadTask task) {
        // Byte counts are refreshed before the base class reports progress. The row is written
        // only while the task is not deleted.
        syncProgress();

        super.updateProgress(task);

        if (!this.task.isDeleted()) {
            DownloadStorageHelper.getInstance(this.context).updateDownloadRecord(toRecord(this.task));
        }

    }

    public void stopTask() {
        state = 2004;

        // Any stop reason but none holds the download where it is.
        ExoHelper.getInstance(context).getDownloadManager().setStopReason(uri.toString(), 1);

        completeTask();
    }


    /**
     * Pausing records progress and marks the task resumable, but leaves the ExoPlayer download
     * itself running.
     */
    public void pauseTask() {
        state = 2006;
        syncProgress();
        task.resumable = true;
        manager.onTaskPaused(task);
    }


    @Override
    public void reset() {
        super.reset();

        state = 2005;
        stopObserverTimer();
        tracker.removeListener(downloadListener);
    }


    /**
     * Clears resumable and attempts and records the code. The manager is told before reset
     * detaches the listener.
     */
    public void fail(int errorCode, String errorMessage) {
        state = 2007;
        task.resumable = false;
        task.errorCode = errorCode;
        task.attempts = 0;
        manager.onTaskFailed(task);
        reset();
    }


    /**
     * The manager is told only after reset has removed the listener and stopped the watchdog.
     */
    public void completeTask() {
        reset();
        state = 2005;
        manager.onTaskCompleted(task);
    }


    /** The task as a row of the download table, by the fields MultiThreadsEngine fills. */
    private static DownloadTaskInfo toRecord(DownloadTask task) {
        DownloadTaskInfo info = new DownloadTaskInfo();
        info.id = task.id;
        info.mUrl = task.url;
        info.mFileName = task.fileName;
        info.mLocalFilePath = task.fullPath;
        info.mFileSize = task.totalSize;
        info.mDownloadFileSize = task.downloadedSize;
        info.mDownloadStatus = task.state;
        info.mUserAgent = task.userAgent;
        info.mReferer = task.referer;
        info.mMimeType = task.mimeType;
        return info;
    }

    /**
     * When the tracker knows the download, its byte count becomes both downloadedSize and
     * totalDownloaded. totalSize is estimated from the percentage: 250 bytes at 25 percent gives
     * 1000. A percentage of 0 or below leaves totalSize unchanged.
     */
    protected void syncProgress() {
        Download taskState = tracker.getDownload(uri);

        if (taskState != null) {
            task.downloadedSize = taskState.getBytesDownloaded();
            task.totalDownloaded = task.downloadedSize;
            if (taskState.getPercentDownloaded() > 0) {
                task.totalSize = (long) (taskState.getBytesDownloaded() * 100L / taskState.getPercentDownloaded());
            }
        }
    }


}
