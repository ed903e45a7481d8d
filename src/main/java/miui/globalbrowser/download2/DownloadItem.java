/*
 * Holds one download's data as a Serializable record, so it can travel in a Bundle to the download
 * service and be sorted newest-first in lists. Setters and getters simply store and return the
 * fields. Two derived texts, the file extension and the size line, are computed on first request
 * and cached in transient fields, so they are rebuilt after the item is deserialized.
 */
package miui.globalbrowser.download2;

import android.text.TextUtils;

import java.io.Serializable;

import miui.globalbrowser.common.util.FileSizeUtils;
import miui.globalbrowser.download.FileTypeUtils;

public class DownloadItem implements Serializable, Comparable<DownloadItem> {

    /**
     * Caches for getSizeText and getFileExtension. Being transient they are not serialized, and no
     * setter clears them.
     */
    private transient String cachedSizeText;
    private transient String cachedFileExtension;

    public void setUrl(String url) {
        this.url = url;
    }

    // update downloadedSize
    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    // update error code
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    // update downloadtask is continue
    public void setContinueDownload(boolean continueDownload) {
        this.continueDownload = continueDownload;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    // update the last modified time
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    // update the localPath
    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    // update mimeType
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    // newest first
    @Override
    public int compareTo(DownloadItem o) {
        // Negates an ascending comparison of createTime, so a larger createTime sorts first.
        // Example: items created at 200 and 100 give -1 when the first is compared with the
        // second, placing it ahead; equal times give 0.
        return -(getCreateTime() > o.getCreateTime() ?
                1 : (getCreateTime() == o.getCreateTime() ? 0 : -1));
    }

    private String taskKey;

    public String getTaskKey() {
        return taskKey;
    }

    public void setTaskKey(final String value) {
        taskKey = value;
    }

    // download task create time
    private long createTime;
    /**
     * String fields start as empty strings, so an item built with the no-argument constructor
     * returns non-null text from its getters.
     */
    private String title = "";
    private String filePath = "";
    private String url = "";
    private long downloadedSize;
    private long totalSize;
    private int id;
    private int status;
    private long speed;
    private String mimeType = "";

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(final long value) {
        createTime = value;
    }

    public int getId() {
        return id;
    }

    public void setId(final int value) {
        id = value;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(final long value) {
        speed = value;
    }

    public void setAttempts(int attemps) {
    }

    public void setElapsed(long elapsed) {
    }

    public void setRemark(String s) {
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(final int value) {
        status = value;
    }

    public String getUrl() {
        return url;
    }



    public long getDownloadedSize() {
        return downloadedSize;
    }


    public String getFileExtension() {
        // An empty or null result is not treated as cached, so the lookup repeats on each call
        // until it yields a non-empty extension. A later setFileName or setTitle does not refresh
        // a value already cached.
        if (TextUtils.isEmpty(cachedFileExtension)) {
            cachedFileExtension = FileTypeUtils
                    .getFileExtension(getFileName(), getTitle());
        }
        return cachedFileExtension;
    }

    public String getTitle() {
        return title;
    }

    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }


    private boolean continueDownload = true;

    public boolean isContinueDownload() {
        return continueDownload;
    }


    public String getFilePath() {
        return filePath;
    }

    private String fileName = "";

    public String getFileName() {
        return fileName;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getSizeText() {
        if (TextUtils.isEmpty(cachedSizeText)) {
            // Built once as the total size formatted to two places, a slash, then
            // FileSizeUtils.format of createTime. Later changes to totalSize or createTime are not
            // reflected while the cache is non-empty.
            String sizeString = FileTypeUtils.formatFileSize(getTotalSize(), 2);
            cachedSizeText = sizeString
                    + "/" + FileSizeUtils.format(getCreateTime());
        }
        return cachedSizeText;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isCompleted() {
        // Status 3 is the completed value; the download service uses the same number for its
        // completed notification.
        return status == 3;
    }

    // last update time
    private long lastModified;
    private String localPath = "";

    public DownloadItem() {
    }


    /**
     * Overwrites five of the empty-string defaults with whatever is passed, including null; the
     * other string fields keep their defaults.
     */
    public DownloadItem(String url, String title, String filePath, String mimeType,
                        String localPath) {
        this.url = url;
        this.title = title;
        this.filePath = filePath;
        this.mimeType = mimeType;
        this.localPath = localPath;
    }
}
