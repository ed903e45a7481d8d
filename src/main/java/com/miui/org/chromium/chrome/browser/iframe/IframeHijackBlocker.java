/*
 * Only records, in one volatile flag, whether the white list changed. A write from one thread is
 * then seen by readers on other threads.
 */
package com.miui.org.chromium.chrome.browser.iframe;

/**
 * Blocks pages' iframes that try to take over the page; its host white list comes from the remote
 * config (KvPrefs iframe hijack white list). The flag tells that the list changed since last read.
 */
public class IframeHijackBlocker {
    private static volatile boolean sWhiteListChanged;

    public static void setWhiteListChanged(boolean changed) {
        sWhiteListChanged = changed;
    }
}
