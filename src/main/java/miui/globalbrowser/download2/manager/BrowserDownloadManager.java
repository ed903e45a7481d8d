/*
 * Connects the browser UI to DownloadService in both directions. Requests go out as intents to the
 * service, each tagged with a numeric "service_action" code: 3 starts, 5 resumes, 4 pauses, 13
 * restarts, 6 removes and 18 asks for the task list. Replies come back as in-process broadcasts on
 * "com.android.browser.download.status". A receiver decodes their extras and passes each event to
 * every registered DownloadCallback, or shows a toast. One shared instance holds the callback list
 * and the last converted task list, and its constructor registers the receiver and creates the
 * notification channel before any request is sent.
 */
package miui.globalbrowser.download2.manager;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import miui.globalbrowser.common.util.GlobalContext;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.download.DownloadUtils;
import miui.globalbrowser.download.R;
import miui.globalbrowser.download2.DownloadInfo;
import miui.globalbrowser.download2.DownloadItem;
import miui.globalbrowser.download2.DownloadService;
import miui.globalbrowser.download2.DownloadStorageHelper;
import miui.globalbrowser.download2.FileTypes;
import miui.globalbrowser.download2.engine.DownloadTask;
import miui.globalbrowser.download2.multithread.DownloadTaskInfo;

public class BrowserDownloadManager {
    /**
     * Marked volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed manager, not a partly written one.
     */
    private static volatile BrowserDownloadManager mInstance;
    /**
     * The application context, not an Activity, so this long-lived instance never keeps a screen
     * alive; requests that need an Activity take it as a parameter instead.
     */
    private Context mContext;

    /**
     * Sentinel for an unknown length; it matches the -1 the receiver uses as default when a size
     * extra is missing.
     */
    public static long FILE_SIZE_UNKNOWN = -1;
    /**
     * Replaced on each public startDownload call and holds only the most recent request's fields.
     */
    public DownloadInfo downloadInfo;
    /**
     * Last task list converted from a list broadcast; each new list replaces it whole.
     */
    private List<DownloadInfo> infos = new ArrayList<>();

    /**
     * Callbacks are told of events in registration order. A callback that registers or unregisters
     * from inside one of its own methods changes the list during the loop, and the for-each then
     * throws ConcurrentModificationException.
     */
    private ArrayList<DownloadCallback> mDownloadCallbacks = new ArrayList<>();
    private File file = null;
    private File changePathFile = null;

    /**
     * GlobalContext must already hold a context before the first getInstance call, or this throws.
     * Creating a second instance would register a second receiver, and each event would reach that
     * instance's callbacks as well.
     */
    public BrowserDownloadManager() {
        mContext = GlobalContext.getContext().getApplicationContext();
        registerReceiver();
        createNotificationChannel();
    }

    /**
     * Get the singleton instance of download manager
     *
     * @return the instance
     */
    public static BrowserDownloadManager getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each building a manager and registering
        // two receivers.
        if (null == mInstance) {
            synchronized(BrowserDownloadManager.class) {
                if (null == mInstance) {
                    mInstance = new BrowserDownloadManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed and keeps it running while the binding lasts.
     * The connection only logs, so the binding serves to keep the service alive, not to make calls
     * on it.
     */
    public void bindServiceForAliveInBackground() {
        mContext.bindService(new Intent(mContext, DownloadService.class), mConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Entry point for a download chosen in the UI. An empty or null url stops here with nothing
     * sent to the service. Otherwise the file type and the corrected MIME type are both derived
     * from filename, and the request goes through doSelectDownloadWay and doSelfDownload to the
     * private startDownload.
     */
    public void startDownload(final Activity activity, final String url, final String userAgent, final String contentDisposition,
                             final String mimeType, final String referer, long contentLength, final String savePath, String filename) {
        LogUtil.e("MintBrowserDownload", "BrowserDownloadManager.startExcute()");
        if (TextUtils.isEmpty(url)) {
            showUrlEmptyToast();
            LogUtil.e("MintBrowserDownload", "BrowserDownloadManager.startExcute() : url ==null ");
            return;
        }
        // The type comes from the file name, so a name without a recognised extension gets
        // whatever default FileTypes returns, whatever the MIME type says.
        int downloadType = FileTypes.getFileType(filename);
        downloadInfo = new DownloadInfo();
        downloadInfo.setMimeType(DownloadUtils.correctMimeType(mimeType, filename));
        downloadInfo.setFileName(filename);
        downloadInfo.setDownloadUrl(url);
        downloadInfo.setDownloadType(downloadType);
        downloadInfo.setUserAgent(userAgent);

        doSelectDownloadWay(activity, userAgent, contentDisposition, referer, downloadInfo, savePath);
    }

    public void showConfirmResumeDownloadDialog(List<Integer> taskIds, boolean breakPointEnable, int status,
                                                 long downloadedBytes, long totalSize, long speed) {
    }


    /**
     * Sends every request to the built-in downloader.
     */
    private void doSelectDownloadWay(Activity activity, String ua, String contentDisposition, String referer, DownloadInfo downloadInfo, String savePath) {
        doSelfDownload(activity, ua, referer, downloadInfo, savePath);
    }

    /**
     * Builds a new DownloadInfo whose constructor takes savePath, user agent and referer. The MIME
     * type and file name tail are copied over separately, so any field not copied here is lost
     * before the service sees it.
     */
    private void doSelfDownload(Activity activity, String ua, String referer, DownloadInfo downloadInfo, String savePath) {
        String downloadUrl = downloadInfo.getDownloadUrl();
        String filename = downloadInfo.getFileName();
        String mimeType = downloadInfo.getMimeType();
        int fileNameLast = downloadInfo.getFileNameTail();
        DownloadInfo info = new DownloadInfo(downloadUrl, filename, savePath, ua, referer);
        info.setMimeType(mimeType);
        LogUtil.d("MintBrowserDownload","DownloadStorageHelper.downloadDir+File.separator+filename===" + DownloadStorageHelper.downloadDir + File.separator + filename);
        info.setFileNameTail(fileNameLast);
        startDownload(activity, info);
    }

    /**
     * The download folder is created first so that it exists before the service starts writing.
     * Action 3 asks the service to start a new download from the DownloadItem extra.
     */
    private void startDownload(Activity activity, DownloadInfo downloadInfo) {
        makeDirectory();

        Intent intent = new Intent(activity, DownloadService.class);
        intent.putExtra("service_action", 3);
        // The service takes the download as a DownloadItem: the info's local path is the file's.
        DownloadItem item = new DownloadItem(downloadInfo.getDownloadUrl(), downloadInfo.getFileName(),
                downloadInfo.getLocalFilePath(), downloadInfo.getMimeType(), downloadInfo.getLocalFilePath());
        item.setFileName(downloadInfo.getFileName());
        intent.putExtra("download_item", item);
        // User agent and referer travel as separate extras, next to the item.
        intent.putExtra("user_agent", downloadInfo.getUserAgent());
        intent.putExtra("referer", downloadInfo.getReferer());
        // The Activity starts the service, so this path needs a live Activity, unlike resume and
        // pause, which accept any Context.
        activity.startService(intent);

        startDownloadAnimation(activity);

        LogUtil.i("MintBrowserDownload","BrwoserDownloadManager.startDownload(),start download from UI dialog confirm ");
        // Tells in-process listeners that a start was requested. It is sent right after
        // startService returns, before the service has necessarily begun the transfer.
        Intent intentBroad = new Intent(ACTION_DOWNLOAD_START);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentBroad);
    }

    private void showUrlEmptyToast() {

    }

    private void startDownloadAnimation(Activity activity) {

    }

    /**
     * Action 5 resumes the task with this id. isConfirm is sent as in_mobile_can_download, telling
     * the service whether the user has accepted continuing over mobile data. The folder is ensured
     * first because the resumed task writes again.
     */
    public void resumeDownload(Context context, int id, boolean isConfirm) {
        makeDirectory();

        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("service_action", 5);
        intent.putExtra("id", id);
        intent.putExtra("in_mobile_can_download", isConfirm);
        context.startService(intent);
    }

    /**
     * Action 4 pauses one task by id. It writes nothing, so no folder check is needed.
     */
    public void pauseDownload(Context context, int id) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("service_action", 4);
        intent.putExtra("id", id);
        context.startService(intent);
    }

    /**
     * The folder is ensured even when the list is empty, and an empty list then returns without
     * sending anything. A null list throws at size(). Mobile data is always allowed for a restart.
     */
    public void redownload(final Context context, final List<DownloadInfo> selectedItems) {
        makeDirectory();

        if (selectedItems.size() <= 0) {
            return;
        }

        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("service_action", 13);
        intent.putExtra("in_mobile_can_download", true);
        // The service restarts DownloadItems and reads only their ids.
        ArrayList<DownloadItem> items = new ArrayList<>();
        for (DownloadInfo info : selectedItems) {
            DownloadItem item = new DownloadItem();
            item.setId(info.getDownloadId());
            items.add(item);
        }
        intent.putExtra("download_item_list", items);
        context.startService(intent);
    }

    /**
     * Action 6 removes every listed id in a single request. deleteFile tells the service whether
     * to delete the files on disk as well as the task entries.
     */
    public void removeDownloads(Context context, ArrayList<Integer> ids, boolean deleteFile) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("service_action", 6);
        intent.putExtra("download_id_list", (ArrayList<Integer>)ids);
        intent.putExtra("is_delete_file", deleteFile);
        context.startService(intent);
    }

    /**
     * Creates the download folder and its parent when the folder is missing. The results of mkdirs
     * are not checked, so this method does not report a folder it could not create.
     */
    private void makeDirectory() {
        if (!(new File(DownloadStorageHelper.downloadDir)).exists()) {
            if (!(new File(DownloadStorageHelper.downloadDir)).getParentFile().exists()) {
                (new File(DownloadStorageHelper.downloadDir)).getParentFile().mkdirs();
            }
            (new File(DownloadStorageHelper.downloadDir)).mkdirs();
        }
    }

    private Handler mNotifyHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The message object must be a List<DownloadInfo>; it goes to the same callback
                // loop that list broadcasts use.
                case MSG_NOTIFY_DOWNLOADINFO:
                    List<DownloadInfo> downloadInfos = (List<DownloadInfo>) msg.obj;
                    onDownloadUpdateData(downloadInfos);
                    break;
            }
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast throws ClassCastException if the binder is not DownloadService's
            // LocalBinder.
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            LogUtil.i("MintBrowserDownload","onServiceConnected bind download service !");
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * LocalBroadcastManager only delivers broadcasts sent inside this app's process, and delivers
     * them on the main thread.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.browser.download.status");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDownloadStatusReceiver, filter);
    }

    /**
     * Checks in a fixed order: the no-wifi flag, then a task list, then a missing id, then the
     * mobile-network flag, and only then the per-status switch. The first check that matches ends
     * the handling.
     */
    BroadcastReceiver mDownloadStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("com.android.browser.download.status")) {
                // Filled only when the extras carry a full task list.
                List<DownloadTask> downloadInfos = null;
                if (intent.getExtras() != null)
                    downloadInfos = (ArrayList<DownloadTask>) intent.getExtras().getSerializable("download_item_list");

                // 获取广播中的extras
                int id = intent.getIntExtra("id", -1);
                // Each numeric extra defaults to -1, so -1 later means the sender did not supply
                // it.
                long currentDownloadSize = intent.getLongExtra("downloaded_size", -1);
                int status = intent.getIntExtra("download_status", -1);
                long totalSize = intent.getLongExtra("total_size", -1);
                long currentSpeed = intent.getLongExtra("download_speed", -1);
                String filename = intent.getStringExtra("filename");
                String localuri = intent.getStringExtra("localuri");
                boolean redirect = intent.getBooleanExtra("redirect", false);

                // Defaults to true when absent and is passed only to onDownloadSpeedChanged.
                boolean waitAddToList = intent.getBooleanExtra("continue_download", true);
                int errorCode = intent.getIntExtra("error_code", -1);
                intent.getIntExtra("downloaded_size", -1);
                // Null when the extra is absent. A Serializable of any other type throws
                // ClassCastException here.
                ConcurrentLinkedQueue<Integer> taskIds = (ConcurrentLinkedQueue<Integer>) intent.getSerializableExtra("download_id_list");

                // Copied into a list only so it can be logged.
                ArrayList<Integer> ids = new ArrayList<>();
                if (taskIds != null) {
                    for (Integer downloadid : taskIds) {
                        ids.add(downloadid);
                    }
                }
                LogUtil.d("MintBrowserDownload", "BrowserDownloadManager.onReceive.taskIds : " + taskIds);

                boolean wifiNoConnection = intent.getBooleanExtra("wifi_no_connection", false);

                LogUtil.i("MintBrowserDownload","BrowserDownloadManager.wifiNoConnection : " + wifiNoConnection + " ids : " + ids);
                // The no-wifi flag wins over everything else in the same broadcast, so any list or
                // status it carries is dropped and only a toast appears.
                if (wifiNoConnection) {
                    onWifiDisconnected();
                    return;
                }

                // A list broadcast replaces the cached list and goes to onDownloadUpdateData; its
                // single-task extras are ignored.
                if (downloadInfos != null) {
                    infos = downloadtaskInfo2downloadInfo(downloadInfos);
                    onDownloadUpdateData(infos);
                    return;
                }

                // With no id extra, id is -1 and the broadcast is ignored.
                if (id < 0) {
                    return;
                }

                // success, error, paused, canceled, waiting
                if (status == 3 ||
                        status == 4 ||
                        status == 2 ||
                        status == 6 ||
                        status == 0) {
                    // Logged only for the terminal and waiting states; it has no effect on
                    // dispatch.
                    LogUtil.d("MintBrowserDownload", String.format(
                            "DownloadStatusReceiver.onReceive(): id=%d status=%s downloadedSize=%d ", id, DownloadTaskInfo.statusToString(status), currentDownloadSize));
                }

                // 如果是流量，则弹提示
                if (intent.getBooleanExtra("network_in_mobile", false)) {
                    // On mobile data the status switch is skipped, so callbacks get no status
                    // event for this broadcast; the task id goes to the resume-confirmation path,
                    // with resuming from a break point marked as not enabled.
                    onMobileConnected(id, status, totalSize,currentDownloadSize, currentSpeed);

                    LogUtil.i("MintBrowserDownload", "BrowserDownloadManager.DownloadStatusReceiver.onReceive(): in mobile start download");
                    return;
                }

                // Each status maps to one callback. Canceled (6) is reported as paused, and
                // callbacks tell the two apart by the status argument. A missing status (-1)
                // counts as a progress update, and any other value, for example 5, is ignored.
                switch (status) {
                    // error
                    case 4:
                        onDownloadError(errorCode, id, status,  totalSize, currentDownloadSize, currentSpeed);
                        break;

                    // canceled
                    case 6:
                        // Callbacks receive status 6 here, which separates a cancel from a pause.
                        onDownloadPaused(id, status,  totalSize, currentDownloadSize, currentSpeed);
                        break;

                    // waiting
                    case 0:
                        onDownloadWaiting(id, status,  totalSize, currentDownloadSize, currentSpeed);
                        break;

                    // paused
                    case 2:
                        onDownloadPaused(id, status,  totalSize, currentDownloadSize, currentSpeed);
                        break;

                    // progress update
                    case -1:
                        // A progress broadcast without downloaded_size is dropped. For example, id
                        // 7 with downloaded_size 1024 and no status reaches
                        // onDownloadSpeedChanged; id 7 with neither extra does nothing.
                        if (currentDownloadSize >= 0) {
                            onDownloadSpeedChanged(id, currentSpeed, totalSize, currentDownloadSize, filename, localuri, redirect, waitAddToList);
                        }
                        break;
                    // downloading
                    case 1:
                        onDownloading(id, status,  totalSize, currentDownloadSize, currentSpeed);
                        break;

                    // success
                    case 3:
                        onDownloadCompleted(id, status, totalSize, currentDownloadSize, currentSpeed);
                        break;
                }
            }
        }
    };

    /**
     * Each helper below calls the matching method on every registered callback, in registration
     * order, with its arguments unchanged.
     */
    private void onDownloading(int id, int status, long totalSize, long downloadedSize, final long downloadSpeed) {
        for(DownloadCallback callback : mDownloadCallbacks) {
            callback.onDownloading(id, status,  totalSize, downloadedSize, downloadSpeed);
        }
    }

    private void onDownloadPaused(int id, int status, long totalSize, long downloadedSize, final long downloadSpeed) {
        for(DownloadCallback callback : mDownloadCallbacks) {
            callback.onDownloadPaused(id, status,  totalSize, downloadedSize, downloadSpeed);
        }
    }

    private void onDownloadWaiting(int id, int status, long totalSize, long downloadedSize, final long downloadSpeed) {
        for(DownloadCallback callback : mDownloadCallbacks) {
            callback.onDownloadWaiting(id, status,  totalSize, downloadedSize, downloadSpeed);
        }
    }

    private void onDownloadCompleted(int id, int status, long totalSize, long downloadedSize, final long downloadSpeed) {
        for(DownloadCallback callback : mDownloadCallbacks) {
            callback.onDownloadCompleted(id, status,  totalSize, downloadedSize, downloadSpeed);
        }
    }

    /**
     * Speed comes second here, unlike the other helpers, which pass it last.
     */
    private void onDownloadSpeedChanged(int id, long downloadSpeed, long totalSize,
                                        long downloadedSize, String filename, String localuri, boolean redirect, boolean waitAddToList) {
        for(DownloadCallback callback : mDownloadCallbacks) {
            callback.onDownloadSpeedChanged(id, downloadSpeed, totalSize, downloadedSize, filename, localuri, redirect, waitAddToList);
        }
    }

    private void onDownloadUpdateData(final List<DownloadInfo> infos) {
        for(DownloadCallback callback : mDownloadCallbacks) {
            callback.onDownloadUpdateData(infos);
        }
    }

    /**
     * Callbacks hear about the error before the toast. Codes 3 and 6 share the network message,
     * and codes not listed, such as 4, 10 or -1, show no toast.
     */
    private void onDownloadError(int errorCode, int id, int status, long totalSize, long downloadedSize, final long downloadSpeed) {
        for(DownloadCallback callback : mDownloadCallbacks) {
            callback.onDownloadError(errorCode, id, status,  totalSize, downloadedSize, downloadSpeed);
        }

        switch (errorCode) {
            case 1:
                SafeToast.makeText(mContext, mContext.getString(R.string.download_failed_system_error), Toast.LENGTH_SHORT).show();
                break;
            case 2:
                SafeToast.makeText(mContext, mContext.getString(R.string.download_error_io), Toast.LENGTH_SHORT).show();
                break;
            case 3:
                SafeToast.makeText(mContext, mContext.getString(R.string.download_error_network), Toast.LENGTH_SHORT).show();
                break;
            case 5:
                SafeToast.makeText(mContext, mContext.getString(R.string.download_error_url_invalid), Toast.LENGTH_SHORT).show();
                break;
            case 6:
                SafeToast.makeText(mContext, mContext.getString(R.string.download_error_network), Toast.LENGTH_SHORT).show();
                break;
            case 7:
                SafeToast.makeText(mContext, mContext.getString(R.string.download_no_memory), Toast.LENGTH_SHORT).show();
                break;
            case 8:
                SafeToast.makeText(mContext, mContext.getString(R.string.download_sdcard_no_space), Toast.LENGTH_SHORT).show();
                break;
            case 9:
                SafeToast.makeText(mContext, mContext.getString(R.string.download_fail_dir), Toast.LENGTH_SHORT).show();
                break;
            case 11:
                SafeToast.makeText(mContext, mContext.getString(R.string.le_download_failed_server_error), Toast.LENGTH_SHORT).show();
                break;
        }
    }


    /**
     * Only a toast; callbacks are not told about the lost connection.
     */
    private void onWifiDisconnected() {
        SafeToast.makeText(mContext, mContext.getString(R.string.le_network_chagne_to_none), Toast.LENGTH_SHORT).show();
    }

    /**
     * Wraps the single task id in a list so it fits the multi-task confirmation method.
     */
    private void onMobileConnected(int taskId, int status, long totalSize, long downloadedSize, final long downloadSpeed) {
        List<Integer> taskIds = new ArrayList<>();
        taskIds.add(taskId);
        showConfirmResumeDownloadDialog(taskIds, false, status, totalSize, downloadedSize, downloadSpeed);
    }

    /**
     * contains uses equals, so a callback already in the list is not added a second time and will
     * not get each event twice.
     */
    public void registerDownloadCallback(DownloadCallback callback) {
        if(mDownloadCallbacks != null && !mDownloadCallbacks.contains(callback)) {
            mDownloadCallbacks.add(callback);
        }
    }

    /**
     * Removing a callback that was never registered does nothing.
     */
    public void unregisterDownloadCallback(DownloadCallback callback) {
        if(mDownloadCallbacks != null && mDownloadCallbacks.contains(callback)) {
            mDownloadCallbacks.remove(callback);
        }
    }

    /**
     * For events from the status broadcast, these methods run on the main thread, because
     * LocalBroadcastManager delivers there; slow work in them holds up later broadcasts.
     */
    public interface DownloadCallback {
        void onDownloading(int id, int status, long totalSize, long downloadedSize,
                                  long downloadSpeed);
        void onDownloadPaused(int id, int status, long totalSize, long downloadedSize,
                                    long downloadSpeed);
        void onDownloadWaiting(int id, int status, long totalSize, long downloadedSize,
                                     long downloadSpeed);

        void onDownloadSpeedChanged(int id, long downloadSpeed, long totalSize, long downloadedSize,
                                        String filename, String localuri, boolean redirect, boolean waitAddToList);
        void onDownloadCompleted(int id, int status, long totalSize, long downloadedSize, long downloadSpeed);
        void onDownloadError(int errorCode, int id, int status, long totalSize, long downloadedSize,
                                          long downloadSpeed);
        void onDownloadUpdateData(List<DownloadInfo> infos);
    }

    /**
     * Action 18 asks the service for its tasks. Nothing comes back from this call; a list reaches
     * callbacks only through the download_item_list extra of the status broadcast.
     */
    public void getDownloadInfos() {
        Intent intent = new Intent(mContext, DownloadService.class);
        intent.putExtra("service_action", 18);
        mContext.startService(intent);
    }

    /**
     * Converts each task to a DownloadInfo and sorts completed and unfinished entries separately.
     * It returns unfinished entries first, oldest start first, followed by completed entries,
     * newest end first. For example, unfinished tasks started at 50 and 20 and finished tasks
     * ended at 100, 300 and 200 come out as 20, 50, 300, 200, 100.
     */
    public List<DownloadInfo> downloadtaskInfo2downloadInfo(List<DownloadTask> infos) {
        List<DownloadInfo> succeedInfos = new ArrayList<>();
        List<DownloadInfo> incompletedInfos = new ArrayList<>();
        // The service lists the engine's tasks; a finished task is ordered by its end time.
        for (DownloadTask taskInfo : infos) {
            DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.setCreateTime(taskInfo.startTime);
            downloadInfo.setDownloadedBytes(taskInfo.getDownloadedBytes());
            downloadInfo.setDownloadId(taskInfo.id);
            downloadInfo.setDownloadStatus(taskInfo.state);
            downloadInfo.setDownloadUrl(taskInfo.url);
            downloadInfo.setUserAgent(taskInfo.userAgent);
            downloadInfo.setLastModifiedTime(taskInfo.endTime);
            downloadInfo.setOrderTime(taskInfo.isComplete() ? taskInfo.endTime : taskInfo.startTime);
            downloadInfo.setFileName(taskInfo.fileName);
            downloadInfo.setLocalFilePath(taskInfo.fullPath);
            downloadInfo.setTotalBytes(taskInfo.totalSize);
            downloadInfo.setReferer(taskInfo.referer);
            downloadInfo.setMimeType(taskInfo.mimeType);
            downloadInfo.setDownloadType(FileTypes.getFileType(taskInfo.fileName));
            // The split uses the converted info's isCompleted, while the order time above uses the
            // task's isComplete.
            if (downloadInfo.isCompleted()) {
                succeedInfos.add(downloadInfo);
                continue;
            }
            incompletedInfos.add(downloadInfo);
        }
        // Sorts descending by order time. The long difference is compared with 0 instead of being
        // cast to int, so large time gaps do not wrap into the wrong sign.
        Collections.sort(succeedInfos, new Comparator<DownloadInfo>() {
            @Override
            public int compare(DownloadInfo lhs, DownloadInfo rhs) {
                if (rhs.getOrderTime() - lhs.getOrderTime() > 0) {
                    return 1;
                }
                if (rhs.getOrderTime() - lhs.getOrderTime() < 0) {
                    return -1;
                }
                if (rhs.getOrderTime() - lhs.getOrderTime() == 0) {
                    return 0;
                }
                return -1;
            }
        });
        // Sorts ascending by order time, the reverse of the completed list.
        Collections.sort(incompletedInfos, new Comparator<DownloadInfo>() {
            @Override
            public int compare(DownloadInfo lhs, DownloadInfo rhs) {
                if (lhs.getOrderTime() - rhs.getOrderTime() > 0) {
                    return 1;
                }
                if (lhs.getOrderTime() - rhs.getOrderTime() < 0) {
                    return -1;
                }
                if (lhs.getOrderTime() - rhs.getOrderTime() == 0) {
                    return 0;
                }
                return 1;
            }
        });

        // Unfinished entries come first, so they appear at the top of the combined list.
        incompletedInfos.addAll(succeedInfos);
        return incompletedInfos;
    }

    /**
     * Package-private; it matches the local broadcast that startDownload sends.
     */
    final static String ACTION_DOWNLOAD_START = "action_download_start";
    /**
     * The what value mNotifyHandler handles.
     */
    private static final int MSG_NOTIFY_DOWNLOADINFO = 1000;

    /**
     * Called from the constructor, so the channel exists before the service can post a download
     * notification.
     */
    public void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = mContext.getString(R.string.channel_name);
            String description = mContext.getString(R.string.channel_description);
            // Low importance means notifications in this channel make no sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            // Notifications must use this exact id to be posted to this channel.
            NotificationChannel channel = new NotificationChannel("com.mi.globalbrowser.mini.download", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
