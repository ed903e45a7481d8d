/*
 * Runs bookmark and history sync against a MockWebServer on this machine, at two levels. The inner
 * BookmarkModel drives AbstractSyncModel's pull and push directly: it keeps its sync time in a
 * plain field and reads and clears dirty rows through the bookmark provider, so the first two
 * tests can check each round trip. The later tests rebind the app's sync singletons to
 * Robolectric's Application and point every ApiUrls sync URL at the same server through a
 * path-based Dispatcher. They then sign a user in and wait on SyncThread for the app's own
 * managers to finish. The dispatcher's threads and the test thread share state through the
 * synchronized maps and the volatile hook, and tearDown restores the rewritten URLs.
 */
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
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.bookmark.sync.bookmark.BookmarkSyncManager;
import com.miui.org.chromium.chrome.browser.bookmark.sync.history.HistorySyncManager;
import com.miui.org.chromium.chrome.browser.signin.SignInCallback;
import com.miui.org.chromium.chrome.browser.signin.googleauth.GoogleSignInPresenter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.provider.VisitedUrls;
import okhttp3.mockwebserver.Dispatcher;
import com.miui.org.chromium.chrome.browser.signin.usercenter.UserCenterRequest;
import com.miui.org.chromium.chrome.browser.signin.usercenter.UserSyncConfig;
import static org.junit.Assert.assertFalse;

/**
 * A sync round with the user center (a server on this machine): the pull merges the server's
 * bookmarks into the provider and keeps the server's time; the push sends the local changes and
 * marks them synced; an error answer leaves everything as it was. The model stores rows the way
 * the bookmark sync model does. Then the app's own sync managers, with the app's sync URLs pointed
 * at the server and a user signed in through the Google sign-in stand-in: a full sync pulls the
 * server's bookmarks and history into the provider and pushes the local ones (new rows and a
 * deleted history row), which are then clean.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncModelServerTest {
    /**
     * Each test instance gets its own server; setUp starts it and tearDown shuts it down, so
     * queued answers and the port do not carry over between tests.
     */
    private final MockWebServer server = new MockWebServer();
    private ContentResolver resolver;
    private Application app;
    private BookmarkModel model;
    /**
     * Decrypted request bodies by path. The dispatcher writes them on the server's threads and the
     * test thread reads them, hence the synchronized map; a later request to the same path
     * overwrites the earlier body.
     */
    private final Map<String, String> pushed = Collections.synchronizedMap(new HashMap<>());
    /**
     * Original values of the ApiUrls fields that pointTheAppAtTheServer rewrites, kept so tearDown
     * can put them back; in tests that never call it the map stays empty and tearDown restores
     * nothing.
     */
    private final Map<String, String> urls = new HashMap<>();

    /**
     * Names of public static String fields on ApiUrls, read and rewritten by reflection; a name
     * ApiUrls lacks makes getField throw and the test fail before any sync.
     */
    private static final String[] URL_FIELDS = {"bookmarksLoadUrl", "bookmarksSaveUrl", "historyLoadUrl",
            "historySaveUrl", "historyDeleteUrl", "historyClearUrl", "userCenterLoadUrl"};
    /** The account (client_t) that each path's last request named. */
    private final Map<String, String> accounts = Collections.synchronizedMap(new HashMap<>());
    /** What the user does on the phone while the server takes a bookmark push. */
    private volatile Runnable duringBookmarkPush;

    /**
     * Minimal sync model over the bookmark provider: the last update time lives in memory so the
     * tests can assert it, and one push batch carries every dirty bookmark id.
     */
    private class BookmarkModel extends AbstractSyncModel<Long> {
        /**
         * Starts at 0 in each test, and that is the value the first pull sends as lastUpdateTime.
         */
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
        protected void saveToDatabase(JSONObject data) {
            // Every row goes through the URI flagged caller_is_syncadapter; the pull test relies
            // on the update below leaving bmId 42 bookmarked afterwards.
            Uri uri = with("caller_is_syncadapter");
            // A missing or non-array bookmarks entry gives null, and the loop condition then skips
            // all rows, so an answer holding only lastUpdateTime changes no bookmarks.
            JSONArray rows = data.optJSONArray("bookmarks");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                ContentValues values = new ContentValues();
                // Server fields map onto provider columns: bmId to _id, name to title, href to
                // url, updateTime to modified. For the pull test's row that gives _id 42, title
                // Remote and modified 1600.
                values.put("_id", row.optLong("bmId"));
                values.put("title", row.optString("name"));
                values.put("url", row.optString("href"));
                values.put("modified", row.optLong("updateTime"));
                values.put("deleted", row.optLong("deleted"));
                // Updates by _id instead of inserting, so a server row whose id matches a local
                // one is overwritten in place.
                resolver.update(uri, values, "_id = ?", new String[]{values.getAsString("_id")});
            }
        }

        @Override
        protected String getPullUrl() {
            // The pull request carries lastUpdateTime as a query parameter on this URL; the first
            // test sees it as "0".
            return server.url("/browser/bookmarks/v1/load").toString();
        }

        @Override
        protected List<IPushData<Long>> queryDirtyData() {
            List<Long> ids = new ArrayList<>();
            // show_deleted brings in rows already marked deleted, so a local delete that is still
            // dirty is pushed too.
            try (Cursor c = resolver.query(with("show_deleted"), new String[]{"_id"}, "dirty = 1", null, null)) {
                while (c.moveToNext()) {
                    ids.add(c.getLong(0));
                }
            }
            // No dirty rows gives null rather than an empty list, and the push then sends nothing:
            // the first test's second push leaves the request count at 2.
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
                    // List.toString yields a JSON array, e.g. ids 5 and 7 give {"bookmarks":[5,
                    // 7]}; only ids are sent, not titles or URLs.
                    return "{\"bookmarks\":" + ids + "}";
                }

                public int getPushType() {
                    return 1;
                }
            });
        }

        @Override
        protected void invalidateDirty(IPushData<Long> pushData) {
            // The error test shows this step is skipped when the answer carries code 500, since
            // the row stays dirty there.
            for (Long id : pushData.getData()) {
                // An update with no values through the is_invalidate_dirty URI clears dirty for
                // each pushed id; the first test then counts 0 dirty rows.
                resolver.update(with("is_invalidate_dirty"), new ContentValues(), "_id = ?", new String[]{String.valueOf(id)});
            }
        }
    }

    /**
     * Builds the bookmark content URI with one flag parameter set to true, e.g. show_deleted=true.
     */
    private static Uri with(String param) {
        return BrowserContract.BookmarksContract.uri.buildUpon().appendQueryParameter(param, "true").build();
    }

    /**
     * Wraps data the way the sync server answers: code 0 for success, and the payload encrypted
     * with SyncServer.KEY inside the data string.
     */
    private static MockResponse answer(String data) {
        return new MockResponse().setBody("{\"code\":0,\"data\":\"" + CryptoUtil.encrypt(SyncServer.KEY, data) + "\"}");
    }

    @Before
    public void setUp() throws Exception {
        // Static app state is initialised for each test before the provider is registered and
        // before anything syncs.
        AppInfo.init(RuntimeEnvironment.getApplication(), "test", 1, "release");
        KvPrefs.initPrefs(RuntimeEnvironment.getApplication());
        AppConstants.init();
        HttpClientProvider.setInterceptorProvider(new DefaultInterceptorProvider());
        // The app's feature settings, as the application registers them.
        ServiceManager.registerService(AppConfig.class, (AppConfig) Proxy.newProxyInstance(
                AppConfig.class.getClassLoader(), new Class<?>[] {AppConfig.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Registers BookmarkProvider under its authority, so the resolver's bookmark URIs reach a
        // real provider and database.
        Robolectric.setupContentProvider(BookmarkProvider.class, BookmarkProvider.AUTHORITY);
        server.start();
        model = new BookmarkModel();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // Puts back every ApiUrls field that pointTheAppAtTheServer changed; those static values
        // would otherwise stay on a dead server for later tests in the same JVM.
        for (String name : urls.keySet()) {
            ApiUrls.class.getField(name).set(null, urls.get(name));
        }
        ServiceManager.unregisterService(AppConfig.class);
    }

    @Test
    public void pullMergesServerBookmarksAndPushMarksLocalOnesSynced() throws Exception {
        server.enqueue(answer("{\"lastUpdateTime\":1700,\"bookmarks\":[{\"bmId\":42,\"name\":\"Remote\","
                + "\"href\":\"https://remote.example/\",\"updateTime\":1600,\"deleted\":0}]}"));
        // With lastUpdateTime still 0 the pull sends 0, stores row 42, and takes 1700 from the
        // answer rather than the row's updateTime of 1600.
        model.pull();
        RecordedRequest pull = server.takeRequest();
        assertEquals("0", pull.getRequestUrl().queryParameter("lastUpdateTime"));
        assertTrue(BookmarkDatabase.isBookmarked(RuntimeEnvironment.getApplication(), "https://remote.example/"));
        assertEquals(1700, model.lastUpdateTime);

        // A bookmark added through BookmarkDatabase is dirty, so the push finds it.
        BookmarkDatabase.addBookmark(RuntimeEnvironment.getApplication(), false, "https://local.example/", "Local", null, 1L);
        server.enqueue(answer("{\"lastUpdateTime\":1800}"));
        model.push();
        assertEquals("/browser/bookmarks/v1/save", server.takeRequest().getRequestUrl().encodedPath());
        assertEquals(1800, model.lastUpdateTime);
        try (Cursor c = resolver.query(with("show_deleted"), new String[]{"_id"}, "dirty = 1", null, null)) {
            assertEquals(0, c.getCount());
        }
        // Nothing is dirty any more, so this push sends no request and the count stays at 2.
        model.push();
        assertEquals("nothing left to push", 2, server.getRequestCount());
    }

    @Test
    public void errorAnswerKeepsLocalChangesForTheNextRound() throws Exception {
        BookmarkDatabase.addBookmark(RuntimeEnvironment.getApplication(), false, "https://local.example/", "Local", null, 1L);
        // The HTTP status is MockResponse's default 200, so the failure comes from the code in the
        // body.
        server.enqueue(new MockResponse().setBody("{\"code\":500,\"msg\":\"busy\"}"));
        try {
            model.push();
            fail("an error answer must fail the push");
        } catch (SyncException expected) {
        }
        try (Cursor c = resolver.query(with("show_deleted"), new String[]{"_id"}, "dirty = 1", null, null)) {
            assertEquals(1, c.getCount());
        }
        // The sync time is untouched as well: still 0.
        assertEquals(0, model.lastUpdateTime);
    }

    /**
     * getDeclaredField only sees fields declared on the given type itself, so callers pass the
     * declaring class, such as AbstractSyncModel for mContext.
     */
    private static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static Object getField(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** The app's singletons on this test's Application, and the app's sync URLs on the server. */
    private void pointTheAppAtTheServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The singletons are made once per JVM: bind them to this test's Application.
        BrowserPreferences prefs = BrowserPreferences.getInstance();
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(app);
        setField(BrowserPreferences.class, prefs, "prefs", shared);
        setField(BrowserPreferences.class, prefs, "appContext", app);
        BookmarkSyncManager bookmarks = BookmarkSyncManager.getInstance();
        setField(BookmarkSyncManager.class, bookmarks, "mAppContext", app);
        // The sync models inside the managers hold their own context, so each one is reached by
        // reflection and rebound too.
        setField(AbstractSyncModel.class, getField(BookmarkSyncManager.class, bookmarks, "mBookmarkSyncModel"), "mContext", app);
        HistorySyncManager history = HistorySyncManager.getInstance();
        setField(HistorySyncManager.class, history, "context", app);
        setField(SyncModel.class, getField(HistorySyncManager.class, history, "historySyncer"), "mContext", app);
        setField(UserCenterRequest.class, UserCenterRequest.getInstance(), "context", app);

        // Answers by path on the server's threads: the three loads return fixed rows, and every
        // other path is treated as a push whose body is decrypted and kept.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath();
                // String.valueOf turns a missing client_t into "null", so the account assertions
                // fail for requests sent without one.
                accounts.put(path, String.valueOf(request.getRequestUrl().queryParameter("client_t")));
                switch (path) {
                    case "/browser/user/center/v1/load":
                        // The user center's config switches bookmark sync off ("0") and history
                        // sync on ("1"), which the last test checks.
                        return new MockResponse().setBody("{\"code\":0,\"data\":\"" + CryptoUtil.encrypt("YOUR_APP_KEY",
                                "{\"userSyncConfig\":{\"syncBookMark\":\"0\",\"syncHistory\":\"1\"}}") + "\"}");
                    case "/browser/bookmarks/v1/load":
                        return answer("{\"lastUpdateTime\":1700,\"bookmarks\":[{\"bmId\":42,\"name\":\"Remote\","
                                + "\"href\":\"https://remote.example/\",\"parent\":1,\"updateTime\":1600,\"deleted\":0}]}");
                    case "/browser/history/v1/load":
                        return answer("{\"lastUpdateTime\":2700,\"histories\":[{\"hId\":77,\"name\":\"Seen\","
                                + "\"href\":\"https://seen.example/\",\"lastVisitedTime\":2600,\"visits\":3}]}");
                    default:
                        // The hook runs before the answer is sent, so the app is still waiting on
                        // the bookmark save while the user's change happens.
                        if (path.equals("/browser/bookmarks/v1/save") && duringBookmarkPush != null) {
                            duringBookmarkPush.run();
                        }
                        // Push bodies are decrypted with SyncServer.KEY joined to the request's
                        // timestamp parameter.
                        pushed.put(path, CryptoUtil.decrypt(SyncServer.KEY + request.getRequestUrl().queryParameter("timestamp"),
                                request.getBody().readUtf8()));
                        // Bookmark pushes get lastUpdateTime 1800; history pushes get an empty
                        // object, so the history time stays at the load's 2700.
                        return answer(path.startsWith("/browser/bookmarks") ? "{\"lastUpdateTime\":1800}" : "{}");
                }
            }
        });
        for (String name : URL_FIELDS) {
            urls.put(name, (String) ApiUrls.class.getField(name).get(null));
            ApiUrls.class.getField(name).set(null, server.url(urls.get(name).replaceFirst("https://[^/]+", "")).toString());
        }
    }

    private void signIn() {
        // A set-up Activity hosts the sign-in presenter, which starts its sign-in screen for a
        // result.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleSignInPresenter google = new GoogleSignInPresenter(host, new SignInCallback() {
            public void onSignInFailed(int type) {
            }

            public void onSignInStatusChanged(int type) {
            }

            public void onSignInSucceeded(int type, Object account) {
            }
        });
        google.signIn();
        // Takes the started sign-in request off the activity's queue; the result is then delivered
        // by hand below.
        shadowOf(host).getNextStartedActivityForResult();
        // Request code 1 with RESULT_OK carries the account extras; the idToken token-1001 later
        // appears as client_t on the sync requests.
        google.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("id", "1001")
                .putExtra("displayName", "Ada Lovelace").putExtra("email", "ada@mail.example")
                .putExtra("idToken", "token-1001"));
    }

    private int count(Uri uri, String where) {
        try (Cursor c = resolver.query(uri, new String[]{"_id"}, where, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void fullSyncMergesTheServersRowsAndPushesTheLocalChanges() throws Exception {
        pointTheAppAtTheServer();
        signIn();
        // History sync is switched on before any sync starts.
        KvPrefs.setSwitchSyncHistory(true);
        BookmarkDatabase.addBookmark(app, false, "https://local.example/", "Local", null, 1L);
        ContentValues visit = new ContentValues();
        visit.put("url", "https://visited.example/");
        visit.put("title", "Visited");
        resolver.insert(VisitedUrls.History.URI, visit);
        visit.put("url", "https://gone.example/");
        // The second visit is inserted and then deleted, and must reach the server as a history
        // delete of its id.
        long gone = ContentUris.parseId(resolver.insert(VisitedUrls.History.URI, visit));
        resolver.delete(ContentUris.withAppendedId(VisitedUrls.History.URI, gone), null, null);

        BookmarkSyncManager.getInstance().sync();
        HistorySyncManager.getInstance().fullSync();
        CountDownLatch done = new CountDownLatch(1);
        // A task posted to SyncThread's Looper runs only after the work queued there before it, so
        // the latch opening means both syncs have finished.
        new Handler(SyncThread.getLooper()).post(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Then anything the sync posted back to the main Looper is run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(BookmarkDatabase.isBookmarked(app, "https://remote.example/"));
        assertTrue(pushed.get("/browser/bookmarks/v1/save").contains("https://local.example/"));
        // 1800 comes from the save answer, not the load's 1700, so the bookmark push was answered
        // after the pull.
        assertEquals(1800, BrowserPreferences.getInstance().getBookmarkLastUpdateTime());
        assertEquals(1, count(VisitedUrls.History.URI, "url = 'https://seen.example/'"));
        assertTrue(pushed.get("/browser/history/v1/save").contains("https://visited.example/"));
        // The deleted row goes out as a JSON array of its id, e.g. id 2 gives [2].
        assertEquals("[" + gone + "]", pushed.get("/browser/history/v1/delete"));
        assertEquals(2700, BrowserPreferences.getInstance().getHistoryLastUpdateTime());
        assertEquals(0, count(VisitedUrls.History.URI, "dirty = 1"));
        assertEquals(0, count(VisitedUrls.Thumbnails.URI, null));
        assertEquals("token-1001", accounts.get("/browser/bookmarks/v1/save"));
        assertEquals("token-1001", accounts.get("/browser/history/v1/load"));
    }

    /** A bookmark renamed while its push is on the way keeps the new title and is pushed next time. */
    @Test
    public void aBookmarkRenamedDuringItsPushIsStillToBePushed() throws Exception {
        pointTheAppAtTheServer();
        signIn();
        BookmarkDatabase.addBookmark(app, false, "https://local.example/", "Local", null, 1L);
        // Runs on the dispatcher thread during the save request: a short pause, then a rename
        // through the plain bookmark URI, without the sync-adapter flag.
        duringBookmarkPush = () -> {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ContentValues rename = new ContentValues();
            rename.put("title", "Renamed");
            resolver.update(BrowserContract.BookmarksContract.uri, rename, "url = ?", new String[]{"https://local.example/"});
        };

        BookmarkSyncManager.getInstance().sync();
        CountDownLatch done = new CountDownLatch(1);
        new Handler(SyncThread.getLooper()).post(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));

        // The push carried the title read before the rename, and the renamed row is still dirty,
        // so clearing dirty after the push left the newer edit to be pushed.
        assertTrue(pushed.get("/browser/bookmarks/v1/save").contains("\"Local\""));
        assertEquals(1, count(with("show_deleted"), "title = 'Renamed' AND dirty = 1"));
    }

    /**
     * After sign-in the user center's settings reach the sync switches (bookmarks off here), and a
     * switch turned on, as the profile's row does, starts that sync through the app's preferences.
     */
    @Test
    public void theUserCentersSettingsSetTheSwitchesAndOneTurnedOnSyncs() throws Exception {
        pointTheAppAtTheServer();
        signIn();
        // A second BrowserPreferences built by reflection on this test's Application; the switch
        // change below is expected to start the sync through it.
        java.lang.reflect.Constructor<BrowserPreferences> make = BrowserPreferences.class.getDeclaredConstructor(android.content.Context.class);
        make.setAccessible(true);
        BrowserPreferences appPreferences = make.newInstance(app);
        boolean[] loaded = new boolean[1];
        UserCenterRequest.getInstance().loadUserCenterWithListener(new UserCenterRequest.LoadListener() {
            public void onSuccess(UserSyncConfig config) {
                loaded[0] = true;
            }

            public void onFailure() {
            }
        });
        // Polls for up to 250 × 20 ms, about 5 s, running the main Looper each time so a callback
        // posted there can arrive.
        for (int i = 0; i < 250 && !loaded[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(loaded[0]);
        assertEquals("token-1001", accounts.get("/browser/user/center/v1/load"));
        // The user center said "0" for bookmarks, so the switch is off after loading.
        assertFalse(KvPrefs.isSwitchSyncBookmark());

        // Turning the switch on queues a bookmark sync on SyncThread, which the latch below waits
        // out.
        KvPrefs.setSwitchSyncBookmark(true);
        CountDownLatch done = new CountDownLatch(1);
        new Handler(SyncThread.getLooper()).post(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertTrue(BookmarkDatabase.isBookmarked(app, "https://remote.example/"));
        // Keeps appPreferences reachable until here, since nothing else in the test uses it after
        // construction and it must not be collected before the sync has run.
        java.lang.ref.Reference.reachabilityFence(appPreferences);
    }
}
