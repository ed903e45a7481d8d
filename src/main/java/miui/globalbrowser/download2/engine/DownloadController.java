/*
 * Builds two DownloadTask objects from the same arguments. The engine receives taskCopy and
 * updates it, while the other task is the one callers get back from syncTask, which copies the
 * engine's figures into it. The engine type is chosen from the parsed URL when the controller is
 * built.
 */
package miui.globalbrowser.download2.engine;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import miui.globalbrowser.download.FileTypeUtils;
import miui.globalbrowser.download2.manager.DownloadManager2;

/**
 * Pairs a task with its engine. HLS URIs go to ExoDownloadTask and all others to
 * MultiThreadsEngine.
 */
public class DownloadController {

    /**
     * The instance the engine writes to while it downloads.
     */
    public DownloadTask taskCopy;
    /**
     * Handed out by syncTask. The engine never holds it, so it only changes when syncTask runs.
     */
    private DownloadTask task;
    public TaskController engine;

    public DownloadController(final Context context, final DownloadManager2 manager,
            String url, File directory, String fileName, String userAgent, String referer, String mimeType, int type) {
        // The type argument is stored in each task's state field.
        taskCopy = new DownloadTask(url, directory, fileName, userAgent, referer, mimeType, type);
        task = new DownloadTask(url, directory, fileName, userAgent, referer, mimeType, type);

        final Uri uri = Uri.parse(url);
        if (FileTypeUtils.isHlsUri(uri)) {
            engine = new ExoDownloadTask(context, manager, taskCopy);
        } else {
            engine = new MultiThreadsEngine(context, manager, taskCopy);
        }
    }

    /**
     * Copies field by field and returns task. segments is shared by reference. userAgent, referer,
     * mimeType, paused, finished, attempts and tag are not copied.
     */
    public DownloadTask syncTask() {
        // Call this before reading the returned task to see the engine's latest figures. It
        // returns the same instance every time, so any earlier reference also sees the update.
        task.url = taskCopy.url;
        task.directory = taskCopy.directory;
        task.fileName = taskCopy.fileName;
        task.totalSize = taskCopy.totalSize;
        task.downloadedSize = taskCopy.downloadedSize;
        task.totalDownloaded = taskCopy.totalDownloaded;
        task.speed = taskCopy.speed;
        task.progress = taskCopy.progress;
        task.resumable = taskCopy.resumable;
        task.errorCode = taskCopy.errorCode;
        task.segments = taskCopy.segments;
        task.state = taskCopy.state;
        task.fullPath = taskCopy.fullPath;
        task.enabled = taskCopy.enabled;
        task.retryCount = taskCopy.retryCount;
        task.id = taskCopy.id;
        task.startTime = taskCopy.startTime;
        task.endTime = taskCopy.endTime;
        task.lastModified = taskCopy.lastModified;
        task.etag = taskCopy.etag;
        return task;
    }

    public boolean isHlsEngine() {
        return engine instanceof ExoDownloadTask;
    }
}
