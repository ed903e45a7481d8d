/*
 * Plain data holder for a found video: getters and setters over private fields, plus a map of
 * named extras made only when first needed. The file kind is an int code tested by isDefaultMP4
 * and isM3U8. Any other code, including the default 0, answers false to both.
 */
package com.miui.org.chromium.chrome.browser.jsdownloader;

import java.util.HashMap;
import java.util.Map;

/**
 * A video found on a page, by the page script (read from its JSON with Gson) or by a site
 * extractor: where to fetch it, what to call it and what kind of file it is.
 */
public class JSDownloaderInfo {
    /** fileType of a plain MP4 file. */
    public static final int FILE_TYPE_MP4 = 1;
    /** fileType of an HLS (m3u8) stream. */
    public static final int FILE_TYPE_M3U8 = 3;

    private String name;
    private String url;
    private String typeName;
    /**
     * Stays 0, which is neither MP4 nor M3U8, until it is set.
     */
    private int fileType;
    /**
     * Has no setter here, so it stays 0 unless it is filled from JSON.
     */
    private long size;
    private String duration;
    private String coverUrl;
    private String domain;
    /** Result kind of an extractor, e.g. "url_transparent" for a redirect to another extractor. */
    private String type;
    /**
     * Null until the first addExtra, so a video without extras holds no map.
     */
    private Map<String, String> extras;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public long getSize() {
        return size;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void addExtra(String key, String value) {
        if (extras == null) {
            extras = new HashMap<>();
        }
        // A repeated key replaces the earlier value.
        extras.put(key, value);
    }

    /** Null when the extra was never added. */
    public String getExtra(String key) {
        return extras == null ? null : extras.get(key);
    }

    public boolean isDefaultMP4() {
        return fileType == FILE_TYPE_MP4;
    }

    public boolean isM3U8() {
        return fileType == FILE_TYPE_M3U8;
    }
}
