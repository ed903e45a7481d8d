/*
 * Per-request progress hooks used by SyncModel.uploadEntity and pullMore.
 */
package com.miui.org.chromium.chrome.browser.bookmark.sync;

/**
 * Told how one request of a sync (a page pulled or an entry uploaded) went.
 */
public interface SyncCallback {
    void onStart();

    void onSuccess();

    void onFail();
}
