/*
 * Gives each entity type the same two-way sync on top of SyncServer. Subclasses supply the pull
 * URL, the stored sync time and the database work, and pull() and push() fix the order of network
 * call, local write and time update. Every server answer goes through updateTime, so the stored
 * time only moves forward.
 */
package com.miui.org.chromium.chrome.browser.bookmark.sync;

import android.content.Context;

import java.util.List;

import miui.globalbrowser.common.AppInfo;

import org.json.JSONObject;

/**
 * Syncs one kind of entity with the user center: pull() fetches what changed on the server since
 * the last sync and merges it into the local database; push() sends the local changes (dirty
 * rows) and, once the server took them, clears their dirty marks.
 */
public abstract class AbstractSyncModel<T> {
    /**
     * Application context, taken when the model is built and passed to every request.
     */
    protected Context mContext = AppInfo.getAppContext();

    protected abstract long getLastUpdateTime();

    protected abstract void setLastUpdateTime(long lastUpdateTime);

    /** Merges the server's change set into the local database. */
    protected abstract void saveToDatabase(JSONObject data);

    protected abstract String getPullUrl();

    /** The local changes not yet on the server, as push requests; null or empty when none. */
    protected abstract List<? extends IPushData<T>> queryDirtyData();

    /** Marks the entities of a push that the server took as synced. */
    protected abstract void invalidateDirty(IPushData<T> pushData);

    public void pull() throws SyncException {
        JSONObject data = SyncServer.pull(mContext, getPullUrl(), getLastUpdateTime());
        // Saving comes before the time update, so if saving throws, the stored time stays put and
        // the next pull fetches the same changes again.
        saveToDatabase(data);
        updateTime(data);
    }

    public void push() throws SyncException {
        List<? extends IPushData<T>> pushList = queryDirtyData();
        if (pushList == null) {
            return;
        }
        for (IPushData<T> pushData : pushList) {
            JSONObject data = SyncServer.push(mContext, pushData.getPushUrl(), pushData.parseToJsonBody());
            // The marks are cleared only after SyncServer.push returned, because it throws on any
            // failed request. Requests already sent stay cleared, and the failed one and all later
            // ones stay dirty for the next run.
            invalidateDirty(pushData);
            updateTime(data);
        }
    }

    private void updateTime(JSONObject data) {
        long time = data.optLong("lastUpdateTime", 0);
        // A missing field reads as 0 and never wins. With 1000 stored, an answer of 1500 stores
        // 1500 and an answer of 900 keeps 1000.
        if (time > getLastUpdateTime()) {
            setLastUpdateTime(time);
        }
    }
}
