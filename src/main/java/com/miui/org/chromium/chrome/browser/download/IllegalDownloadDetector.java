/*
 * Detects bursts of downloads by keeping the last five records of URL, page URL and time in a
 * sliding window. recordAndDetect drops the oldest record once five are held, appends the new one
 * and runs detectIllegalDownload. That check flags the window when its five records span at most
 * 2500 ms and either all share one URL or all share one page URL. clearRecords empties the window,
 * so a new flag needs five more downloads.
 */
package com.miui.org.chromium.chrome.browser.download;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common.util.LogUtil;

public class IllegalDownloadDetector {
    /**
     * Oldest record first; it never holds more than five, because recordAndDetect removes index 0
     * before adding.
     */
    private List<DownloadRecord> downloadRecords = new ArrayList(5);

    static class DetectResult {
        boolean illegal = false;
        String pageUrl;
        String url;
    }

    private static class DownloadRecord {
        String pageUrl;
        long timestamp;
        String url;

        public DownloadRecord(String url, String pageUrl, Long timestamp) {
            this.url = url;
            this.pageUrl = pageUrl;
            this.timestamp = timestamp.longValue();
        }
    }

    private void removeRecord(int index) {
        this.downloadRecords.remove(index);
    }

    private void addRecord(String url, String pageUrl) {
        this.downloadRecords.add(new DownloadRecord(url, pageUrl, Long.valueOf(System.currentTimeMillis())));
    }

    /**
     * With fewer than five records the result is never illegal. Example: five downloads of one URL
     * from different pages within two seconds set illegal and url, but leave pageUrl null.
     * TextUtils.equals counts two nulls as equal, so five downloads with no page URL also match as
     * one page, with pageUrl still null.
     */
    public DetectResult detectIllegalDownload() {
        DetectResult result = new DetectResult();
        if (this.downloadRecords.size() == 5) {
            long firstTimestamp = this.downloadRecords.get(0).timestamp;
            // The span runs from the first to the last of the five wall-clock timestamps taken by
            // System.currentTimeMillis.
            long lastTimestamp = this.downloadRecords.get(this.downloadRecords.size() - 1).timestamp;
            LogUtil.i("SafeWVDownloadListener", "detectIllegalDownload lastTimestamp - firstTimestamp: " + (lastTimestamp - firstTimestamp));
            if (lastTimestamp - firstTimestamp <= 2500) {
                DownloadRecord firstDownloadRecord = this.downloadRecords.get(0);
                String firstUrl = firstDownloadRecord.url;
                String firstPageUrl = firstDownloadRecord.pageUrl;
                boolean sameUrl = true;
                boolean samePageUrl = true;
                for (int i = 1; i < this.downloadRecords.size(); i++) {
                    DownloadRecord downloadRecord = this.downloadRecords.get(i);
                    if (sameUrl) {
                        sameUrl &= TextUtils.equals(firstUrl, downloadRecord.url);
                    }
                    if (samePageUrl) {
                        samePageUrl &= TextUtils.equals(firstPageUrl, downloadRecord.pageUrl);
                    }
                    // Stops as soon as neither property can still hold for the window.
                    if (!sameUrl && !samePageUrl) {
                        return result;
                    }
                }
                if (sameUrl) {
                    result.illegal = true;
                    result.url = firstUrl;
                }
                if (samePageUrl) {
                    result.illegal = true;
                    result.pageUrl = firstPageUrl;
                }
            }
        }
        return result;
    }

    boolean isBlobUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            Uri uri = Uri.parse(url);
            if ("blob".equals(uri.getScheme())) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    String getBlobUrlHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            String realUrl = Uri.parse(url).getSchemeSpecificPart();
            if (TextUtils.isEmpty(realUrl)) {
                return null;
            }
            return Uri.parse(realUrl).getHost();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    void clearRecords() {
        this.downloadRecords.clear();
    }

    public DetectResult recordAndDetect(String url, String pageUrl) {
        if (this.downloadRecords.size() == 5) {
            removeRecord(0);
        }
        addRecord(url, pageUrl);
        return detectIllegalDownload();
    }
}
