/*
 * Runs downloads in the background: an intent's int extra service_action picks a message that
 * ServiceHandler executes on one shared HandlerThread, which calls into DownloadManager2. The
 * service is also the manager's listener, and each task callback goes through updateNotification
 * and sends a local broadcast with action com.android.browser.download.status carrying state,
 * sizes and ids. onCreate queues message 17 to initialise the manager, and because the looper
 * handles messages in order, every command queued later runs after that init. The static instance
 * and completed-download count are shared beyond a single service object.
 */
package miui.globalbrowser.download2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import miui.globalbrowser.common.util.ExceptionReporter;
import miui.globalbrowser.common.util.FileNameUtils;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common_business.intent.IntentUtils;
import miui.globalbrowser.download.DownloadFileHelper;
import miui.globalbrowser.download.R;
import miui.globalbrowser.download2.engine.DownloadTask;
import miui.globalbrowser.download2.helper.DownloadIdsHelper;
import miui.globalbrowser.download2.manager.DownloadManager2;

public class DownloadService extends Service implements DownloadManager2.DownloadListener2 {
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while no service
     * object is alive.
     */
    private static DownloadService instance;
    /**
     * Static and created lazily under a class lock, so every service object in the process shares
     * one background thread; nothing here quits it, so it keeps running after onDestroy.
     */
    private static volatile HandlerThread handlerThread;
    /**
     * Cleanups run once each in onDestroy; addCallback keeps null and duplicates out.
     */
    private ArrayList<Cleanable> callbacks = new ArrayList<>();
    private volatile ServiceHandler serviceHandler;
    private DownloadManager2.DownloadListener2 listener;
    /**
     * Id of the last task whose completion was posted under its own id, or -1 before any. Used to
     * withdraw that notification when the summary notification takes over.
     */
    private int lastNotificationId = -1;
    private NotificationManager notificationManager;
    private Context context;
    private Bitmap largeIcon;
    /**
     * Ids of tasks already counted as completed. A repeated onCompleted for the same task then
     * does not raise downloadCompleteCount twice.
     */
    private List completedIds = new ArrayList<>();
    /**
     * Static, so it keeps counting across service objects in the process; only onCompleted changes
     * it and nothing here resets it.
     */
    private static int downloadCompleteCount = 0;
    /**
     * Completions up to this count get their own notification; beyond it one summary notification
     * is used.
     */
    private static int notificationThreshold = 1;

    /**
     * Fills title and text by task state: 3 is completed (auto-cancel, plural summary title once
     * the count passes the threshold), 1 is downloading (progress bar out of 100 plus a percent
     * label), 4 is failed. Other states leave the text empty and the title as the file name.
     */
    private void updateNotificationBuilder(DownloadTask task, String date,
            Notification.Builder builder, int progress) {
        String contentText = "";
        String contentTitle = task.getFileName();
        if (task.state == 3) {
            builder.setAutoCancel(true);
            if (downloadCompleteCount > notificationThreshold) {
                // The count both selects the plural form and fills its placeholder, so a count of
                // 2 yields the plural text with 2 in it.
                contentTitle = getResources().getQuantityString(
                        R.plurals.le_notification_download_completed, downloadCompleteCount,
                        downloadCompleteCount);
            } else {
                // 通知栏显示下载的文件名
                contentTitle = task.getFileName();
            }
            contentText = context.getString(R.string.notification_download_completed);
        } else if (task.state == 1) {
            contentText = context.getString(R.string.downloading);
            builder.setAutoCancel(false);
            builder.setProgress(100, progress, false);
            builder.setContentInfo(progress + "%");
        } else if (task.state == 4) {
            contentText = context.getString(R.string.notification_download_failed);
            builder.setAutoCancel(true);
        }
        builder.setContentText(contentText);
        builder.setContentTitle(contentTitle);
        builder.setLargeIcon(largeIcon);
    }

    /**
     * Cancels by task id only; the summary notification under id 100 is not touched.
     */
    private void cancelNotification(int id) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(id);
    }


    public static DownloadService getInstance() {
        return instance;
    }

    /**
     * Synchronized so two concurrent callers cannot each start a thread; getLooper waits until the
     * started thread has its looper ready.
     */
    private static synchronized Looper obtainServiceLooper() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("BrowserDownloadService");
            handlerThread.start();
        }
        return handlerThread.getLooper();
    }

    /*
    更新通知的状态，进度
     */
    private void updateNotification(DownloadTask task) {
        if (task == null)
            return;
        int progress = 0;
        if (task != null && task.totalSize > 0) {
            // The product is computed as a long and the compound assignment narrows it to int.
            // Example: 512 of 2048 bytes gives 51200 / 2048 = 25. A zero or negative totalSize
            // leaves progress at 0.
            progress += task.getDownloadedBytes() * 100 / task.totalSize;
        }
        LogUtil.i("MintBrowserDownload", "Downloadservice.updateNotification : task id " + task.id
                + ",task status :" + DownloadTask.getStateName(task.state) + " progress = :"
                + progress);
        // Sizes that disagree can push the value outside 0 to 100; it is logged and clamped so the
        // progress bar stays in range.
        if (progress > 100) {
            String message = String
                    .format(
                            "ownloadService.updateNotificationInfo()  : Task %d, Task download progress %d  download size [%d, %d]",
                            task.id, progress, task.getDownloadedBytes(), task.totalSize);
            LogUtil.e("MintBrowserDownload", message);
            progress = 100;
        } else if (progress < 0) {
            String message = String
                    .format(
                            "ownloadService.updateNotificationInfo()  : Task %d, Task download progress %d  download size [%d, %d]",
                            task.id, progress, task.getDownloadedBytes(), task.totalSize);
            LogUtil.e("MintBrowserDownload", message);
            progress = 0;
        }
        // All bytes received but the task not in its completed state: the notification is
        // withdrawn and nothing new is posted.
        if (progress == 100 && !task.isComplete()) {
            cancelNotification(task.id);
            LogUtil.e("MintBrowserDownload",
                    "DownloadService.updateNotificationInfo : task has download 100% but task status is error so cancel notification");
            return;
        }

        String str = TimeFormatter.formatTime(task.startTime);
        Notification.Builder builder = new Notification.Builder(context);
        updateNotificationBuilder(task, str, builder, progress);
        builder.setWhen(task.startTime);
        builder.setSmallIcon(R.drawable.notification_small_icon_download);
        // Only a task in state 1 that is partway through is made non-dismissable; at 0 or 100
        // percent it can be swiped away.
        if (progress > 0 && progress < 100) {
            if (task.state == 1) {
                builder.setOngoing(true);
            }
        }
        // Using task.id as the request code keeps one PendingIntent per task.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, task.id,
                IntentUtils.newTabIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        // From API 26 a notification must name a channel; downloads all use this one id.
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId("com.mi.globalbrowser.mini.download");
        }
        Notification notification = null;
        int status = task.state;
        // States 1 and 4 post or replace the task's notification, 2, 5 and 6 remove it, 3 posts
        // the completed form, and any other state leaves notifications unchanged.
        switch (status) {
            case 1:
            case 4:
                //更新Notification
                try {
                    // build can throw; the error is reported and this update is dropped rather
                    // than failing the listener callback.
                    notification = builder.build();
                } catch (Exception ex) {
                    ExceptionReporter.report(ex);
                }

                if (notification == null)
                    return;
                notificationManager.notify(task.id, notification);
                break;
            case 2:
            case 5:
            case 6:
                notificationManager.cancel(task.id);
                break;
            case 3:
                // The per-task notification is removed first. It is then reposted as completed
                // under either the task id or the summary id.
                notificationManager.cancel(task.id);
                LogUtil.d("MintBrowserDownload",
                        "DownloadService.STATUS_COMPLETED.downloadCompleteNumber==="
                                + downloadCompleteCount);
                try {
                    notification = builder.build();
                } catch (Exception ex) {
                    ExceptionReporter.report(ex);
                }

                if (notification == null)
                    return;
                //默认到达多个任务完成就发送数量通知，其余的各自发通知
                if (downloadCompleteCount <= notificationThreshold) {
                    notificationManager.notify(task.id, notification);
                    lastNotificationId = task.id;
                } else if (downloadCompleteCount > notificationThreshold) {
                    notificationManager.cancel(lastNotificationId);
                    notificationManager.notify(100, notification);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(DownloadTask task) {
        LogUtil.i("MintBrowserDownload",
                "Downloadservice.onError : task id " + task.id + ",task status :" + DownloadTask
                        .getStateName(task.state));
        updateNotification(task);
        Intent intent = new Intent("com.android.browser.download.status");
        intent.putExtra("download_status", task.getState());
        intent.putExtra("downloaded_size", task.getDownloadedBytes());
        intent.putExtra("error_code", task.getErrorCode());
        intent.putExtra("total_size", task.totalSize);
        intent.putExtra("continue_download", task.enabled);
        intent.putExtra("id", task.getId());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onPending(DownloadTask task) {
        updateNotification(task);
        Intent intent = new Intent("com.android.browser.download.status");
        intent.putExtra("download_status", 8);
        intent.putExtra("id", task.getId());
        intent.putExtra("download_task_item", task);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onStart(DownloadTask task) {
        LogUtil.i("MintBrowserDownload",
                "Downloadservice.onStart : task id " + task.id + ",task status :" + DownloadTask
                        .getStateName(task.state));
        updateNotification(task);
        Intent intent = new Intent("com.android.browser.download.status");
        intent.putExtra("download_status", task.getState());
        intent.putExtra("downloaded_size", task.getDownloadedBytes());
        intent.putExtra("error_code", task.getErrorCode());
        intent.putExtra("total_size", task.totalSize);
        intent.putExtra("continue_download", task.enabled);
        intent.putExtra("id", task.getId());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /*
    普通任务状态的更新
     */
    @Override
    public void onInfoUpdate(final DownloadTask task) {
        // Size and speed updates are only broadcast here; the notification is refreshed by
        // onProgress instead.
        Intent intent = new Intent("com.android.browser.download.status");
        intent.putExtra("downloaded_size", task.getDownloadedBytes());
        intent.putExtra("total_size", task.totalSize);
        intent.putExtra("id", task.getId());
        intent.putExtra("filename", task.fileName);
        intent.putExtra("localuri", task.fullPath);
        intent.putExtra("continue_download", task.enabled);
        intent.putExtra("redirect", false);
        intent.putExtra("download_speed", task.getSpeed());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onPause(DownloadTask task) {
        LogUtil.i("MintBrowserDownload",
                "Downloadservice.onPause : task id " + task.id + ",task status :" + DownloadTask
                        .getStateName(task.state));
        updateNotification(task);
        Intent intent = new Intent("com.android.browser.download.status");
        intent.putExtra("download_status", task.getState());
        intent.putExtra("downloaded_size", task.getDownloadedBytes());
        intent.putExtra("error_code", task.getErrorCode());
        intent.putExtra("total_size", task.totalSize);
        intent.putExtra("continue_download", task.enabled);
        intent.putExtra("id", task.getId());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onCompleted(DownloadTask task) {
        LogUtil.i("MintBrowserDownload",
                "Downloadservice.onCompleted : task id " + task.id + ",task status :"
                        + DownloadTask
                        .getStateName(task.state));
        // Counting happens before updateNotification so the completed notification already sees
        // the new count. A repeated callback for the same id skips the count and the red-dot id
        // but still refreshes the notification and broadcasts again.
        if (!completedIds.contains(task.getId())) {
            ++downloadCompleteCount;
            completedIds.add(task.getId());
            // Its red dot; the dot's observers are views, so they are told on the main thread.
            ThreadUtils.runOnUiThread(() -> DownloadIdsHelper.addId(task.getId()));
        }
        updateNotification(task);
        Intent intent = new Intent("com.android.browser.download.status");
        intent.putExtra("download_status", task.getState());
        intent.putExtra("error_code", task.getErrorCode());
        intent.putExtra("total_size", task.totalSize);
        intent.putExtra("id", task.getId());
        intent.putExtra("localuri", task.fullPath);
        intent.putExtra("continue_download", task.enabled);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // The media scan runs on the final path; the success report uses the extension of the
        // task's file name.
        FileTypes.scanMedia(context, task.fullPath);
        DownloadFileHelper.reportFileOperation("success",
                FileNameUtils.getExtension(task.getFileName()), task.fullPath);
    }

    /*
    切换到移动网络时，发送广播通知任务状态
     */
    @Override
    public void onNetworkMobile(DownloadTask task) {
        LogUtil.i("MintBrowserDownload",
                "Downloadservice.onNetWorkInMobile : task id " + task.id + ",task status :"
                        + DownloadTask.getStateName(task.state));
        // No notification change here, and the broadcast carries only state, sizes and id, without
        // error_code or continue_download.
        Intent networkChange = new Intent("com.android.browser.download.status");
        networkChange.putExtra("network_in_mobile", true);
        networkChange.putExtra("download_status", task.getState());
        networkChange.putExtra("total_size", task.totalSize);
        networkChange.putExtra("downloaded_size", task.getDownloadedBytes());
        networkChange.putExtra("id", task.getId());
        LocalBroadcastManager.getInstance(context).sendBroadcast(networkChange);
    }


    @Override
    public void onDeleted(DownloadTask task) {
        LogUtil.i("MintBrowserDownload",
                "Downloadservice.onDeleted : task id " + task.id + ",task status :"
                        + DownloadTask
                        .getStateName(task.state));
        updateNotification(task);
        Intent intent = new Intent("com.android.browser.download.status");
        intent.putExtra("download_status", task.getState());
        intent.putExtra("downloaded_size", task.getDownloadedBytes());
        intent.putExtra("error_code", task.getErrorCode());
        intent.putExtra("total_size", task.totalSize);
        intent.putExtra("continue_download", task.enabled);
        intent.putExtra("id", task.getId());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /*
    clear列表以后的更新，只更新无通知
     */
    @Override
    public void onTasksRemoved(List<DownloadTask> tasks) {
        // Each task's notification is cancelled by id and no broadcast is sent; an empty list does
        // nothing.
        for (DownloadTask task : tasks) {
            cancelNotification(task.id);
        }
    }

    @Override
    public void onNetworkStateChanged(ConcurrentLinkedQueue<Integer> networkChangeStatus,
            int currentNetWorkState) {
        LogUtil.i("MintBrowserDownload",
                "Downloadservice.onNetworkStateChange : currentNetWorkState " + currentNetWorkState
                        + ",networkChangeStatus :" + networkChangeStatus);

        Intent intent = new Intent("com.android.browser.download.status");
        // The broadcast is sent for every state: only states 0 and 2 add wifi_no_connection, only
        // state 2 also attaches the queue of affected ids, and any other state produces an intent
        // with no extras.
        if (currentNetWorkState == 0
                || currentNetWorkState == 2) {
            if (currentNetWorkState == 2) {
                intent.putExtra("download_id_list", networkChangeStatus);
            }
            intent.putExtra("wifi_no_connection", true);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /*
       onProgress是更新通知的状态，进度
        */
    @Override
    public void onProgress(DownloadTask task) {
        LogUtil.i("MintBrowserDownload",
                "Downloadservice.onProgress : task id " + task.id + ",task status :"
                        + DownloadTask
                        .getStateName(task.state));
        // Progress ticks only refresh the notification; receivers get size updates through
        // onInfoUpdate.
        updateNotification(task);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // instance and listener are set before the init message is queued, so the manager receives
        // this service as its listener.
        listener = this;
        context = this;
        largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.common_ic_launcher);
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Message 17 is queued before onStartCommand can run, so the manager's init on the
        // background thread precedes any command from an incoming intent.
        serviceHandler = new ServiceHandler(obtainServiceLooper());
        Message msg = Message.obtain(serviceHandler, 17);
        msg.sendToTarget();
        LogUtil.i("MintBrowserDownload", "downloadservice is created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Iterates over a copy so a cleanup that calls removeCallback does not disturb the loop.
        for (Cleanable cleanup : new ArrayList<>(callbacks)) {
            cleanup.cleanup();
        }
        // Pausing and unregistering run on the background thread after any commands already
        // queued; dropping the handler reference right after posting does not cancel the posted
        // runnable.
        serviceHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadManager2.getInstance().pauseAllTasks();
                DownloadManager2.getInstance().removeListener(DownloadService.this);
            }
        });
        // Notifications are cleared at once, before the posted pause has run.
        notificationManager.cancelAll();
        serviceHandler = null;
        instance = null;
        LogUtil.e("MintBrowserDownload", "downloadservice is destroy");
    }

    /*
    接收启动命令，交给ServiceHandler执行
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        int what = -1;
        if (intent != null) {
            // Intents without service_action, and the null intent a sticky restart may deliver,
            // send no message.
            what = intent.getIntExtra("service_action", what);
        }
        if (what >= 0) {
            // The whole extras bundle becomes msg.obj, which handleMessage reads as its argument
            // bundle.
            Message message = Message.obtain(serviceHandler, what, intent.getExtras());
            message.sendToTarget();
        }
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // initialises the manager again.
        return START_STICKY;
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper serviceLooper) {
            super(serviceLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtil.d("MintBrowserDownload", "DownloadService.handleMessage.msg===" + msg);
            // Null for message 17 and for intents without extras; id then stays -1, list null and
            // inMobileCanDownload false.
            Bundle bundle = (Bundle) msg.obj;
            int id = -1;
            ArrayList<Integer> list = null;
            boolean inMobileCanDownload = false;
            boolean isClearDownload;
            boolean isDeleteFile;
            if (bundle != null) {
                id = bundle.getInt("id", id);
                list = bundle.getIntegerArrayList("download_id_list");
                inMobileCanDownload = bundle.getBoolean("in_mobile_can_download");
            }
            LogUtil.d("MintBrowserDownload", "DownloadService.handleMessage.msg.what===" + msg.what);
            switch (msg.what) {
                case 17:
                    DownloadManager2.getInstance().init(DownloadService.this, listener);
                    break;
                // Cases 3, 6 and 13 read the bundle without a null check, so their intents must
                // carry extras.
                case 3:
                    DownloadItem item = (DownloadItem) bundle.getSerializable("download_item");
                    if (item != null) {
                        // Tasks are added by directory: for a filePath of /sdcard/Download/a.apk
                        // the directory passed is /sdcard/Download.
                        File dir = (new File(item.getFilePath())).getParentFile();
                        DownloadManager2.getInstance()
                                .addTask(item.getUrl(), dir, item.getTitle(), item.getMimeType(),
                                        item.getErrorCode(), item.getId(), item.getLocalPath(),
                                        item.getFileName(), item.getTaskKey(),
                                        bundle.getString("user_agent"), bundle.getString("referer"));
                        DownloadFileHelper.reportFileOperation("start",
                                FileNameUtils.getExtension(item.getTitle()),
                                item.getFilePath());
                    }
                    break;
                case 4:
                    if (id >= 0) {
                        DownloadManager2.getInstance().pauseTask(id);
                    }
                    break;
                case 5:
                    // A non-negative single id takes precedence; the list is used only when no id
                    // was given, and an empty list does nothing.
                    if (id >= 0) {
                        DownloadManager2.getInstance().resumeTask(id, inMobileCanDownload);
                    } else if (list != null && list.size() > 0) {
                        for (int downloadId : list) {
                            DownloadManager2.getInstance().resumeTask(downloadId, inMobileCanDownload);
                        }
                    }
                    break;
                case 6:
                    isClearDownload = bundle.getBoolean("is_clear_download", false);
                    isDeleteFile = bundle.getBoolean("is_delete_file", false);
                    // Same precedence as resume: a single id first, otherwise the whole list is
                    // deleted in one call.
                    if (id >= 0) {
                        DownloadManager2.getInstance().deleteTask(id, isDeleteFile);
                    } else if (list != null && list.size() > 0) {
                        DownloadManager2.getInstance().deleteTasks(list, isDeleteFile);
                    }
                    break;
                case 7:
                    DownloadManager2.getInstance().pauseAllTasks();
                    break;
                case 8:
                    DownloadManager2.getInstance().resumeAllTasks();
                    break;
                case 18:
                    List<DownloadTask> downloadItems = DownloadManager2.getInstance().getAllTasks();
                    broadcastDownloadList(downloadItems);
                    break;
                case 16:
                    DownloadManager2.getInstance().restoreTasks(false);
                    break;
                case 13:
                    @SuppressWarnings({"all", "unchecked"})
                    ArrayList<DownloadItem> items = (ArrayList<DownloadItem>)bundle.getSerializable("download_item_list");
                    // Each item's notification is cancelled before the task restarts, and all
                    // restarts use the same in_mobile_can_download flag.
                    for (DownloadItem downloadItem : items) {
                        cancelNotification(downloadItem.getId());
                        DownloadManager2.getInstance().restartTask(downloadItem.getId(), inMobileCanDownload);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Declares no members; onBind hands out the single instance held in binder.
     */
    public class LocalBinder extends Binder {
    }

    private Binder binder = new LocalBinder();

    public void broadcastDownloadList(List<DownloadTask> items) {
        Intent intent = new Intent("com.android.browser.download.status");
        // The cast requires items to be an ArrayList; any other List type throws
        // ClassCastException.
        intent.putExtra("download_item_list", (ArrayList<DownloadTask>) items);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Registered cleanups are run once each when the service is destroyed.
     */
    public interface Cleanable {
        public void cleanup();
    }

    public void addCallback(Cleanable val) {
        // contains compares with equals, so registering an equal object again keeps a single
        // entry.
        if (val != null && !callbacks.contains(val)) {
            callbacks.add(val);
        }
    }

    public void removeCallback(Cleanable val) {
        if (val != null && callbacks.contains(val)) {
            callbacks.remove(val);
        }
    }

}
