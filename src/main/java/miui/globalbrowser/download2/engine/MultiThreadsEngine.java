package miui.globalbrowser.download2.engine;

import android.content.Context;

import java.io.File;

import miui.globalbrowser.download2.DownloadStorageHelper;
import miui.globalbrowser.download2.manager.DownloadManager2;
import miui.globalbrowser.download2.multithread.DownloadTaskInfo;
import miui.globalbrowser.download2.multithread.MultiThreadWorker;

/**
 * The engine of one plain (non-HLS) download: it runs the task through a MultiThreadWorker, which
 * fetches byte ranges on several threads, and turns the worker's notices into task states that
 * are saved to the download table and passed on to the manager.
 */
public class MultiThreadsEngine extends AbstractDownloadEngine {
    private final miui.globalbrowser.download2.multithread.DownloadTask workerTask;

    public MultiThreadsEngine(final Context context, final DownloadManager2 manager, final DownloadTask task) {
        super(context, manager, task);
        workerTask = new miui.globalbrowser.download2.multithread.DownloadTask(context, this,
                task.url, task.directory, task.fileName, task.userAgent, task.referer, task.mimeType, task.state);
        workerTask.taskInfo.id = task.id;
    }

    /** The live info the worker writes, kept in the download table. */
    public DownloadTaskInfo getTaskInfo() {
        return workerTask.taskInfo;
    }

    public DownloadTask getTask() {
        return task;
    }

    @Override
    public void start() {
        workerTask.taskWorker.startDownload();
    }

    @Override
    public void stop() {
        workerTask.taskWorker.pauseDownload();
    }

    @Override
    public void reset() {
        super.reset();
        workerTask.taskWorker.reset();
        workerTask.taskInfo.reset();
        task.reset();
    }

    /**
     * Takes over a row read back from the download table: sizes, saved thread ranges and state,
     * so the next start goes on from the saved ranges. A row left downloading or waiting by a
     * stopped process comes back paused.
     */
    public void restore(DownloadTaskInfo saved) {
        DownloadTaskInfo info = workerTask.taskInfo;
        info.id = saved.id;
        info.mFileName = saved.mFileName;
        info.mLocalFilePath = saved.mLocalFilePath;
        info.mFileSize = saved.mFileSize;
        info.mDownloadFileSize = saved.mDownloadFileSize;
        info.mDownloadTotalSize = saved.mDownloadTotalSize;
        info.cacheThreadDownloadSize.clear();
        info.cacheThreadDownloadSize.putAll(saved.cacheThreadDownloadSize);
        info.mUserAgent = saved.mUserAgent;
        info.mReferer = saved.mReferer;
        info.mMimeType = saved.mMimeType;
        info.mCoverUrl = saved.mCoverUrl;
        info.mCreateTime = saved.mCreateTime;
        info.mLastModifiedTime = saved.mLastModifiedTime;
        info.mOrderTime = saved.mOrderTime;
        int restored = saved.mDownloadStatus == 1 || saved.mDownloadStatus == 0 ? 2 : saved.mDownloadStatus;
        syncTask(info, restored);
        task.startTime = saved.mCreateTime;
        task.finished = restored == 3;
    }

    /** Copies what the worker learned into the task the manager and the service read. */
    private void syncTask(DownloadTaskInfo info, int newState) {
        info.mDownloadStatus = newState;
        task.state = newState;
        task.id = info.id;
        task.url = info.mUrl;
        task.fileName = info.mFileName;
        task.fullPath = info.mLocalFilePath;
        task.totalSize = info.mFileSize;
        task.downloadedSize = info.mDownloadFileSize;
        // The bytes received so far, before the worker's file buffer reaches the disk.
        task.totalDownloaded = info.mDownloadTotalSize;
        task.speed = info.mDownloadSpeed;
        task.progress = info.mPercent;
        task.errorCode = info.mErrorType;
        task.resumable = info.isSupportConDownload;
        task.enabled = info.isSupportConDownload;
        task.mimeType = info.mMimeType;
        task.coverUrl = info.mCoverUrl;
        task.segments = info.cacheThreadDownloadSize;
    }

    private void saveRecord(DownloadTaskInfo info) {
        if (!info.isDeleted()) {
            DownloadStorageHelper.getInstance(context).updateDownloadRecord(info);
        }
    }

    public void notifyDownloadStart(DownloadTaskInfo info) {
        if (info.isDeleted()) {
            return;
        }
        state = 2003;
        if (task.startTime == 0) {
            task.startTime = System.currentTimeMillis();
        }
        syncTask(info, 1);
        manager.notifyTaskStarted(task);
    }

    public void notifyDownloadPaused(DownloadTaskInfo info) {
        if (info.isDeleted()) {
            return;
        }
        state = 2005;
        syncTask(info, 2);
        saveRecord(info);
        manager.notifyTaskPaused(task);
    }

    public void notifyDownloadCompleted(DownloadTaskInfo info) {
        state = 2006;
        task.endTime = System.currentTimeMillis();
        info.mOrderTime = task.endTime;
        syncTask(info, 3);
        task.finished = true;
        saveRecord(info);
        manager.notifyTaskCompleted(task);
    }

    public void notifyDownloadError(DownloadTaskInfo info) {
        if (info.isDeleted()) {
            return;
        }
        state = 2007;
        syncTask(info, 4);
        saveRecord(info);
        manager.notifyTaskFailed(task);
    }

    public void notifyDownloadPercent(DownloadTaskInfo info) {
        syncTask(info, info.mDownloadStatus);
        manager.notifyProgressChanged(task);
    }

    public void notifyDownloadSpeed(DownloadTaskInfo info) {
        syncTask(info, info.mDownloadStatus);
        manager.notifyTaskUpdated(task);
    }

    /**
     * Returns the name unchanged when no file of that name is in the directory, else the first
     * free "name-N.ext" (N from 1).
     */
    public String renameIfFileNameRepeat(File dir, String fileName) {
        if (dir == null || !new File(dir, fileName).exists()) {
            return fileName;
        }
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        for (int i = 1; ; i++) {
            String candidate = base + "-" + i + ext;
            if (!new File(dir, candidate).exists()) {
                return candidate;
            }
        }
    }
}
