package com.miui.org.chromium.chrome.browser.bookmark.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.miui.org.chromium.chrome.browser.bookmark.provider.BookmarkProvider;
import com.miui.org.chromium.chrome.browser.external.BookmarkDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common.util.CryptoUtil;
import miui.globalbrowser.common_business.constants.BrowserContract;
import miui.globalbrowser.common_business.network.DefaultInterceptorProvider;
import miui.globalbrowser.common_business.network.HttpClientProvider;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A sync round with the user center (a server on this machine): the pull merges the server's
 * bookmarks into the provider and keeps the server's time; the push sends the local changes and
 * marks them synced; an error answer leaves everything as it was. The model stores rows the way
 * the bookmark sync model does (its last-sync time lives in the browser settings, not built yet).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncModelServerTest {
    private final MockWebServer server = new MockWebServer();
    private ContentResolver resolver;
    private BookmarkModel model;

    private class BookmarkModel extends AbstractSyncModel<Long> {
        long lastUpdateTime;

        @Override
        protected long getLastUpdateTime() {
            return lastUpdateTime;
        }

        @Override
        protected void setLastUpdateTime(long time) {
            lastUpdateTime = time;
        }

        @Override
        protected void freeToDatabase(JSONObject data) {
            Uri uri = with("caller_is_syncadapter");
            JSONArray rows = data.optJSONArray("bookmarks");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("_id", row.optLong("bmId"));
                values.put("title", row.optString("name"));
                values.put("url", row.optString("href"));
                values.put("modified", row.optLong("updateTime"));
                values.put("deleted", row.optLong("deleted"));
                resolver.update(uri, values, "_id = ?", new String[]{values.getAsString("_id")});
            }
        }

        @Override
        protected String getPullUrl() {
            return server.url("/browser/bookmarks/v1/load").toString();
        }

        @Override
        protected List<IPushData<Long>> queryDirtyData() {
            List<Long> ids = new ArrayList<>();
            try (Cursor c = resolver.query(with("show_deleted"), new String[]{"_id"}, "dirty = 1", null, null)) {
                while (c.moveToNext()) {
                    ids.add(c.getLong(0));
                }
            }
            if (ids.isEmpty()) {
                return null;
            }
            return Collections.singletonList(new IPushData<Long>() {
                public List<Long> getData() {
                    return ids;
                }

                public String getPushUrl() {
                    return server.url("/browser/bookmarks/v1/save").toString();
                }

                public String parseToJsonBody() {
                    return "{\"bookmarks\":" + ids + "}";
                }

                public int getPushType() {
                    return 1;
                }
            });
        }

        @Override
        protected void invalidateDirty(IPushData<Long> pushData) {
            for (Long id : pushData.getData()) {
                resolver.update(with("is_invalidate_dirty"), new ContentValues(), "_id = ?", new String[]{String.valueOf(id)});
            }
        }
    }

    private static Uri with(String param) {
        return BrowserContract.BookmarksContract.uri.buildUpon().appendQueryParameter(param, "true").build();
    }

    private static MockResponse answer(String data) {
        return new MockResponse().setBody("{\"code\":0,\"data\":\"" + CryptoUtil.encrypt(SyncServer.KEY, data) + "\"}");
    }

    @Before
    public void setUp() throws Exception {
        AppInfo.init(RuntimeEnvironment.getApplication(), "test", 1, "release");
        KvPrefs.initPrefs(RuntimeEnvironment.getApplication());
        AppConstants.init();
        HttpClientProvider.setInterceptorProvider(new DefaultInterceptorProvider());
        // The app's feature settings, as the application registers them.
        ServiceManager.registerService(AppConfig.class, (AppConfig) Proxy.newProxyInstance(
                AppConfig.class.getClassLoader(), new Class<?>[] {AppConfig.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Robolectric.setupContentProvider(BookmarkProvider.class, BookmarkProvider.AUTHORITY);
        server.start();
        model = new BookmarkModel();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        ServiceManager.unregisterService(AppConfig.class);
    }

    @Test
    public void pullMergesServerBookmarksAndPushMarksLocalOnesSynced() throws Exception {
        server.enqueue(answer("{\"lastUpdateTime\":1700,\"bookmarks\":[{\"bmId\":42,\"name\":\"Remote\","
                + "\"href\":\"https://remote.example/\",\"updateTime\":1600,\"deleted\":0}]}"));
        model.pull();
        RecordedRequest pull = server.takeRequest();
        assertEquals("0", pull.getRequestUrl().queryParameter("lastUpdateTime"));
        assertTrue(BookmarkDatabase.isBookmarked(RuntimeEnvironment.getApplication(), "https://remote.example/"));
        assertEquals(1700, model.lastUpdateTime);

        BookmarkDatabase.addBookmark(RuntimeEnvironment.getApplication(), false, "https://local.example/", "Local", null, 1L);
        server.enqueue(answer("{\"lastUpdateTime\":1800}"));
        model.push();
        assertEquals("/browser/bookmarks/v1/save", server.takeRequest().getRequestUrl().encodedPath());
        assertEquals(1800, model.lastUpdateTime);
        try (Cursor c = resolver.query(with("show_deleted"), new String[]{"_id"}, "dirty = 1", null, null)) {
            assertEquals(0, c.getCount());
        }
        model.push();
        assertEquals("nothing left to push", 2, server.getRequestCount());
    }

    @Test
    public void errorAnswerKeepsLocalChangesForTheNextRound() throws Exception {
        BookmarkDatabase.addBookmark(RuntimeEnvironment.getApplication(), false, "https://local.example/", "Local", null, 1L);
        server.enqueue(new MockResponse().setBody("{\"code\":500,\"msg\":\"busy\"}"));
        try {
            model.push();
            fail("an error answer must fail the push");
        } catch (SyncException expected) {
        }
        try (Cursor c = resolver.query(with("show_deleted"), new String[]{"_id"}, "dirty = 1", null, null)) {
            assertEquals(1, c.getCount());
        }
        assertEquals(0, model.lastUpdateTime);
    }
}
