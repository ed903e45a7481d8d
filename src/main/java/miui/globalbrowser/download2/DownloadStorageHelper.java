/*
 * Persists download tasks through the download content provider at
 * DownloadProviderUris.managementUri and reads them back as DownloadTaskInfo objects. One
 * instance, created on the first getInstance call, holds the Context and the shared TaskCache.
 * deleteRecords removes rows and their cache entries, and getDownloadRecords rebuilds task objects
 * from rows. updateDownloadRecord and saveRecords insert or update rows after probing with
 * hasRecord; these write methods are synchronized on the instance, so other writes from this
 * helper cannot fall between a probe and the write that follows it. ensureDownloadDir separately
 * creates the shared download folder and records success in a static flag.
 */
package miui.globalbrowser.download2;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.download.DownloadProviderUris;
import miui.globalbrowser.download2.multithread.DownloadTaskInfo;

public class DownloadStorageHelper {
    private static volatile DownloadStorageHelper inst;

    /**
     * Built once at class load from the external storage root, giving <root>/Download/Browser; it
     * is public and non-final, so a reassignment only affects ensureDownloadDir while dirCreated
     * is still false.
     */
    public static String downloadDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "Download" + File.separator + "Browser";
    /**
     * Process-wide flag, set true only after the folder is seen to exist or mkdirs succeeds; a
     * failed mkdirs leaves it false so the next call tries again.
     */
    private static boolean dirCreated = false;

    private Context context;
    /**
     * Projection for getDownloadRecords; values are found by name with getColumnIndex, so the
     * order here does not matter, but a column read below and absent here gives index -1 and the
     * read fails into the catch block.
     */
    private String columns[] = new String[]{"_id", "createtime", "update_time", "totalsize",
            "filename", "localuri", "url", "status", "currentdownloadsize", "downloadedsize",
            "useragent","ordertime","referer","mimetype","coverurl"};
    private TaskCache taskCache;

    private DownloadStorageHelper(Context context) {
        this.context = context;
        taskCache = TaskCache.getInstance();
    }

    /**
     * Double-checked locking on the volatile field; only the Context from the first call is kept
     * and later arguments are ignored.
     */
    public static DownloadStorageHelper getInstance(Context context) {
        if (null == inst) {
            synchronized (DownloadStorageHelper.class) {
                if (null == inst) {
                    inst = new DownloadStorageHelper(context);
                }
            }
        }

        return inst;
    }

    /**
     * Deletes one row per id and clears the TaskCache entry only when the provider reports a
     * deletion. The result is the count from the last delete alone, so for ids 3 and 5 where only
     * 3 exists it returns 0; an empty list returns -11.
     */
    public synchronized int deleteRecords(List<Integer> selectedTasks){
        int delNum = -1 + -10;
        LogUtil.d("MintBrowserDownload", "DownloadStorageHelper.deleteDownloadRecord() ");

        for (Integer selectedTask : selectedTasks) {
            delNum = context.getContentResolver().delete(DownloadProviderUris.managementUri, "_id='" + selectedTask + "'", null);
            if (delNum > 0) {
                // A null key makes TaskCache find the entry by id.
                taskCache.removeTask(null, selectedTask);
            }
        }

        return delNum;
    }

    /**
     * Reads every row in the provider's default order and returns unfinished tasks first, then
     * completed ones, each group keeping row order. On any exception the loop stops, completed
     * tasks are not appended, and only the unfinished tasks read so far come back; the cursor is
     * closed in every case.
     */
    public List<DownloadTaskInfo> getDownloadRecords() {
        List<DownloadTaskInfo> taskList = new ArrayList<DownloadTaskInfo>();
        List<DownloadTaskInfo> finishedTaskList = new ArrayList<DownloadTaskInfo>();
        Cursor cursor = null;

        cursor = context.getContentResolver().query(DownloadProviderUris.managementUri, columns, null, null, null);

        try {
            while (cursor != null && cursor.moveToNext()) {
                DownloadTaskInfo task = new DownloadTaskInfo();
                task.mCreateTime = cursor.getLong(cursor.getColumnIndex("createtime"));
                task.mLastModifiedTime = cursor.getLong(cursor.getColumnIndex("update_time"));
                task.mFileSize = cursor.getLong(cursor.getColumnIndex("totalsize"));
                task.mLocalFilePath = cursor.getString(cursor.getColumnIndex("localuri"));
                task.mFileName = cursor.getString(cursor.getColumnIndex("filename"));
                task.mUrl = cursor.getString(cursor.getColumnIndex("url"));
                task.mDownloadStatus = cursor.getInt(cursor.getColumnIndex("status"));
                task.mDownloadFileSize = cursor.getLong(cursor.getColumnIndex("downloadedsize"));
                task.mDownloadTotalSize = cursor.getLong(cursor.getColumnIndex("downloadedsize"));
                task.id = cursor.getInt(cursor.getColumnIndex("_id"));
                task.initCacheThreadDownloadSize(cursor.getString(cursor.getColumnIndex("currentdownloadsize")));
                task.mUserAgent = cursor.getString(cursor.getColumnIndex("useragent"));
                task.mOrderTime = cursor.getLong(cursor.getColumnIndex("ordertime"));
                task.mReferer = cursor.getString(cursor.getColumnIndex("referer"));
                task.mMimeType = cursor.getString(cursor.getColumnIndex("mimetype"));
                task.mCoverUrl = cursor.getString(cursor.getColumnIndex("coverurl"));
                // Kept apart so the later addAll places finished tasks after all pending ones.
                if (task.isCompleted()) {
                    finishedTaskList.add(task);
                } else {
                    taskList.add(task);
                }
            }

            taskList.addAll(finishedTaskList);
        } catch (Exception e) {
            LogUtil.e("MintBrowserDownload", "DownloadTaskInfo.getDownloadRecords = " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return taskList;
    }

    public synchronized void ensureDownloadDir() {
        if (!dirCreated) {
            File dir = new File(downloadDir);

            if (!dir.exists()) {
                dirCreated = dir.mkdirs();
            } else {
                dirCreated = true;
            }
        }
    }

    /**
     * True when at least one row has this _id, which is passed as a bound selection argument; a
     * null cursor counts as no record.
     */
    public boolean hasRecord(int id) {
        Cursor c = null;
        try {
            c = this.context.getContentResolver().query(DownloadProviderUris.managementUri,
                    new String[] { "_id" }, "_id = ?", new String[] {
                            "" + id
                    }, null, null);
            return c != null && c.moveToNext();

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Logs the task state and saves it through saveRecords, so the result is the update count for
     * an existing row or the new row id for an insert.
     */
    public synchronized int updateDownloadRecord(DownloadTaskInfo ti) {
        LogUtil.i("MintBrowserDownload",
                String.format("DownloadStorageHelper.updateDownloadRecord(): taskId=%d status=%s "
                                + " downloadedSize=%d fileSize=%d", ti.id,
                        DownloadTaskInfo.statusToString(ti.mDownloadStatus), ti.mDownloadFileSize,
                        ti.mFileSize));
        List<DownloadTaskInfo> l = new ArrayList<DownloadTaskInfo>();
        l.add(ti);
        return saveRecords(l);
    }

    /**
     * Upserts each task: an existing _id is updated, otherwise a row is inserted. The variable id
     * is overwritten per task, so only the last one counts; an existing task followed by a new one
     * stored as row 42 returns 42, and an empty list returns 0. All rows in one call share the
     * same update_time.
     */
    public synchronized int saveRecords(List<DownloadTaskInfo> list) {
        int id = 0;

        long currentTime = System.currentTimeMillis();

        for (DownloadTaskInfo ti : list) {
            if (hasRecord(ti.getId())) {
                ContentValues values = new ContentValues();
                values.put("update_time", currentTime);
                values.put("totalsize", ti.mFileSize);
                values.put("filename", ti.mFileName);
                values.put("localuri", ti.getLocalUri());
                values.put("url", ti.getDownloadUrl());
                values.put("status", ti.mDownloadStatus);
                values.put("currentdownloadsize", ti.getCurrentDownloadState());
                values.put("downloadedsize", ti.mDownloadFileSize);
                values.put("filenametail", ti.getFileNameTail());
                values.put("useragent",ti.mUserAgent);
                values.put("referer", ti.mReferer);
                values.put("mimetype", ti.mMimeType);
                // On update ordertime is written only for completed tasks, so a pending task keeps
                // its stored value.
                if (ti.isCompleted()) {
                    values.put("ordertime", ti.mOrderTime);
                }

                // Updates never write createtime or coverurl, so the values from the first insert
                // stay.
                id = context.getContentResolver().update(DownloadProviderUris.managementUri, values,
                        "_id = ?", new String[] {
                                ti.getId() + ""
                        });

            } else {
                ContentValues values = new ContentValues();
                values.put("update_time", currentTime);
                values.put("totalsize", ti.mFileSize);
                values.put("filename", ti.mFileName);
                values.put("localuri", ti.getLocalUri());
                values.put("url", ti.getDownloadUrl());
                values.put("status", ti.mDownloadStatus);
                values.put("currentdownloadsize", ti.getCurrentDownloadState());
                values.put("downloadedsize", ti.mDownloadFileSize);
                values.put("filenametail", ti.getFileNameTail());
                values.put("useragent",ti.mUserAgent);
                values.put("referer", ti.mReferer);
                values.put("mimetype", ti.mMimeType);
                values.put("ordertime", ti.mOrderTime);
                values.put("createtime", ti.mCreateTime);
                values.put("coverurl", ti.mCoverUrl);
                Uri result = context.getContentResolver().insert(DownloadProviderUris.managementUri, values);
                // A null insert result leaves id at the previous task's value, or 0 for the first
                // task.
                if (result != null) {
                    id = (int) ContentUris.parseId(result);
                }
            }
        }

        return id;
    }
}
