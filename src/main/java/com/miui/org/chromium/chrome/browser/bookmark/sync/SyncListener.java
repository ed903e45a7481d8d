/*
 * The three stages of a full history sync, as reported to the UI.
 */
package com.miui.org.chromium.chrome.browser.bookmark.sync;

/**
 * Told on the UI thread how a full history sync went.
 */
public interface SyncListener {
    void onBegin();

    void onSuccess();

    void onError();
}
