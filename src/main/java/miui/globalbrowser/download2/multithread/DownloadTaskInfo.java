/*
 * Holds one download's identity, target path, progress counters, status and error code as public
 * mutable fields. Status codes 0 to 6 and error codes map to names through the two static helpers,
 * and the is* checks test statuses 0 to 5. Per-thread downloaded byte counts live in a concurrent
 * map. getCurrentDownloadState writes that map out as "id-size,id-size" text, and
 * initCacheThreadDownloadSize rebuilds it from that text for resume. reset returns progress and
 * status to waiting (0) and keeps identity and path.
 */
package miui.globalbrowser.download2.multithread;

import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Task download progress info.
 */
public class DownloadTaskInfo implements Serializable, Cloneable {
    // uri
    public String mUrl;
    public File mDir;
    public String mFileName;
    /**
     * Filled by the constructor as mDir joined with mFileName; it is not recomputed if either
     * field changes later.
     */
    public String mLocalFilePath = "";
    // to UA
    public String mUserAgent = "";
    public String mReferer = "";
    public String mMimeType = "";
    // to calculate file total size.
    public long mFileSize;
    public long mDownloadFileSize;
    // download progress
    public long mDownloadSpeed;
    public long mDownloadTotalSize;
    // show progress in percent
    public int mPercent;
    // success?
    public boolean isSuccess;
    // error type
    public int mErrorType;
    // Running status
    public int mDownloadStatus = 0;
    public int mFileNameTail = 0;
    public int id = 0;
    // redownload again
    public boolean isRedownloading = false;
    // stop by user
    public boolean isStopByUser = false;
    // support multithread concurrent download or not.
    public boolean isSupportConDownload = true;
    // resume times of task
    public int mCurrentResumeCounts = 0;
    // record current thread download size, used for resume.
    public Map<Integer, Long> cacheThreadDownloadSize = new ConcurrentHashMap<Integer, Long>();
    public String mCurrentDownloadSize = "";
    public long mCreateTime;
    public long mLastModifiedTime;
    public long mOrderTime;
    public String mCoverUrl = "";

    public DownloadTaskInfo() {
    }

    /**
     * mLocalFilePath is derived here; a null mDir yields just the file name as the path, and a
     * null simpleName makes File throw NullPointerException.
     */
    DownloadTaskInfo(String url, File path, String simpleName,
            String userAgent, String referer, String mimeType, int status) {
        mUrl = url;
        mDir = path;
        mFileName = simpleName;
        mUserAgent = userAgent;
        mDownloadStatus = status;
        mLocalFilePath = new File(mDir, mFileName).toString();
        mReferer = referer;
        mMimeType = mimeType;
    }

    @Override
    public DownloadTaskInfo clone() {
        DownloadTaskInfo o = null;
        try {
            // The class implements Cloneable, so this normally succeeds with a shallow copy and
            // the copy shares cacheThreadDownloadSize with the original.
            o = (DownloadTaskInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // The fallback copies a subset: mDownloadTotalSize, isRedownloading,
            // mCurrentResumeCounts, mCurrentDownloadSize and mCoverUrl keep their defaults here.
            o = new DownloadTaskInfo();

            o.mUrl = mUrl;
            o.mDir = mDir;
            o.mFileName = mFileName;
            o.mUserAgent = mUserAgent;
            o.mFileSize = mFileSize;
            o.mDownloadFileSize = mDownloadFileSize;
            o.mDownloadSpeed = mDownloadSpeed;

            o.mPercent = mPercent;
            o.isSuccess = isSuccess;
            o.mErrorType = mErrorType;
            o.cacheThreadDownloadSize = cacheThreadDownloadSize;
            o.isStopByUser = isStopByUser;
            o.mDownloadStatus = mDownloadStatus;
            o.mLocalFilePath = mLocalFilePath;
            o.isSupportConDownload = isSupportConDownload;
            o.mFileNameTail = mFileNameTail;
            o.id = id;
            o.mCreateTime = mCreateTime;
            o.mLastModifiedTime = mLastModifiedTime;
            o.mOrderTime = mOrderTime;
            o.mReferer = mReferer;
            o.mMimeType = mMimeType;
        }
        return o;
    }

    public int getId() {
        return id;
    }

    public String getDownloadUrl() {
        return mUrl;
    }

    public long getDownloadSpeed() {
        return mDownloadSpeed;
    }

    public int getError() {
        return mErrorType;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getLocalUri() {
        return mLocalFilePath;
    }

    /**
     * Returns the directory mDir, not the full file path, which getLocalUri gives.
     */
    public File getDownloadFile() {
        return mDir;
    }

    public long getDownloadTotalSize() {
        return mDownloadTotalSize;
    }

    public int getDownloadStatus() {
        return mDownloadStatus;
    }

    public int getFileNameTail() {
        return mFileNameTail;
    }

    /**
     * Returns mFileSize, the total size, not mDownloadFileSize.
     */
    public long getDownloadFileSize() {
        return mFileSize;
    }

    // used for resume
    public void initCacheThreadDownloadSize(String sizes) {
        // Null or empty input leaves the current map untouched.
        if (TextUtils.isEmpty(sizes)) {
            return;
        }

        // threadId-threadDownloadedSize will be like: 1-100,2-99
        // means that thread id 1 downloaded 100 bytes,and thread id 2
        // downloaded 99 bytes
        String[] sizeArray = sizes.split(",");
        // Entries are parsed into a temporary map so the live map is replaced in one step after
        // the loop. Parts that don't split into exactly two pieces or fail to parse are skipped,
        // and a repeated id keeps its last value. For example, "1-100,2-x,3" gives {1=100}.
        Map<Integer, Long> tempThreadsInfoMap = new HashMap<Integer, Long>();
        for (int i = 0; i < sizeArray.length; i++) {
            String[] threadIdAndSize = sizeArray[i].split("-");
            if (threadIdAndSize != null && threadIdAndSize.length == 2) {
                try {
                    tempThreadsInfoMap.put(Integer.parseInt(threadIdAndSize[0]),
                            Long.parseLong(threadIdAndSize[1]));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        // we've received correct threadsInfo
        cacheThreadDownloadSize.clear();
        cacheThreadDownloadSize.putAll(tempThreadsInfoMap);

    }

    public String getCurrentDownloadState() {
        // {1=100, 2=99} becomes "1-100,2-99", the format initCacheThreadDownloadSize reads back.
        // Order follows map iteration, not thread id, and an empty map gives "".
        StringBuffer sb = new StringBuffer();

        Iterator<Map.Entry<Integer, Long>> it = cacheThreadDownloadSize.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Long> entry = it.next();

            // 1-100
            sb.append(entry.getKey());
            sb.append("-");
            sb.append(entry.getValue());
            if (it.hasNext()) {
                // 1-100,
                sb.append(",");
            }
        }

        return sb.toString();
    }

    /**
     * The status checks use the codes named in statusToString; none of them tests 6 (PAUSED).
     */
    public boolean isWaiting() {
        return mDownloadStatus == 0;
    }

    public boolean isDownloading() {
        return mDownloadStatus == 1;
    }

    public boolean isPausing() {
        return mDownloadStatus == 2;
    }

    public boolean isCompleted() {
        return mDownloadStatus == 3;
    }

    public boolean isError() {
        return mDownloadStatus == 4;
    }

    public boolean isDeleted() {
        return mDownloadStatus == 5;
    }

    public boolean isRedownloading() {
        return isRedownloading;
    }

    // reset this task info ready for resume
    public void reset() {
        // reset statistics data
        mDownloadFileSize = 0;
        mDownloadTotalSize = 0;
        mDownloadSpeed = 0;
        mPercent = 0;
        mCurrentDownloadSize = "";

        // reset current status
        isSuccess = false;
        isStopByUser = false;
        mCurrentResumeCounts = 0;
        cacheThreadDownloadSize.clear();
        mDownloadStatus = 0;
        mErrorType = 0;
    }

    /**
     * Unknown codes fall back to their decimal text, so 7 gives "7".
     */
    public static String statusToString(int status) {
        switch (status) {
            case 0:
                return "WAITING";
            case 1:
                return "DOWNLOADING";
            case 2:
                return "PAUSING";
            case 3:
                return "COMPLETE";
            case 4:
                return "ERROR";
            case 5:
                return "DELETED";
            case 6:
                return "PAUSED";
        }

        return String.valueOf(status);
    }

    /**
     * Codes 0, the value reset sets, and 4 have no name here and come back as "0" and "4".
     */
    public static String errorTypeToString(int errorType) {
        switch (errorType) {
            case 1:
                return "ERROR_FAILED";
            case 2:
                return "ERROR_IO";
            case 3:
                return "ERROR_NETWORK";
            case 5:
                return "ERROR_URL_INVALID";
            case 6:
                return "ERROR_URL_REDIRECT";
            case 7:
                return "ERROR_OUT_OF_MEMORY";
            case 8:
                return "ERROR_OUT_OF_DISK";
            case 9:
                return "ERROR_FILE_FAILED";
            case 10:
                return "ERROR_TIMEOUT";
        }

        return String.valueOf(errorType);
    }
}
