/*
 * One process-wide slot shared through statics: each set replaces both values, and both read null
 * until the first set.
 */
package com.miui.org.chromium.chrome.browser.detail;

/**
 * The media that the player screen plays now: its address and title.
 */
public class PlayerData {
    private static String sUrl;
    private static String sTitle;

    public static void set(String url, String title) {
        sUrl = url;
        sTitle = title;
    }

    public static String getUrl() {
        return sUrl;
    }

    public static String getTitle() {
        return sTitle;
    }
}
