/*
 * The three stages of a bookmark sync, for code that shows its progress.
 */
package com.miui.org.chromium.chrome.browser.bookmark.sync;

/**
 * Told on the UI thread how a bookmark sync went.
 */
public interface BookmarkSyncCallback {
    void onSyncStarted();

    void onSyncSuccess();

    void onSyncFailed();
}
