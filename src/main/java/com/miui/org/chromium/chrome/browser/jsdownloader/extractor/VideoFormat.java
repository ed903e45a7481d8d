/*
 * Media format that adds an id and a pixel size to the download info, ordered by resolution so
 * that a list of formats can be sorted to pick a variant.
 */
package com.miui.org.chromium.chrome.browser.jsdownloader.extractor;

import com.miui.org.chromium.chrome.browser.jsdownloader.JSDownloaderInfo;

public class VideoFormat extends JSDownloaderInfo implements Comparable<VideoFormat> {

    private String formatId;
    private int width;
    private int height;

    @Override
    public int compareTo(VideoFormat another) {
        // compare use resolution currently
        if (another == null) return -1;
        // Orders highest first: comparing 1280x720 with 1920x1080 gives 1080 - 720 = 360, so 720p
        // sorts after 1080p. Width breaks ties, and formats with no parsed size (0) go last.
        if (this.height != another.height) {
            return another.height - this.height;
        }
        return another.width - this.width;
    }

    public void setFormatId(String formatId) {
        this.formatId = formatId;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public String toString() {
        return "Format{" +
                "formatId='" + formatId + '\'' +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
