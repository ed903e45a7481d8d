/*
 * Names the browser provider's download table: its content URI is baseUri plus
 * "downloadmanagement", and the projection lists the columns read from it.
 */
package miui.globalbrowser.download;

import android.net.Uri;

import miui.globalbrowser.common_business.constants.BrowserContract;

public class DownloadStorageItem {

    public static final Uri CONTENT_URI = Uri.withAppendedPath(BrowserContract.baseUri, "downloadmanagement");
    /**
     * Cursors built with this projection return columns in this order.
     */
    public static final String[] PROJECTION_DOWNLOADINFO = new String[]{
            "_id",
            "createtime",
            "update_time",
            "totalsize",
            "filename",
            "localuri",
            "url",
            "status",
            "currentdownloadsize",
            "downloadedsize",
            "useragent",
            "ordertime",
            "referer",
            "mimetype",
    };

}
