/*
 * Synchronises browser history between the local content provider and a server, in both
 * directions. Outgoing, getPendingBatches reads dirty history rows and deletion records, merges
 * them by time and splits them into runs of one action type; each run's getRequestBody builds the
 * JSON to send, and onBatchSynced then applies the matching local write. Incoming, pullMore sends
 * a signed request carrying an entity's lastVisitedTime, decrypts the reply and hands it to
 * handlePullData, which updates existing rows by _id. The last update time lives in
 * BrowserPreferences. All provider writes go through applyBatch on the "com.miui.browser.mini"
 * authority.
 */
package com.miui.org.chromium.chrome.browser.bookmark.sync.history;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.bookmark.sync.SyncBatch;
import com.miui.org.chromium.chrome.browser.bookmark.sync.SyncCallback;
import com.miui.org.chromium.chrome.browser.bookmark.sync.SyncModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.globalbrowser.common.http.ApiResponse;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.network.ApiRequest;
import miui.globalbrowser.common_business.network.RetrofitHelper;
import miui.globalbrowser.common_business.provider.VisitedUrls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * mContext, getCommonParams, getSignKey and decryptResponse are not declared here, so they come
 * from SyncModel; the overrides below fill in its history-specific hooks.
 */
public class HistorySyncModel extends SyncModel<HistoryEntity>
{


    /**
     * Runs after a delete (2) or clear-all (4) batch: it removes the deletion records themselves
     * from the Thumbnails table, matched by delete_id, so the same deletions are not loaded and
     * sent again.
     */
    private void removeHistories(SyncBatch<HistoryEntity> batch)
    {
        List<HistoryEntity> entities = batch.getEntities();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        Uri uri = VisitedUrls.Thumbnails.URI;

        for (int i = 0; i < entities.size(); i++)
        {
            ContentValues value = new ContentValues();
            HistoryEntity entity = entities.get(i);
            value.put("delete_id", entity.getHId());
            // For a clear-all batch the entity's hId is 0, so this deletes the records whose
            // delete_id is 0.
            ops.add(ContentProviderOperation.newDelete(uri)
                    .withSelection("delete_id = ?", new String[]{String.valueOf(entity.getHId())})
                    .build());
        }
        // An empty batch skips applyBatch; provider failures are only printed, leaving the records
        // in place.
        if (ops.size() > 0)
        {
            try
            {
                mContext.getContentResolver().applyBatch("com.miui.browser.mini", ops);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            } catch (OperationApplicationException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs after a save batch (1 or 3) and writes each entity's fields back to the history row
     * with the same _id; an update never inserts, so ids with no local row change nothing.
     */
    private void updateHistories(SyncBatch<HistoryEntity> batch)
    {
        List<HistoryEntity> entities = batch.getEntities();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // This URI carries is_invalidate_dirty=true, while handlePullData writes with
        // caller_is_syncadapter=true, so the provider can tell writes after a push from writes
        // after a pull.
        Uri uri = VisitedUrls.History.URI.buildUpon().
                appendQueryParameter("is_invalidate_dirty", "true").build();
        for (int i = 0; i < entities.size(); i++)
        {
            ContentValues value = new ContentValues();
            HistoryEntity entity = entities.get(i);
            value.put("_id", entity.getHId());
            value.put("title", entity.getName());
            value.put("url", entity.getHref());
            value.put("created", entity.getCreateTime());
            value.put("date", entity.getLastVisitedTime());
            value.put("visits", entity.getVisits());

            ops.add(ContentProviderOperation.newUpdate(uri)
                    .withValues(value)
                    .withSelection("_id = ?", new String[]{value.getAsString("_id")})
                    .build());
        }
        if (ops.size() > 0)
        {
            try
            {
                mContext.getContentResolver().applyBatch("com.miui.browser.mini", ops);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            } catch (OperationApplicationException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 把被删除的历史记录找出来同步到服务端
     */
    private List<PendingHistoryEntity> loadDeletedHistories()
    {
        // Deletion records are read from the Thumbnails table, not from History: delete_id holds
        // the hId of the deleted history row and modified holds the time of the deletion.
        Uri uri = VisitedUrls.Thumbnails.URI;
        String[] projection = new String[]{
                "_id",
                "delete_id",
                "modified"
        };

        List<PendingHistoryEntity> deletedHistoryList = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            // Sorting by modified ascending keeps this list in time order, which
            // mergeByLastVisited requires.
            cursor = mContext.getContentResolver().query(uri, projection, null, null, "modified ASC");
            while (cursor.moveToNext())
            {
                PendingHistoryEntity historyEntity = new PendingHistoryEntity();
                // Column indexes follow the projection: 1 is delete_id and 2 is modified; _id at 0
                // is not read.
                long hId = cursor.getLong(1);
                historyEntity.setHId(hId);
                // The deletion time is stored as lastVisitedTime so that the merge can compare it
                // with the visit dates of dirty rows.
                historyEntity.setLastVisitedTime(cursor.getLong(2));
                // hId 为 0 表示清空全部历史记录
                if (hId == 0)
                {
                    historyEntity.actionType = 4;
                    historyEntity.actionName = ApiUrls.historyClearUrl;
                } else
                {
                    historyEntity.actionType = 2;
                    historyEntity.actionName = ApiUrls.historyDeleteUrl;
                }
                deletedHistoryList.add(historyEntity);
            }
        } catch (Exception e)
        {
            // Any exception while querying or reading is printed, and the records read so far are
            // returned.
            e.printStackTrace();
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return deletedHistoryList;
    }

    /**
     * 查询历史浏览记录脏数据
     */
    private List<PendingHistoryEntity> loadDirtyHistories()
    {
        Uri uri = VisitedUrls.History.URI;
        String[] projection = new String[]{
                "_id",
                "url",
                "title",
                "created",
                "date",
                "visits"
        };
        List<PendingHistoryEntity> dirtyHistoryList = new ArrayList<>();

        Cursor cursor = null;
        try
        {
            // Only rows with dirty = 1 are loaded, oldest visit date first, again the order the
            // merge needs.
            cursor = mContext.getContentResolver().query(uri, projection, "dirty = ?", new String[]{"1"},
                    "date ASC");
            while (cursor.moveToNext())
            {
                PendingHistoryEntity entity = new PendingHistoryEntity();
                entity.setHId(cursor.getLong(0));
                entity.setHref(cursor.getString(1));
                entity.setName(cursor.getString(2));
                entity.setCreateTime(cursor.getLong(3));
                entity.setLastVisitedTime(cursor.getLong(4));
                entity.setVisits(cursor.getInt(5));

                // Action 1 marks a save; with historySaveUrl it travels into the batch built from
                // this entity.
                entity.actionType = 1;
                entity.actionName = ApiUrls.historySaveUrl;
                dirtyHistoryList.add(entity);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return dirtyHistoryList;
    }

    /**
     * 经过脏数据、删除数据、按照lastVisitedTime从小到大的一个merge sort
     */
    private List<PendingHistoryEntity> mergeByLastVisited(List<PendingHistoryEntity> dirtyHistoryList,
                                                          List<PendingHistoryEntity> deletedHistoryList)
    {
        // Two-way merge of lists already sorted by lastVisitedTime. Example: dirty times [10, 30]
        // and deleted [20, 30] give 10 (dirty), 20 (deleted), 30 (deleted), 30 (dirty), because a
        // tie goes to the deleted entry.
        List<PendingHistoryEntity> sortHistoryList = new ArrayList<>();
        // When one side is empty the other is copied unchanged; the result is always a new list.
        if (dirtyHistoryList == null || dirtyHistoryList.size() == 0)
        {
            sortHistoryList.addAll(deletedHistoryList);
            return sortHistoryList;
        }

        if (deletedHistoryList == null || deletedHistoryList.size() == 0)
        {
            sortHistoryList.addAll(dirtyHistoryList);
            return sortHistoryList;
        }

        int dirtyHistoryIndex = 0;
        int deletedHistoryIndex = 0;

        while (dirtyHistoryIndex < dirtyHistoryList.size() && deletedHistoryIndex < deletedHistoryList.size())
        {
            //dirtyHistoryList、deletedHistoryList经过querySql得到的都是最后访问时间从小到大排序
            PendingHistoryEntity dirtyHistoryEntity = dirtyHistoryList.get(dirtyHistoryIndex);
            PendingHistoryEntity deletedHistoryEntity = deletedHistoryList.get(deletedHistoryIndex);

            // Strict less-than: on equal times the deleted entry is taken first, as the else
            // branch shows.
            if (dirtyHistoryEntity.getLastVisitedTime() < deletedHistoryEntity.getLastVisitedTime())
            {
                sortHistoryList.add(dirtyHistoryEntity);
                dirtyHistoryIndex++;
            } else
            {
                sortHistoryList.add(deletedHistoryEntity);
                deletedHistoryIndex++;
            }
        }

        // Once either list runs out, the rest of the other is appended as is; its order already
        // fits, since both inputs are sorted.
        if (dirtyHistoryIndex == dirtyHistoryList.size())
        {
            for (int i = deletedHistoryIndex; i < deletedHistoryList.size(); i++)
            {
                sortHistoryList.add(deletedHistoryList.get(i));
            }
        } else if (dirtyHistoryIndex < dirtyHistoryList.size())
        {
            for (int i = dirtyHistoryIndex; i < dirtyHistoryList.size(); i++)
            {
                sortHistoryList.add(dirtyHistoryList.get(i));
            }
        }
        return sortHistoryList;
    }

    /**
     * Expects a "histories" array; each object's hId, name, href, createTime, lastVisitedTime and
     * visits become the columns _id, title, url, created, date and visits. Missing numbers fall
     * back to 0 and missing strings to the empty string, as optLong and optString do.
     */
    @Override
    protected void handlePullData(JSONObject bodyJSON)
    {
        try
        {

            JSONArray histories = bodyJSON.getJSONArray("histories");
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            // The caller_is_syncadapter flag goes to the provider on every pulled update.
            Uri uri = VisitedUrls.History.URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
            for (int i = 0; i < histories.length(); i++)
            {
                ContentValues value = new ContentValues();
                JSONObject historyObj = histories.getJSONObject(i);
                value.put("_id", historyObj.optLong("hId"));
                value.put("title", historyObj.optString("name"));
                value.put("url", historyObj.optString("href"));
                value.put("created", historyObj.optLong("createTime"));
                value.put("date", historyObj.optLong("lastVisitedTime"));
                value.put("visits", historyObj.optLong("visits"));

                // Each entry is an update matched on _id, so only entries whose hId is already a
                // local row change anything; pulled ids with no local row are dropped.
                ops.add(ContentProviderOperation.newUpdate(uri)
                        .withValues(value)
                        .withSelection("_id = ?", new String[]{value.getAsString("_id")})
                        .build());
            }
            if (ops.size() > 0)
            {
                mContext.getContentResolver().applyBatch("com.miui.browser.mini", ops);
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (RemoteException e)
        {
            e.printStackTrace();
        } catch (OperationApplicationException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected long getLastUpdateTime()
    {
        // Stored in BrowserPreferences under a history-specific key, apart from any other sync
        // model's time.
        return BrowserPreferences.getInstance().getHistoryLastUpdateTime();
    }

    @Override
    protected String getPullUrl()
    {
        // pullMore refuses to run if this URL is empty.
        return ApiUrls.historyLoadUrl;
    }

    @Override
    protected void onBatchSynced(SyncBatch<HistoryEntity> batch)
    {
        // Types 1 and 3 write the synced values back to the history rows; types 2 and 4 drop the
        // deletion records. Any other type does nothing locally.
        if (batch.getActionType() == 1 || batch.getActionType() == 3)
        {
            updateHistories(batch);
        }
        if (batch.getActionType() == 2 || batch.getActionType() == 4)
        {
            removeHistories(batch);
        }
    }

    @Override
    public void pullMore(HistoryEntity entity, final SyncCallback callback)
    {
        if (TextUtils.isEmpty(getPullUrl()))
        {
            LogUtil.i("BookmarkSyncModel", "pull url is empty !");
            return;
        }

        Map<String, String> map = new HashMap<>();
        map.putAll(getCommonParams());
        // If getCommonParams also holds a lastVisitedTime key, this value replaces it, because it
        // is put after putAll.
        map.put("lastVisitedTime", String.valueOf(entity.getLastVisitedTime()));

        try
        {
            callback.onStart();
            ApiRequest.Builder builder = new ApiRequest.Builder(getPullUrl());
            builder.addSignedParams(map);
            builder.setSignKey(getSignKey());
            // The reply arrives asynchronously through this callback, so handlePullData and the
            // callback's result run after pullMore has returned.
            RetrofitHelper.enqueueString(builder.build(), true, new RetrofitHelper.ResponseCallback<String>()
            {
                @Override
                public void onError(Call<String> call, Throwable t)
                {
                    callback.onFail();
                    t.printStackTrace();
                }

                @Override
                public void onSuccess(Call<String> call, Response<String> response)
                {
                    // A response counts as failed if its body is missing or empty, if ApiResponse
                    // reports an error code, if decryption yields nothing, or if the decrypted
                    // text is not a JSON object; each case calls onFail and stops.
                    if (response == null || response.body() == null)
                    {
                        callback.onFail();
                        LogUtil.e("BookmarkSyncModel", "pullMore response fail !");
                        return;
                    }
                    String responseStr = response.body().toString();
                    if (TextUtils.isEmpty(responseStr))
                    {
                        callback.onFail();
                        LogUtil.e("BookmarkSyncModel", "pullMore response fail !");
                        return;
                    }
                    try
                    {
                        // The success code is read from the raw response string before decryption;
                        // only the decrypted text is passed on as history data.
                        ApiResponse responseModel = ApiResponse.parse(responseStr);
                        if (!responseModel.isSuccess())
                        {
                            callback.onFail();
                            LogUtil.e("BookmarkSyncModel", "pullMore response error, code: " + responseModel.getCode() + ", msg: " + responseModel.getMessage());
                            return;
                        }

                        String data = decryptResponse(responseStr);
                        if (TextUtils.isEmpty(data))
                        {
                            callback.onFail();
                            LogUtil.e("BookmarkSyncModel", "pullMore decryptResponseStr null !");
                            return;
                        }

                        LogUtil.d("BookmarkSyncModel", "data: " + data);
                        JSONObject body = new JSONObject(data);
                        // 数据处理
                        handlePullData(body);
                        callback.onSuccess();
                    } catch (JSONException e)
                    {
                        callback.onFail();
                        e.printStackTrace();
                    }
                }
            });
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void setLastUpdateTime(long time)
    {
        BrowserPreferences.getInstance().setHistoryLastUpdateTime(time);
    }

    @Override
    protected List<? extends SyncBatch<HistoryEntity>> getPendingBatches()
    {
        List<PendingHistoryEntity> dirtyHistories = loadDirtyHistories();
        List<PendingHistoryEntity> deletedHistories = loadDeletedHistories();
        List<PendingHistoryEntity> pendingHistories = mergeByLastVisited(dirtyHistories, deletedHistories);
        final List<HistorySyncBatch> list = new ArrayList<>();

        // 将相邻且操作类型相同的记录归为同一批
        List<HistoryEntity> changedList = null;
        // Example: action types [1, 1, 2, 4, 4] give three batches, [1, 1], [2] and [4, 4]; with
        // no pending entries the loop is skipped and an empty list is returned.
        for (int i = 0; i < pendingHistories.size(); i++)
        {
            if (changedList == null)
            {
                changedList = new ArrayList<>();
            }
            PendingHistoryEntity entity = pendingHistories.get(i);
            if (changedList.size() == 0)
            {
                //保存数据对象
                changedList.add(entity);
            } else
            {
                PendingHistoryEntity tmpEntity = (PendingHistoryEntity) changedList.get(changedList.size() - 1);
                if (tmpEntity.actionType == entity.actionType)
                {
                    changedList.add(entity);
                } else
                {
                    // A change of action type closes the current run; it is copied into a batch
                    // that uses the type and URL of the run's last entity.
                    list.add(new HistorySyncBatch(new ArrayList(changedList), tmpEntity.actionType, tmpEntity.actionName));
                    changedList = new ArrayList<>();
                    changedList.add(entity);
                }
            }
            // The last entry is always in changedList, so the final batch takes its action type
            // and name from that entity.
            if (i == pendingHistories.size() - 1)
            {
                list.add(new HistorySyncBatch(new ArrayList(changedList), entity.actionType, entity.actionName));
            }
        }
        return list;
    }

    /**
     * Adds the action type and URL to each pending entity. Expose with serialize and deserialize
     * false keeps both fields out of JSON written by a Gson that keeps only Expose fields, as
     * getRequestBody does.
     */
    private static class PendingHistoryEntity extends HistoryEntity
    {
        @Expose(deserialize = false, serialize = false)
        public int actionType;
        @Expose(deserialize = false, serialize = false)
        public String actionName;

    }

    /**
     * One upload unit: a list of entities sharing one action type, with the URL that action is
     * sent to.
     */
    private static class HistorySyncBatch implements SyncBatch<HistoryEntity>
    {
        private List<HistoryEntity> entities;
        private int actionType;
        private String actionName;

        public HistorySyncBatch(List<HistoryEntity> entities, int actionType, String actionName)
        {
            this.entities = entities;
            this.actionType = actionType;
            this.actionName = actionName;

        }

        @Override
        public List<HistoryEntity> getEntities()
        {
            return entities;
        }

        @Override
        public int getActionType()
        {
            return actionType;
        }

        @Override
        public String getActionName()
        {
            return actionName;
        }

        @Override
        public String getRequestBody()
        {
            // Body format depends on the type: 1 or 3 give {"histories": [...]} holding only the
            // Expose fields of each entity; 2 gives a bare array of hIds, e.g. [5, 9]; 4 gives an
            // empty string; any other type gives null.
            if (actionType == 1 || actionType == 3)
            {
                Map<String, List<HistoryEntity>> map = new HashMap<>();
                map.put("histories", getEntities());
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                return gson.toJson(map);
            } else if (actionType == 2)
            {
                Map<String, List<Long>> map = new HashMap<>();
                List<Long> hIds = new ArrayList<>();
                for (HistoryEntity entity : getEntities())
                {
                    hIds.add(entity.getHId());
                }
                return new Gson().toJson(hIds);
            } else if (actionType == 4)
            {
                return "";
            }
            return null;
        }
    }

}
