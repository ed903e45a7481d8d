/*
 * Runs the same merge-then-save-time download and send-mark-save-time upload as the other sync
 * bases, under adapter names. The adapter's getDataType() gives the download URL and each
 * payload's getDataType() gives its upload URL. saveTime is the only place the stored sync time
 * changes.
 */
package com.miui.org.chromium.chrome.browser.bookmark.sync;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import miui.globalbrowser.common.AppInfo;

import org.json.JSONObject;

/**
 * Syncs one kind of entity with the user center: download() merges what changed on the server
 * since the last sync into the local database; upload() sends the local changes and marks them
 * synced once the server took them.
 */
public abstract class BaseSyncAdapter<T> {
    protected Context context = AppInfo.getAppContext();

    protected abstract void updateFromJson(JSONObject jsonObject);

    protected abstract long getLocalSyncTime();

    /** The URL that downloads come from. */
    protected abstract String getDataType();

    protected abstract void markEntitiesSynced(SyncPayload<T> payload);

    /** The local changes not yet on the server; null or empty when none. */
    protected abstract List<? extends SyncPayload<T>> collectDirtyPayloads();

    protected abstract void saveLastSyncTime(long lastSyncTime);

    public void download() throws SyncException {
        // The stored time is sent so the server returns only what changed after it.
        JSONObject data = SyncServer.pull(context, getDataType(), getLocalSyncTime());
        updateFromJson(data);
        // The time is saved after the merge, so a merge that throws leaves the time unchanged and
        // the same data is fetched again.
        saveTime(data);
    }

    public void upload() throws SyncException {
        List<? extends SyncPayload<T>> payloads = collectDirtyPayloads();
        // A null list returns at once and an empty one sends nothing. Either way no time is saved.
        if (payloads == null) {
            return;
        }
        for (SyncPayload<T> payload : payloads) {
            JSONObject data = SyncServer.push(context, payload.getDataType(), payload.toJson());
            // This runs only once push returned without throwing. A failure stops the loop with
            // this payload and the later ones still unsynced.
            markEntitiesSynced(payload);
            saveTime(data);
        }
    }

    private void saveTime(JSONObject data) {
        long time = data.optLong("lastUpdateTime", 0);
        // The time never moves backward. A missing field gives 0, which never replaces a stored
        // time.
        if (time > getLocalSyncTime()) {
            saveLastSyncTime(time);
        }
    }
}
