package miui.globalbrowser.download2.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import miui.globalbrowser.common.util.GlobalContext;
import miui.globalbrowser.download2.DownloadItem;
import miui.globalbrowser.download2.DownloadService;
import miui.globalbrowser.download2.DownloadStorageHelper;
import miui.globalbrowser.download2.engine.DownloadTask;
import miui.globalbrowser.download2.engine.MultiThreadsEngine;
import miui.globalbrowser.download2.multithread.DownloadTaskInfo;

/**
 * The app's download manager. On the service side (init, addTask, pauseTask, ...) it keeps one
 * engine per task of the download table and tells the service (DownloadListener2) of every state
 * change. On the app side it sends commands to DownloadService as startService intents keyed by
 * "service_action" and turns the service's "com.android.browser.download.status" broadcasts into
 * DownloadListener calls.
 */
public class DownloadManager2 {
    private static volatile DownloadManager2 instance;

    private Context context;
    private DownloadListener2 serviceListener;
    private final Map<Integer, MultiThreadsEngine> engines = new LinkedHashMap<>();
    private final List<DownloadListener> listeners = new ArrayList<>();
    private boolean receiverRegistered;

    public static DownloadManager2 getInstance() {
        if (instance == null) {
            synchronized (DownloadManager2.class) {
                if (instance == null) {
                    instance = new DownloadManager2();
                }
            }
        }
        return instance;
    }

    /** Engine-side events, one per task state change; DownloadService implements it. */
    public interface DownloadListener2 {
        void onError(DownloadTask task);

        void onPending(DownloadTask task);

        void onStart(DownloadTask task);

        void onInfoUpdate(DownloadTask task);

        void onPause(DownloadTask task);

        void onCompleted(DownloadTask task);

        void onNetworkMobile(DownloadTask task);

        void onDeleted(DownloadTask task);

        void onTasksRemoved(List<DownloadTask> tasks);

        void onNetworkStateChanged(ConcurrentLinkedQueue<Integer> networkChangeStatus, int currentNetWorkState);

        void onProgress(DownloadTask task);
    }

    /** App-side events, told on the main thread. Sizes come as (total, downloaded, speed). */
    public interface DownloadListener {
        void onStatusWaiting(int downloadId, int status, long totalSize, long downloadedSize, long speed);

        void onProgressUpdate(int downloadId, long speed, long totalSize, long downloadedSize,
                String title, String filePath, boolean redirect, boolean continueDownload);

        void onDownloadsChanged(List<DownloadItem> downloadList);

        void onDownloadsLoaded(List<DownloadItem> downloadList);

        void onStatusComplete(int downloadId, int status, long totalSize, long downloadedSize, long speed);

        void onStatusPaused(int downloadId, int status, long totalSize, long downloadedSize, long speed);

        void onStatusError(int errorCode, int downloadId, int status, long totalSize, long downloadedSize, long speed);

        void onStatusDownloading(int downloadId, int status, long totalSize, long downloadedSize, long speed);

        void onDownloadAdded(DownloadItem item);

        void onDownloadRemoved(int downloadId);
    }

    // ---------------------------------------------------------------- service side

    /** Runs on the service's thread before any command: reads the table back into engines. */
    public synchronized void init(Context context, DownloadListener2 listener) {
        this.context = context.getApplicationContext();
        this.serviceListener = listener;
        DownloadStorageHelper.getInstance(this.context).ensureDownloadDir();
        restoreTasks(false);
    }

    /** Loads every row of the table not loaded yet; with start, unfinished ones are started. */
    public synchronized void restoreTasks(boolean start) {
        for (DownloadTaskInfo saved : DownloadStorageHelper.getInstance(context).getDownloadRecords()) {
            if (engines.containsKey(saved.id)) {
                continue;
            }
            DownloadTask task = newTask(saved.mUrl, new File(saved.mLocalFilePath).getParentFile(),
                    saved.mFileName, saved.mUserAgent, saved.mReferer, saved.mMimeType, saved.id);
            MultiThreadsEngine engine = new MultiThreadsEngine(context, this, task);
            engine.restore(saved);
            engines.put(saved.id, engine);
            if (start && !task.isComplete()) {
                engine.start();
            }
        }
    }

    private static DownloadTask newTask(String url, File dir, String fileName, String userAgent,
            String referer, String mimeType, int id) {
        DownloadTask task = new DownloadTask();
        task.url = url;
        task.directory = dir;
        task.fileName = fileName;
        task.fullPath = new File(dir, fileName).toString();
        task.userAgent = userAgent;
        task.referer = referer == null ? "" : referer;
        task.mimeType = mimeType == null ? "" : mimeType;
        task.id = id;
        return task;
    }

    /**
     * Adds a row for the download, tells the service it is pending and starts it. An id already
     * known restarts that task instead. The task key (a video's cover URL) stays in the row and the task,
     * as do the user agent and referer that the task's requests send.
     */
    public synchronized void addTask(String url, File dir, String title, String mimeType, int errorCode,
            int id, String localPath, String fileName, String taskKey, String userAgent, String referer) {
        if (id > 0 && engines.containsKey(id)) {
            restartTask(id, true);
            return;
        }
        if (dir == null) {
            dir = new File(DownloadStorageHelper.downloadDir);
        }
        dir.mkdirs();
        String name = fileName != null && !fileName.isEmpty() ? fileName : title;
        DownloadTaskInfo row = new DownloadTaskInfo();
        row.mUrl = url;
        row.mFileName = name;
        row.mLocalFilePath = new File(dir, name == null ? "" : name).toString();
        row.mMimeType = mimeType == null ? "" : mimeType;
        row.mCoverUrl = taskKey == null ? "" : taskKey;
        row.mUserAgent = userAgent == null ? "" : userAgent;
        row.mReferer = referer == null ? "" : referer;
        row.mCreateTime = System.currentTimeMillis();
        row.mOrderTime = row.mCreateTime;
        int newId = DownloadStorageHelper.getInstance(context).updateDownloadRecord(row);
        DownloadTask task = newTask(url, dir, name, userAgent, referer, mimeType, newId);
        task.startTime = row.mCreateTime;
        task.coverUrl = row.mCoverUrl;
        MultiThreadsEngine engine = new MultiThreadsEngine(context, this, task);
        engine.getTaskInfo().mCoverUrl = row.mCoverUrl;
        engine.getTaskInfo().mCreateTime = row.mCreateTime;
        engine.getTaskInfo().mOrderTime = row.mOrderTime;
        engines.put(newId, engine);
        if (serviceListener != null) {
            serviceListener.onPending(task);
        }
        engine.start();
    }

    public synchronized void pauseTask(int id) {
        MultiThreadsEngine engine = engines.get(id);
        if (engine != null) {
            engine.stop();
        }
    }

    public synchronized void resumeTask(int id, boolean inMobileCanDownload) {
        MultiThreadsEngine engine = engines.get(id);
        if (engine != null && !engine.getTask().isComplete()) {
            engine.start();
        }
    }

    /** Starts the task again from its first byte, e.g. after it failed. */
    public synchronized void restartTask(int id, boolean inMobileCanDownload) {
        MultiThreadsEngine engine = engines.get(id);
        if (engine != null) {
            engine.reset();
            engine.start();
        }
    }

    public synchronized void pauseAllTasks() {
        for (MultiThreadsEngine engine : engines.values()) {
            if (engine.isDownloading() || engine.isPreparing()) {
                engine.stop();
            }
        }
    }

    public synchronized void resumeAllTasks() {
        for (MultiThreadsEngine engine : engines.values()) {
            if (engine.getTask().isPaused()) {
                engine.start();
            }
        }
    }

    private DownloadTask removeTask(int id, boolean deleteFile) {
        MultiThreadsEngine engine = engines.remove(id);
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(id);
        DownloadStorageHelper.getInstance(context).deleteRecords(ids);
        if (engine == null) {
            return null;
        }
        // Marked deleted first, so the worker's threads neither write the file nor the row again.
        engine.getTaskInfo().mDownloadStatus = 5;
        engine.stop();
        DownloadTask task = engine.getTask();
        task.state = 5;
        if (deleteFile) {
            new File(task.fullPath).delete();
        }
        return task;
    }

    public synchronized void deleteTask(int id, boolean deleteFile) {
        DownloadTask task = removeTask(id, deleteFile);
        if (task != null && serviceListener != null) {
            serviceListener.onDeleted(task);
        }
    }

    public synchronized void deleteTasks(List<Integer> ids, boolean deleteFile) {
        List<DownloadTask> removed = new ArrayList<>();
        for (int id : ids) {
            DownloadTask task = removeTask(id, deleteFile);
            if (task != null) {
                removed.add(task);
            }
        }
        if (serviceListener != null) {
            serviceListener.onTasksRemoved(removed);
        }
        // The service only takes their notifications down: the app's lists drop each row, as
        // for one deleted task.
        for (DownloadTask task : removed) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.android.browser.download.status")
                    .putExtra("id", task.getId()).putExtra("download_status", task.getState()));
        }
    }

    public synchronized List<DownloadTask> getAllTasks() {
        ArrayList<DownloadTask> tasks = new ArrayList<>();
        for (MultiThreadsEngine engine : engines.values()) {
            tasks.add(engine.getTask());
        }
        return tasks;
    }

    public void notifyTaskStarted(DownloadTask task) {
        if (serviceListener != null) {
            serviceListener.onStart(task);
        }
    }

    public void notifyTaskPaused(DownloadTask task) {
        if (serviceListener != null) {
            serviceListener.onPause(task);
        }
    }

    public void notifyTaskCompleted(DownloadTask task) {
        if (serviceListener != null) {
            serviceListener.onCompleted(task);
        }
    }

    public void notifyTaskFailed(DownloadTask task) {
        if (serviceListener != null) {
            serviceListener.onError(task);
        }
    }

    /** Progress moved: the service refreshes the task's notification. */
    public void notifyProgressChanged(DownloadTask task) {
        if (serviceListener != null) {
            serviceListener.onProgress(task);
        }
    }

    /** Sizes and speed of a running task: the service broadcasts them. */
    public void notifyTaskUpdated(DownloadTask task) {
        if (serviceListener != null) {
            serviceListener.onInfoUpdate(task);
        }
    }

    public synchronized void removeListener(DownloadListener2 listener) {
        if (serviceListener == listener) {
            serviceListener = null;
        }
    }

    // ---------------------------------------------------------------- app side

    private static Context appContext(Context context) {
        return context != null ? context.getApplicationContext() : GlobalContext.getContext();
    }

    private static void sendCommand(Context context, Intent intent) {
        appContext(context).startService(intent.setClass(appContext(context), DownloadService.class));
    }

    /** Downloads url into filePath (its folder, named fileName) through DownloadService. */
    public void startDownload(Activity activity, String url, String userAgent, String contentDisposition,
            String mimeType, String referer, long contentLength, String filePath, String fileName) {
        startVideoDownload(activity, url, userAgent, contentDisposition, mimeType, referer, contentLength,
                filePath, fileName, null);
    }

    /** As startDownload; the video's cover URL goes as the item's task key, which the lists show as its cover. */
    public void startVideoDownload(Activity activity, String url, String userAgent, String contentDisposition,
            String mimeType, String referer, long contentLength, String filePath, String fileName, String coverUrl) {
        if (url == null || url.isEmpty()) {
            return;
        }
        DownloadItem item = new DownloadItem();
        item.setUrl(url);
        item.setTitle(fileName);
        item.setFileName(fileName);
        item.setMimeType(mimeType);
        item.setTotalSize(contentLength);
        item.setTaskKey(coverUrl);
        item.setFilePath(filePath != null ? filePath
                : new File(DownloadStorageHelper.downloadDir, fileName).getPath());
        Intent intent = new Intent();
        intent.putExtra("service_action", 3);
        intent.putExtra("download_item", item);
        intent.putExtra("user_agent", userAgent);
        intent.putExtra("referer", referer);
        sendCommand(activity, intent);
    }

    public void pauseTask(Context context, int id) {
        Intent intent = new Intent();
        intent.putExtra("service_action", 4);
        intent.putExtra("id", id);
        sendCommand(context, intent);
    }

    public void resumeTask(Context context, int id, boolean inMobileCanDownload) {
        Intent intent = new Intent();
        intent.putExtra("service_action", 5);
        intent.putExtra("id", id);
        intent.putExtra("in_mobile_can_download", inMobileCanDownload);
        sendCommand(context, intent);
    }

    /** Starts the given downloads again from the beginning; only their ids are read. */
    public void retryTasks(Context context, List<DownloadItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("service_action", 13);
        intent.putExtra("in_mobile_can_download", true);
        intent.putExtra("download_item_list", new ArrayList<>(items));
        sendCommand(context, intent);
    }

    public void deleteDownloads(Context context, ArrayList<Integer> ids, boolean deleteFiles) {
        Intent intent = new Intent();
        intent.putExtra("service_action", 6);
        intent.putExtra("download_id_list", ids);
        intent.putExtra("is_delete_file", deleteFiles);
        sendCommand(context, intent);
    }

    /** Asks the service for all downloads; they come back through onDownloadsLoaded. */
    public void loadDownloads() {
        Intent intent = new Intent();
        intent.putExtra("service_action", 18);
        sendCommand(null, intent);
    }

    /** Has the service read the table back (after the app starts). */
    public void loadTasks() {
        Intent intent = new Intent();
        intent.putExtra("service_action", 16);
        sendCommand(null, intent);
    }

    public void resumeTasks() {
        Intent intent = new Intent();
        intent.putExtra("service_action", 8);
        sendCommand(null, intent);
    }

    public void addListener(DownloadListener listener) {
        synchronized (listeners) {
            if (!receiverRegistered) {
                IntentFilter filter = new IntentFilter("com.android.browser.download.status");
                LocalBroadcastManager.getInstance(GlobalContext.getContext()).registerReceiver(statusReceiver, filter);
                receiverRegistered = true;
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(DownloadListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private List<DownloadListener> listenersCopy() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    public static DownloadItem toItem(DownloadTask task) {
        DownloadItem item = new DownloadItem();
        item.setId(task.id);
        item.setUrl(task.url);
        item.setTitle(task.fileName);
        item.setFileName(task.fileName);
        item.setFilePath(task.fullPath);
        item.setLocalPath(task.fullPath);
        item.setMimeType(task.mimeType);
        item.setTaskKey(task.coverUrl);
        item.setTotalSize(task.totalSize);
        item.setDownloadedSize(task.getDownloadedBytes());
        item.setStatus(task.state);
        item.setErrorCode(task.errorCode);
        item.setSpeed(task.speed);
        item.setCreateTime(task.startTime);
        item.setLastModified(task.endTime);
        item.setContinueDownload(task.enabled);
        return item;
    }

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Object list = intent.getSerializableExtra("download_item_list");
            if (list instanceof List) {
                List<DownloadItem> items = new ArrayList<>();
                for (Object task : (List<?>) list) {
                    items.add(toItem((DownloadTask) task));
                }
                for (DownloadListener l : listenersCopy()) {
                    l.onDownloadsLoaded(items);
                }
                return;
            }
            int id = intent.getIntExtra("id", -1);
            if (id < 0) {
                return;
            }
            int status = intent.getIntExtra("download_status", -1);
            long total = intent.getLongExtra("total_size", -1);
            long downloaded = intent.getLongExtra("downloaded_size", -1);
            long speed = intent.getLongExtra("download_speed", -1);
            int errorCode = intent.getIntExtra("error_code", -1);
            for (DownloadListener l : listenersCopy()) {
                switch (status) {
                    case -1:
                        if (downloaded >= 0) {
                            l.onProgressUpdate(id, speed, total, downloaded, intent.getStringExtra("filename"),
                                    intent.getStringExtra("localuri"), intent.getBooleanExtra("redirect", false),
                                    intent.getBooleanExtra("continue_download", true));
                        }
                        break;
                    case 0:
                        l.onStatusWaiting(id, status, total, downloaded, speed);
                        break;
                    case 1:
                        l.onStatusDownloading(id, status, total, downloaded, speed);
                        break;
                    case 2:
                    case 6:
                        l.onStatusPaused(id, status, total, downloaded, speed);
                        break;
                    case 3:
                        l.onStatusComplete(id, status, total, downloaded, speed);
                        break;
                    case 4:
                        l.onStatusError(errorCode, id, status, total, downloaded, speed);
                        break;
                    case 5:
                        l.onDownloadRemoved(id);
                        break;
                    case 8:
                        DownloadTask task = (DownloadTask) intent.getSerializableExtra("download_task_item");
                        if (task != null) {
                            l.onDownloadAdded(toItem(task));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    public void requestDownloadList() {
        loadDownloads();
    }

    public void queryDownloads() {
        loadDownloads();
    }

    public void onTaskPaused(DownloadTask task) {
        notifyTaskPaused(task);
    }

    public void onTaskCompleted(DownloadTask task) {
        notifyTaskCompleted(task);
    }

    public void onTaskFailed(DownloadTask task) {
        notifyTaskFailed(task);
    }
}
