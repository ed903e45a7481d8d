/*
 * Supplies the bookmark-specific hooks for AbstractSyncModel: the stored last-update time, the
 * pull URL, writing pulled JSON into the bookmarks provider, collecting dirty rows to push, and
 * rewriting pushed rows afterwards. Pulled records become batch updates matched on _id, sent to a
 * URI flagged caller_is_syncadapter. Pushed records are rewritten through a URI flagged
 * is_invalidate_dirty and matched on both _id and modified. As a result, a row edited again since
 * it was queried is left untouched. BookmarkSyncManager's observer checks both flags so that these
 * writes don't start a new push.
 */
package com.miui.org.chromium.chrome.browser.bookmark.sync.bookmark;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.bookmark.sync.AbstractSyncModel;
import com.miui.org.chromium.chrome.browser.bookmark.sync.IPushData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.constants.BrowserContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkSyncModel extends AbstractSyncModel<BookmarkEntity> {

    @Override
    protected long getLastUpdateTime() {
        return BrowserPreferences.getInstance().getBookmarkLastUpdateTime();
    }

    @Override
    protected void setLastUpdateTime(long lastUpdateTime) {
        BrowserPreferences.getInstance().setBookmarkLastUpdateTime(lastUpdateTime);
    }

    @Override
    protected void saveToDatabase(JSONObject data) {
        try {
            // If the key "bookmarks" is missing, this throws JSONException, which is caught below,
            // and nothing is written.
            JSONArray bookmarks = data.getJSONArray("bookmarks");
            List<ContentProviderOperation> list = new ArrayList<>();
            Uri uri = BrowserContract.BookmarksContract.uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
            for(int i = 0; i < bookmarks.length(); i++) {

                ContentValues value = new ContentValues();
                JSONObject bookmark = bookmarks.getJSONObject(i);
                // The opt getters turn a missing field into 0 or an empty string instead of
                // failing the record.
                value.put("_id", bookmark.optLong("bmId"));
                value.put("title", bookmark.optString("name"));
                value.put("url", bookmark.optString("href"));
                value.put("created", bookmark.optLong("createTime"));
                value.put("modified", bookmark.optLong("updateTime"));
                value.put("folder", bookmark.optInt("isFolder"));
                value.put("parent", bookmark.optLong("parent"));
                value.put("position", bookmark.optLong("position"));
                value.put("version", bookmark.optLong("version"));
                value.put("deleted", bookmark.optLong("deleted"));
                // Only updates are built: a server record whose _id has no local row matches
                // nothing and is not inserted here.
                ContentProviderOperation cpo = ContentProviderOperation.newUpdate(uri)
                        .withValues(value)
                        .withSelection("_id = ?", new String[]{value.getAsString("_id")})
                        .build();
                list.add(cpo);

            }
            if(null != list && list.size() > 0) {
                // Failures are printed and swallowed, so the caller can't tell whether the pull
                // was saved.
                mContext.getContentResolver().applyBatch("com.miui.browser.mini", (ArrayList<ContentProviderOperation>) list);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getPullUrl() {
        return ApiUrls.bookmarksLoadUrl;
    }

    @Override
    protected List<BookmarkPushData> queryDirtyData() {
        // The order must match the index reads below (0 is _id, 9 is deleted). "dirty" is selected
        // but never read.
        String columns[] = {"_id", "title", "url", "created", "modified", "folder", "parent", "position", "version", "deleted", "dirty"};

        // include rows marked as deleted as well
        Uri queryUri = BrowserContract.BookmarksContract.uri.buildUpon().appendQueryParameter("show_deleted", String.valueOf(true)).build();

        String where = "dirty = ?";
        String args[] = {"1"};
        // Oldest edits first, so the pushed list follows edit order.
        String order = "modified ASC";

        List<BookmarkEntity> list = new ArrayList<>();

        Cursor c = null;
        try {
            // If the query returns null, the generic catch handles the resulting exception and no
            // rows are collected.
            c = mContext.getContentResolver().query(queryUri, columns, where, args, order);
            while (c.moveToNext()) {
                BookmarkEntity bookmark = new BookmarkEntity();

                int i = 0;
                bookmark.setBmId(c.getLong(i++));
                bookmark.setName(c.getString(i++));
                bookmark.setHref(c.getString(i++));
                bookmark.setCreateTime(c.getLong(i++));
                bookmark.setUpdateTime(c.getLong(i++));
                bookmark.setIsFolder(c.getInt(i++));
                bookmark.setParent(c.getLong(i++));
                bookmark.setPosition(c.getLong(i++));
                bookmark.setVersion(c.getInt(i++));
                bookmark.setDeleted(c.getInt(i++));

                list.add(bookmark);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(c != null) {
                c.close();
            }
        }

        // All dirty rows go into a single push payload. When there are none, the method returns
        // null instead of an empty list.
        if (list.size() > 0) {
            BookmarkPushData pushData = new BookmarkPushData(list);
            List<BookmarkPushData> pushList = new ArrayList<>();

            pushList.add(pushData);
            return pushList;
        }

        return null;
    }

    @Override
    protected void invalidateDirty(IPushData<BookmarkEntity> pushData) {
        // Writes back the same values that were pushed. The is_invalidate_dirty flag on the URI is
        // what sets this write apart.
        List<BookmarkEntity> data = pushData.getData();
        List<ContentProviderOperation> list = new ArrayList<>();
        Uri uri = BrowserContract.BookmarksContract.uri.buildUpon().appendQueryParameter("is_invalidate_dirty", "true").build();
        for(int i = 0; i < data.size(); i++) {
            ContentValues value = new ContentValues();
            BookmarkEntity bookmark = data.get(i);
            value.put("_id", bookmark.getBmId());
            value.put("title", bookmark.getName());
            value.put("url", bookmark.getHref());
            value.put("created", bookmark.getCreateTime());
            value.put("modified", bookmark.getUpdateTime());
            value.put("folder", bookmark.getIsFolder());
            value.put("parent", bookmark.getParent());
            value.put("position", bookmark.getPosition());
            value.put("version", bookmark.getVersion());
            value.put("deleted", bookmark.getDeleted());
            ContentProviderOperation cpo = ContentProviderOperation.newUpdate(uri)
                    .withValues(value)
                    .withSelection("_id = ? AND modified = ?", new String[]{value.getAsString("_id"), value.getAsString("modified")})
                    .build();
            list.add(cpo);
        }
        if(null != list && list.size() > 0) {
            try {
                mContext.getContentResolver().applyBatch("com.miui.browser.mini", (ArrayList<ContentProviderOperation>) list);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps one batch of dirty bookmarks with the save URL and its JSON body.
     */
    private static class BookmarkPushData implements IPushData<BookmarkEntity> {

        private List<BookmarkEntity> mData;

        public BookmarkPushData(List<BookmarkEntity> data) {
            this.mData = data;
        }

        @Override
        public List<BookmarkEntity> getData() {
            return mData;
        }

        @Override
        public String getPushUrl() {
            return ApiUrls.bookmarksSaveUrl;
        }

        @Override
        public String parseToJsonBody() {
            // The body is a JSON object with a single key, "bookmarks", holding the list as
            // serialized by Gson.
            Map<String, List<BookmarkEntity>> data = new HashMap<>();
            data.put("bookmarks", getData());
            return new Gson().toJson(data);
        }

        @Override
        public int getPushType() {
            return 1;
        }
    }
}
