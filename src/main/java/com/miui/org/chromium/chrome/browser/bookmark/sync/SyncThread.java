/*
 * Lazily starts one HandlerThread named browser-sync and hands out its Looper; synchronized makes
 * concurrent first calls share that thread, and getLooper waits until its loop is ready.
 */
package com.miui.org.chromium.chrome.browser.bookmark.sync;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * The one background thread that all bookmark and history sync work runs on, so that pulls and
 * pushes never overlap. Started on first use.
 */
public final class SyncThread {
    private static HandlerThread sThread;

    private SyncThread() {
    }

    public static synchronized Looper getLooper() {
        if (sThread == null) {
            sThread = new HandlerThread("browser-sync");
            sThread.start();
        }
        return sThread.getLooper();
    }
}
