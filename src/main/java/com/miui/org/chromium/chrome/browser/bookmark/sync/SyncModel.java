/*
 * Hook methods let a subclass supply the merge and the stored time for download, and the pending
 * batches and their completion for upload. pullMore handles paging, and all network work goes
 * through SyncServer. uploadEntity wraps upload() for callers that want callbacks instead of an
 * exception.
 */
package com.miui.org.chromium.chrome.browser.bookmark.sync;

import android.content.Context;

import java.util.List;
import java.util.Map;

import miui.globalbrowser.common.AppInfo;

import org.json.JSONObject;

/**
 * Syncs one kind of entity with the user center in batches: download() merges what changed on
 * the server since the last sync; upload() sends the pending local changes batch by batch, each
 * to the URL its action names, in their local order, and tells the model of each batch the server
 * took. An upload stops at the first batch that fails, so later changes never overtake it.
 */
public abstract class SyncModel<T> {
    /**
     * Application context, taken when the model is built and used by every request it makes.
     */
    protected Context mContext = AppInfo.getAppContext();

    protected abstract void handlePullData(JSONObject bodyJSON);

    protected abstract long getLastUpdateTime();

    protected abstract void setLastUpdateTime(long time);

    protected abstract String getPullUrl();

    protected abstract void onBatchSynced(SyncBatch<T> batch);

    protected abstract List<? extends SyncBatch<T>> getPendingBatches();

    /** Pulls the page of server entries that follows the given one. */
    public abstract void pullMore(T entity, SyncCallback callback);

    protected Map<String, String> getCommonParams() {
        return SyncServer.commonParams(mContext);
    }

    protected String getSignKey() {
        return SyncServer.SIGN_KEY;
    }

    /** The decrypted data of a whole server answer, or null. */
    protected String decryptResponse(String response) {
        return SyncServer.decrypt(response);
    }

    public void download() throws SyncException {
        JSONObject data = SyncServer.pull(mContext, getPullUrl(), getLastUpdateTime());
        // The data is merged before the time is saved, so a merge that throws leaves the time
        // unchanged and the next download asks for the same changes again.
        handlePullData(data);
        saveTime(data);
    }

    public void upload() throws SyncException {
        List<? extends SyncBatch<T>> batches = getPendingBatches();
        // A null list returns here and an empty list loops zero times. uploadEntity reports both
        // as success.
        if (batches == null) {
            return;
        }
        for (SyncBatch<T> batch : batches) {
            JSONObject data = SyncServer.push(mContext, batch.getActionName(), batch.getRequestBody());
            // This is reached only when push returned. A failed batch throws before its completion
            // callback, so that batch and every later one stay pending.
            onBatchSynced(batch);
            saveTime(data);
        }
    }

    /**
     * Sends a change just made to the entity (already marked pending in the database) at once,
     * with whatever else is pending, on the caller's thread.
     */
    public void uploadEntity(T entity, SyncCallback callback) {
        // The callback may be null. When it is given, onStart always comes first, then exactly one
        // of onFail or onSuccess.
        if (callback != null) {
            callback.onStart();
        }
        try {
            upload();
        } catch (SyncException e) {
            if (callback != null) {
                callback.onFail();
            }
            // Returning here keeps onSuccess from following onFail.
            return;
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    private void saveTime(JSONObject data) {
        long time = data.optLong("lastUpdateTime", 0);
        // Only a newer time is stored. With 1000 stored, an answer of 1500 stores 1500, while 900
        // or a missing field (read as 0) keeps 1000.
        if (time > getLastUpdateTime()) {
            setLastUpdateTime(time);
        }
    }
}
