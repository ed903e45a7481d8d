/*
 * Holds the state of one download as a plain serializable record. This covers the source URL, the
 * file name and full path, the user agent and referer, the MIME type, byte counts, speed, status,
 * id and timestamps, each read and written through its own getter and setter. Callers fill it
 * either with the five-argument constructor or with setters, then update the progress fields as
 * the download runs. Sorting uses compareTo, which puts the newest creation time first, while
 * isCompleted decides completion from the status code alone.
 */
package miui.globalbrowser.download2;

import java.io.Serializable;

public class DownloadInfo implements Serializable, Comparable<DownloadInfo> {
    
    private String mFileName = "";
    private String mLocalFilePath = "";

    private String mUrl = "";
    private String mCurrentDownloadSize = "";
    private long mDownloadedBytes = 0;
    /**
     * This field has no initializer, but as a long field it still starts at 0 like its neighbours.
     */
    private long mTotalBytes;
    private int mDownloadId = 0;
    private int mDownloadType = 0;
    private int mDownloadStatus = 0;
    private long mDownloadSpeed = 0;
    private String mUserAgent = "";
    private String mReferer = "";
    private String mMimeType = "";
    /**
     * Defaults to true, so a new instance reports support until setIsSupportConDownload(false) is
     * called.
     */
    private boolean isSupportConDownload = true;
    private int mFileNameTail = 0;
    
    private long mCreateTime = 0;
    private long mLastModifiedTime = 0;
    /**
     * Kept apart from mCreateTime; compareTo ignores it, so changing the order time never changes
     * the sort result.
     */
    private long mOrderTime = 0;

    private String changeFileName = "";        

    /**
     * Leaves every field at its default: strings empty, numbers 0 and the support flag true.
     */
    public DownloadInfo() {
        super();
    }

    /**
     * localFilePath is the file's full path, stored as given. Fields not
     * passed keep their defaults, such as status 0 and all times 0.
     */
    public DownloadInfo(String url, String fileName, String localFilePath,
            String userAgent, String referer) {
        super();
        mUrl = url;
        mFileName = fileName;
        mLocalFilePath = localFilePath;
        mUserAgent = userAgent;
        mReferer = referer;
    }

    public String getDownloadUrl() {
        return mUrl;
    }

    public void setDownloadUrl(String url) {
        mUrl = url;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    public String getLocalFilePath() {
        return mLocalFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.mLocalFilePath = localFilePath;
    }

    /**
     * Stored as given; nothing here keeps it at or below mTotalBytes or above zero.
     */
    public void setDownloadedBytes(long downloadBytes) {
        this.mDownloadedBytes = downloadBytes;
    }
    
    public void setTotalBytes(long totalBytes) {
        this.mTotalBytes = totalBytes;
    }
    
    public long getTotalBytes() {
        return mTotalBytes;
    }

    public long getDownloadedBytes() {
        return mDownloadedBytes;
    }
    
    public int getDownloadId() {
        return mDownloadId;
    }
    
    public void setDownloadId(int id) {
        mDownloadId = id;
    }
    
    public boolean getIsSupportConDownload() {
        return isSupportConDownload;
    }
    
    public void setIsSupportConDownload(boolean isSupport) {
        isSupportConDownload = isSupport;
    }
    
    public void setFileNameTail(int n) {
        mFileNameTail = n;
    }
    
    public int getFileNameTail() {
        return mFileNameTail;
    }
    
    public void setDownloadType(int type) {
        mDownloadType = type;
    }

    public int getDownloadStatus() {
        return mDownloadStatus;
    } 
    
    public void setDownloadStatus(int status) {
        mDownloadStatus = status;
    }
    
    public long getDownloadSpeed() {
        return mDownloadSpeed;
    }
    
    public void setDownloadSpeed(long speed) {
        mDownloadSpeed = speed;
    }
    
    public String getUserAgent() {
        return mUserAgent;
    }
    
    public void setUserAgent(String agent) {
        mUserAgent = agent;
    }
    
    public String getReferer() {
        return mReferer;
    }
    
    public void setReferer(String referer) {
        mReferer = referer;
    }
    
    public void setCurrentDownloadSize(String size) {
        mCurrentDownloadSize = size;
    }

    // status 3 means completed
    public boolean isCompleted() {
        // Every status other than 3 gives false, including the default 0 of a freshly built
        // instance.
        boolean completed = false;
        if (this.mDownloadStatus == 3) {
            completed = true;
        }

        return completed;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(long mCreate) {
        this.mCreateTime = mCreate;
    }
    
    public void setLastModifiedTime(long lastModifiedTime) {
        this.mLastModifiedTime = lastModifiedTime;
    }

    public long getOrderTime() {
        return mOrderTime;
    }

    public void setOrderTime(long orderTime) {
        mOrderTime = orderTime;
    }
    
    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public String getMimeType() {
        return mMimeType;
    }

    @Override
    public int compareTo(DownloadInfo another) {
        // Each of the three steps overwrites ret only when its own test holds, so exactly one of
        // 1, 0 or -1 survives. Negating it then sorts in descending order. For example, with this
        // created at 200 and another at 100, ret becomes 1 and the method returns -1, so this
        // sorts first. Equal times return 0, so a stable sort such as Collections.sort keeps such
        // entries in their existing order.
        int ret = this.getCreateTime() > another.getCreateTime() ? 1 : 0;
        ret = this.getCreateTime() == another.getCreateTime() ? 0 : ret;
        ret = this.getCreateTime() < another.getCreateTime() ? -1 : ret;
        return -1 * ret;
    }
    
}
