/*
 * Describes one upload batch, as produced and then sent by SyncModel.upload().
 */
package com.miui.org.chromium.chrome.browser.bookmark.sync;

import java.util.List;

/**
 * A run of pending changes of one kind (save, delete, clear) sent in one request to the URL
 * named by getActionName().
 */
public interface SyncBatch<T> {
    /**
     * These are the entities the model marks synced after the server accepts the batch.
     */
    List<T> getEntities();

    int getActionType();

    String getActionName();

    String getRequestBody();
}
