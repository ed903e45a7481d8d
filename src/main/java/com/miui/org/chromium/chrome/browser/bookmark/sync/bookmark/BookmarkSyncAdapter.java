/*
 * Maps bookmark rows in the Shortcuts content provider to and from sync data by overriding the
 * BaseSyncAdapter hooks. updateFromJson turns each element of a "bookmarks" JSON array into an
 * update of the row with the same _id, sent through a URI that carries caller_is_syncadapter=true.
 * collectDirtyPayloads reads every row with dirty = 1, deleted rows included, oldest change first,
 * and wraps them in one BookmarkPayload. markEntitiesSynced writes those entities back through a
 * URI that carries is_invalidate_dirty=true. The last sync time is read from and saved to
 * BrowserPreferences.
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
import com.miui.org.chromium.chrome.browser.bookmark.sync.BaseSyncAdapter;
import com.miui.org.chromium.chrome.browser.bookmark.sync.SyncPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.provider.VisitedUrls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkSyncAdapter extends BaseSyncAdapter<BookmarkEntity> {
    @Override
    protected void updateFromJson(JSONObject jsonObject) {
        try {
            JSONArray bookmarksJson = jsonObject.getJSONArray("bookmarks");

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // The caller_is_syncadapter flag marks these writes as coming from sync;
            // HistorySyncManager's observer checks the same parameter name to skip such changes on
            // its own URI.
            Uri uri = VisitedUrls.Shortcuts.URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true").build();
            for (int i = 0; i < bookmarksJson.length(); i++) {
                ContentValues values = new ContentValues();
                JSONObject bookmarkJson = bookmarksJson.getJSONObject(i);
                // optLong and optInt return 0 for a missing key, so an element without "bmId"
                // selects the row whose _id is 0.
                values.put("_id", bookmarkJson.optLong("bmId"));

                values.put("title", bookmarkJson.optString("name"));
                values.put("url", bookmarkJson.optString("href"));
                values.put("created", bookmarkJson.optLong("createTime"));
                values.put("modified", bookmarkJson.optLong("updateTime"));
                values.put("folder", bookmarkJson.optInt("isFolder"));
                values.put("parent", bookmarkJson.optLong("parent"));
                values.put("position", bookmarkJson.optLong("position"));
                values.put("version", bookmarkJson.optLong("version"));
                values.put("deleted", bookmarkJson.optLong("deleted"));

                // Only an update keyed on _id is built, and the JSON id is also written back into
                // _id; no insert is built here for an id that has no local row.
                ContentProviderOperation operation = ContentProviderOperation.newUpdate(uri)
                    .withValues(values)
                    .withSelection("_id = ?",
                        new String[]{values.getAsString("_id")})
                    .build();
                operations.add(operation);
            }
            // An empty "bookmarks" array skips the provider call entirely.
            if (operations.size() > 0) {
                // All updates go to the provider authority in one applyBatch call; a failure is
                // only printed, so the caller sees no exception.
                context.getContentResolver().applyBatch("com.miui.browser.mini", operations);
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
    protected long getLocalSyncTime() {
        return BrowserPreferences.getInstance().getBookmarkLastUpdateTime();
    }

    @Override
    protected String getDataType() {
        // This is the load URL used for reading from the server, while BookmarkPayload.getDataType
        // returns the save URL used for uploads.
        return ApiUrls.bookmarksLoadUrl;
    }

    @Override
    protected void markEntitiesSynced(SyncPayload<BookmarkEntity> payload) {
        List<BookmarkEntity> bookmarksList = payload.getEntities();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The is_invalidate_dirty flag marks this write as the post-upload acknowledgement rather
        // than a user edit; HistorySyncManager.isInvalidateDirtyUri tests the same parameter.
        Uri uri = VisitedUrls.Shortcuts.URI.buildUpon()
            .appendQueryParameter("is_invalidate_dirty", "true").build();
        for (int i = 0; i < bookmarksList.size(); i++) {
            ContentValues values = new ContentValues();
            BookmarkEntity entity = bookmarksList.get(i);
            // The column-to-field mapping here mirrors updateFromJson and collectDirtyPayloads, so
            // a new column has to be added in all three places.
            values.put("_id", entity.getBmId());
            values.put("title", entity.getName());
            values.put("url", entity.getHref());
            values.put("created", entity.getCreateTime());
            values.put("modified", entity.getUpdateTime());
            values.put("folder", entity.getIsFolder());
            values.put("parent", entity.getParent());
            values.put("position", entity.getPosition());
            values.put("version", entity.getVersion());
            values.put("deleted", entity.getDeleted());

            ContentProviderOperation operation = ContentProviderOperation.newUpdate(uri)
                .withValues(values)
                .withSelection("_id = ?",
                    new String[]{values.getAsString("_id")})
                .build();
            operations.add(operation);
        }
        if (operations.size() > 0) {
            try {
                context.getContentResolver().applyBatch("com.miui.browser.mini", operations);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected List<BookmarkPayload> collectDirtyPayloads() {
        Cursor cursor = null;
        // Cursor indexes 0 to 9 in the read loop below depend on this exact order, so inserting a
        // column shifts every later getX index.
        String[] projection = {
            "_id",
            "title",
            "url",
            "created",
            "modified",
            "folder",
            "parent",
            "position",
            "version",
            "deleted",
            "dirty"
        };
        String selection = "dirty = ?";
        String[] selectionArgs = new String[]{"1"};
        // Ascending modified time puts the oldest pending change first in the payload.
        String sortOrder = "modified ASC";
        // show_deleted=true keeps rows flagged as deleted in the result, so deletions are uploaded
        // like any other dirty row.
        Uri uri = VisitedUrls.Shortcuts.URI.buildUpon()
            .appendQueryParameter("show_deleted", String.valueOf(true)).build();

        List<BookmarkEntity> bookmarksList = new ArrayList<>();
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

            // If query returns null, moveToNext throws and the catch below leaves the list empty;
            // an exception in the middle of the loop keeps the entities already read.
            while (cursor.moveToNext()) {
                BookmarkEntity entity = new BookmarkEntity();
                entity.setBmId(cursor.getLong(0));
                entity.setName(cursor.getString(1));
                entity.setHref(cursor.getString(2));
                entity.setCreateTime(cursor.getLong(3));
                entity.setUpdateTime(cursor.getLong(4));
                entity.setIsFolder(cursor.getInt(5));
                entity.setParent(cursor.getLong(6));
                entity.setPosition(cursor.getLong(7));
                entity.setVersion(cursor.getInt(8));
                entity.setDeleted(cursor.getInt(9));
                bookmarksList.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Every dirty row goes into a single payload; when none is found the method returns null,
        // not an empty list.
        if (bookmarksList.size() > 0) {
            BookmarkPayload payload = new BookmarkPayload(bookmarksList);
            List<BookmarkPayload> payloads = new ArrayList<>();
            payloads.add(payload);
            return payloads;
        }
        return null;
    }

    @Override
    protected void saveLastSyncTime(long lastSyncTime) {
        BrowserPreferences.getInstance().setBookmarkLastUpdateTime(lastSyncTime);
    }

    /**
     * Upload unit that carries a list of bookmark entities plus the save URL and the protocol
     * version the server expects.
     */
    private static class BookmarkPayload implements SyncPayload<BookmarkEntity> {
        private List<BookmarkEntity> entities;

        public BookmarkPayload(List<BookmarkEntity> entities) {
            this.entities = entities;
        }

        @Override
        public List<BookmarkEntity> getEntities() {
            return entities;
        }

        @Override
        public String getDataType() {
            return ApiUrls.bookmarksSaveUrl;
        }

        @Override
        public String toJson() {
            // Produces {"bookmarks":[...]}, the same top-level key that updateFromJson reads back.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("bookmarks", getEntities());

            // A default Gson serializes all non-transient fields, not only those marked @Expose.
            Gson gson = new Gson();
            return gson.toJson(map);
        }

        @Override
        public int getProtocolVersion() {
            return 1;
        }
    }
}
