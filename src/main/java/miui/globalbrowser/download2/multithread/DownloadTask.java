/*
 * Pairs a live DownloadTaskInfo with a second info object that callers read. The constructor
 * builds both from the same arguments and hands only the live one to a MultiThreadWorker, so the
 * worker's updates land there. getShadowTaskInfo copies the live fields into the same shadow
 * instance on every call and returns it.
 */
package miui.globalbrowser.download2.multithread;

import android.content.Context;

import java.io.File;

import miui.globalbrowser.download2.engine.MultiThreadsEngine;

public class DownloadTask {
    public DownloadTaskInfo taskInfo;
    // worker
    public IDownloadWorker taskWorker;
    // shadow taskInfo to return to ui or other range
    private DownloadTaskInfo shadowTaskInfo;

    public DownloadTask(Context context, MultiThreadsEngine engine,
            String url, File path, String simpleName,
            String userAgent, String referer, String mimeType, int status) {
        taskInfo = new DownloadTaskInfo(url, path, simpleName, userAgent, referer, mimeType, status);
        // Built from the same arguments as taskInfo, so the shadow matches the starting state even
        // before the first getShadowTaskInfo call.
        shadowTaskInfo = new DownloadTaskInfo(url, path, simpleName, userAgent, referer, mimeType, status);
        taskWorker = new MultiThreadWorker(context, engine, taskInfo);
    }

    public DownloadTaskInfo getShadowTaskInfo() {
        // Only the fields below are refreshed; user agent, referer, MIME type, cover URL, resume
        // counters and the redownload and stop flags keep their construction values.
        // cacheThreadDownloadSize is assigned by reference, so the shadow and live info share one
        // map.
        shadowTaskInfo.mUrl = taskInfo.mUrl;
        shadowTaskInfo.mDir = taskInfo.mDir;
        shadowTaskInfo.mFileName = taskInfo.mFileName;
        shadowTaskInfo.mFileSize = taskInfo.mFileSize;
        shadowTaskInfo.mDownloadFileSize = taskInfo.mDownloadFileSize;
        shadowTaskInfo.mDownloadTotalSize = taskInfo.mDownloadTotalSize;
        shadowTaskInfo.mDownloadSpeed = taskInfo.mDownloadSpeed;
        shadowTaskInfo.mPercent = taskInfo.mPercent;
        shadowTaskInfo.isSuccess = taskInfo.isSuccess;
        shadowTaskInfo.mErrorType = taskInfo.mErrorType;
        shadowTaskInfo.cacheThreadDownloadSize = taskInfo.cacheThreadDownloadSize;
        shadowTaskInfo.mDownloadStatus = taskInfo.mDownloadStatus;
        shadowTaskInfo.mLocalFilePath = taskInfo.mLocalFilePath;
        shadowTaskInfo.isSupportConDownload = taskInfo.isSupportConDownload;
        shadowTaskInfo.mFileNameTail = taskInfo.mFileNameTail;
        shadowTaskInfo.id = taskInfo.id;
        shadowTaskInfo.mCreateTime = taskInfo.mCreateTime;
        shadowTaskInfo.mLastModifiedTime = taskInfo.mLastModifiedTime;
        shadowTaskInfo.mOrderTime = taskInfo.mOrderTime;
        return shadowTaskInfo;
    }
}
