/*
 * Maps a button number to a fixed address with a switch; only 3 has an address.
 */
package com.miui.org.chromium.chrome.browser;

/**
 * Fixed web addresses that the browser's own buttons open, looked up by number. The host is a
 * placeholder for the browser's web site; it is a non-final static so a run can point it
 * elsewhere.
 */
public class UrlConfig {
    /**
     * Public and non-final, so any code can replace it; getUrl reads it on every call, so a change
     * takes effect at once.
     */
    public static String COMMUNITY_URL = "https://community.browser.example/telegram";

    /**
     * 3 is the community channel that the toolbar's telegram button opens. Any other number has
     * no address, and null is returned.
     */
    public static String getUrl(int index) {
        switch (index) {
            case 3:
                return COMMUNITY_URL;
            default:
                return null;
        }
    }
}
