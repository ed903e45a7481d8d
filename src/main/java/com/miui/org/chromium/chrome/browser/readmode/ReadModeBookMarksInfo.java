/*
 * An immutable title and url pair for one appended page, stored in order by
 * ReadModeBookMarksManager.
 */
package com.miui.org.chromium.chrome.browser.readmode;

/**
 * The title and address of one page the reader has appended.
 */
public class ReadModeBookMarksInfo {
    private final String title;
    private final String url;

    public ReadModeBookMarksInfo(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
