/*
 * The entry points through which callers start or schedule syncing of one entity type.
 */
package com.miui.org.chromium.chrome.browser.bookmark.sync;

/**
 * Drives the sync of one kind of entity: watches local changes, and pushes or fully syncs them.
 */
public interface ISyncManager<T> {
    void startSchedule();

    void sync();

    void push();
}
