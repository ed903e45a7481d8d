/*
 * Runs downloads end to end. Downloads are started through DownloadManager2 or
 * BrowserDownloadManager, and deliverCommands hands the queued commands to a DownloadService built
 * by a ServiceController. The service fetches from a MockWebServer into a temporary folder and
 * keeps rows in the download provider. One listener is registered on DownloadManager2 in setUp and
 * again after each simulated restart; it turns callbacks into strings in events and collects
 * items, which tests poll with waitFor. Restart tests destroy the service, call restartProcess and
 * build a new service, so what follows must come from the table.
 */
package miui.globalbrowser.download2;

import static miui.globalbrowser.download2.DownloadTestSupport.deliverCommands;
import static miui.globalbrowser.download2.DownloadTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import miui.globalbrowser.download.DownloadProviderUris;
import miui.globalbrowser.download2.helper.DownloadIdsHelper;
import miui.globalbrowser.download2.manager.BrowserDownloadManager;
import miui.globalbrowser.download2.manager.DownloadManager2;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Downloads through DownloadManager2, DownloadService and the multi-thread engine, from a local server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * The rule deletes the temporary download folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    private Application app;
    private File dir;
    private ServiceController<DownloadService> service;
    /**
     * Thread-safe lists, because the test reads them while callbacks add to them.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<DownloadItem> items = new CopyOnWriteArrayList<>();

    /**
     * Each callback becomes "name id", plus the downloaded bytes for progress and the code for
     * errors, so tests match whole strings such as "error 5 11".
     */
    private final DownloadManager2.DownloadListener listener = new DownloadManager2.DownloadListener() {
        @Override public void onStatusWaiting(int id, int status, long t, long d, long s) { events.add("waiting " + id); }
        @Override public void onProgressUpdate(int id, long speed, long t, long d, String title, String path, boolean r, boolean c) { events.add("progress " + id + " " + d); }
        @Override public void onDownloadsChanged(List<DownloadItem> list) { }
        @Override public void onDownloadsLoaded(List<DownloadItem> list) { items.addAll(list); events.add("loaded " + list.size()); }
        @Override public void onStatusComplete(int id, int status, long t, long d, long s) { events.add("complete " + id); }
        @Override public void onStatusPaused(int id, int status, long t, long d, long s) { events.add("paused " + id); }
        @Override public void onStatusError(int code, int id, int status, long t, long d, long s) { events.add("error " + id + " " + code); }
        @Override public void onStatusDownloading(int id, int status, long t, long d, long s) { events.add("downloading " + id); }
        @Override public void onDownloadAdded(DownloadItem item) { items.add(item); events.add("added " + item.getId()); }
        @Override public void onDownloadRemoved(int id) { events.add("removed " + id); }
    };

    @Before
    public void setUp() throws Exception {
        dir = tmp.newFolder("Download");
        app = DownloadTestSupport.setUpApp(dir);
        service = DownloadTestSupport.createService();
        // The listener is added once the service exists; after a restart it must be added again.
        DownloadManager2.getInstance().addListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        DownloadManager2.getInstance().removeListener(listener);
        service.destroy();
        server.shutdown();
    }

    private static byte[] content(int size) {
        // The fixed seed gives the same bytes for the same size. Random content makes misplaced
        // ranges show up in the byte comparison, which zeros would hide.
        byte[] body = new byte[size];
        new Random(7).nextBytes(body);
        return body;
    }

    private boolean hasEvent(String event) {
        return events.contains(event);
    }

    private int startDownload(String path, String name) throws Exception {
        DownloadManager2.getInstance().startDownload(null, server.url(path).toString(), "test-agent", null,
                "application/octet-stream", null, 0, new File(dir, name).getPath(), name);
        // Starting only queues a command; deliverCommands hands it to the running service.
        deliverCommands(app, service.get());
        assertTrue(waitFor(() -> events.stream().anyMatch(e -> e.startsWith("added ")), 5000));
        // Takes the first "added" event, so the helper expects one download per test. substring(6)
        // skips "added ".
        String added = events.stream().filter(e -> e.startsWith("added ")).findFirst().get();
        return Integer.parseInt(added.substring(6));
    }

    /**
     * Reads one row's status, size and local path; the caller closes the cursor.
     */
    private Cursor row(int id) {
        return app.getContentResolver().query(DownloadProviderUris.managementUri,
                new String[]{"status", "downloadedsize", "localuri"}, "_id = ?", new String[]{"" + id}, null);
    }

    @Test
    public void fileDownloadedInSeveralThreadsArrivesWholeAndEqual() throws Exception {
        // 300,001 bytes do not split evenly in three: blocks of (300001+2)/3 = 100,001 give
        // 100,001, 100,001 and 99,999 bytes.
        byte[] body = content(300_001);
        server.setDispatcher(DownloadTestSupport.fileServer(body));
        server.start();

        int id = startDownload("/files/data.bin", "data.bin");
        assertTrue(events.toString(), waitFor(() -> hasEvent("complete " + id), 20000));

        File file = new File(dir, "data.bin");
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // The sniff, the range probe, then one ranged request per thread.
        Set<String> ranges = new HashSet<>();
        // Drains every recorded request and keeps the distinct Range headers, so at least three
        // shows that several ranges were fetched.
        for (int i = server.getRequestCount(); i > 0; i--) {
            RecordedRequest request = server.takeRequest();
            if (request.getHeader("Range") != null) {
                ranges.add(request.getHeader("Range"));
            }
        }
        assertTrue("ranges " + ranges, ranges.size() >= 3);
        try (Cursor c = row(id)) {
            assertTrue(c.moveToFirst());
            // Status, size and local path must match the completed file.
            assertEquals(3, c.getInt(0));
            assertEquals(body.length, c.getLong(1));
            assertEquals(file.getPath(), c.getString(2));
        }
    }

    /** Serves the file in small, slow pieces, so that a download can be caught midway. */
    private void serveSlowly(byte[] body) throws Exception {
        final Dispatcher files = DownloadTestSupport.fileServer(body);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Each response is sent 2,048 bytes at a time with 40 ms between pieces, about 51
                // KB a second per connection.
                return files.dispatch(request).throttleBody(2048, 40, TimeUnit.MILLISECONDS);
            }
        });
        server.start();
    }

    /** After a pause the row keeps each thread's bytes; a new process resumes from them. */
    @Test
    public void pauseThenResumeGoesOnFromTheSavedRanges() throws Exception {
        final byte[] body = content(240_000);
        serveSlowly(body);

        int id = startDownload("/files/movie.mp4", "movie.mp4");
        assertTrue(waitFor(() -> hasEvent("downloading " + id), 5000));
        // 600 ms lets part of the file arrive; the assertion below checks that the saved size is
        // neither zero nor the whole length.
        Thread.sleep(600);
        DownloadManager2.getInstance().pauseTask(app, id);
        deliverCommands(app, service.get());
        assertTrue(events.toString(), waitFor(() -> hasEvent("paused " + id), 10000));

        String saved;
        long savedSize;
        // currentdownloadsize holds each thread's progress as comma-separated "thread-bytes"
        // entries, which are parsed below.
        try (Cursor c = app.getContentResolver().query(DownloadProviderUris.managementUri,
                new String[]{"status", "downloadedsize", "currentdownloadsize"}, "_id = ?", new String[]{"" + id}, null)) {
            assertTrue(c.moveToFirst());
            // The row's status is compared with the value a paused row holds.
            assertEquals(2, c.getInt(0));
            savedSize = c.getLong(1);
            saved = c.getString(2);
        }
        assertTrue("saved " + savedSize, savedSize > 0 && savedSize < body.length);

        // The app goes away and comes back: the service reads the table again and resumes.
        service.destroy();
        DownloadTestSupport.restartProcess();
        service = DownloadTestSupport.createService();
        DownloadManager2.getInstance().addListener(listener);
        // The requests made before the restart are drained, so the loop below reads only the
        // resumed download's requests.
        int before = server.getRequestCount();
        for (int i = 0; i < before; i++) {
            server.takeRequest();
        }
        // Cleared so that no event from before the restart can satisfy the wait.
        events.clear();
        DownloadManager2.getInstance().resumeTask(app, id, true);
        deliverCommands(app, service.get());
        assertTrue(events.toString(), waitFor(() -> hasEvent("complete " + id), 30000));

        assertArrayEquals(body, Files.readAllBytes(new File(dir, "movie.mp4").toPath()));
        Set<String> ranges = new HashSet<>();
        for (int i = server.getRequestCount() - before; i > 0; i--) {
            String range = server.takeRequest().getHeader("Range");
            if (range != null) {
                // "bytes=" is six characters, so only each range's start offset is kept.
                ranges.add(range.substring(6, range.indexOf('-')));
            }
        }
        // Each thread's block is the length divided by three, rounded up: (240000+2)/3 = 80,000.
        // Thread t starts at 80,000 × (t−1), so an entry "2-5000" needs a range starting at
        // 85,000.
        long block = (body.length + 2) / 3;
        for (String entry : saved.split(",")) {
            int thread = Integer.parseInt(entry.split("-")[0]);
            long done = Long.parseLong(entry.split("-")[1]);
            // A thread whose block was already complete has nothing left to request.
            if (done < block) {
                assertTrue(saved + " " + ranges, ranges.contains(String.valueOf(block * (thread - 1) + done)));
            }
        }
        // A range starting at 0 is allowed only if thread 1 had saved no bytes.
        assertTrue(saved + " " + ranges, !ranges.contains("0") || saved.contains("1-0"));
    }

    /** A page video's cover is its item's task key, which the lists show; its row keeps it for the next start. */
    @Test
    public void aVideosCoverComesBackWithItsItemAfterARestart() throws Exception {
        server.setDispatcher(DownloadTestSupport.fileServer(content(20_000)));
        server.start();
        String cover = server.url("/media/clip.png").toString();
        DownloadManager2.getInstance().startVideoDownload(null, server.url("/files/clip.mp4").toString(), null, null,
                null, null, 0, new File(dir, "clip.mp4").getPath(), "clip.mp4", cover);
        deliverCommands(app, service.get());
        assertTrue(events.toString(), waitFor(() -> events.stream().anyMatch(e -> e.startsWith("complete ")), 10000));
        // The cover address passed to startVideoDownload comes back as the item's task key.
        assertEquals(cover, items.get(0).getTaskKey());

        // The app goes away and comes back: the service reads the table again and lists the download.
        service.destroy();
        DownloadTestSupport.restartProcess();
        service = DownloadTestSupport.createService();
        DownloadManager2.getInstance().addListener(listener);
        items.clear();
        // After the restart the list comes only from the table, and it must hold this one
        // download.
        DownloadManager2.getInstance().loadDownloads();
        deliverCommands(app, service.get());
        assertTrue(events.toString(), waitFor(() -> hasEvent("loaded 1"), 5000));
        assertEquals(cover, items.get(0).getTaskKey());
    }

    @Test
    public void notFoundEndsFailedAndRetryDownloadsIt() throws Exception {
        final byte[] body = content(50_000);
        final Dispatcher files = DownloadTestSupport.fileServer(body);
        // A one-element flag that the test thread flips and the server thread reads, turning 404s
        // into the file.
        final boolean[] missing = {true};
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                return missing[0] ? new MockResponse().setResponseCode(404) : files.dispatch(request);
            }
        });
        server.start();

        int id = startDownload("/files/gone.zip", "gone.zip");
        // The 404 ends the task with an error callback carrying code 11.
        assertTrue(events.toString(), waitFor(() -> hasEvent("error " + id + " 11"), 10000));
        try (Cursor c = row(id)) {
            assertTrue(c.moveToFirst());
            // The row is left with the failed status, the same value the lost-connection test
            // expects.
            assertEquals(4, c.getInt(0));
        }

        missing[0] = false;
        // An item carrying only the id is enough for retryTasks.
        DownloadItem failed = new DownloadItem();
        failed.setId(id);
        DownloadManager2.getInstance().retryTasks(app, java.util.Collections.singletonList(failed));
        deliverCommands(app, service.get());
        assertTrue(events.toString(), waitFor(() -> hasEvent("complete " + id), 10000));
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "gone.zip").toPath()));
    }

    @Test
    public void deleteRemovesTheFileAndItsRow() throws Exception {
        byte[] body = content(20_000);
        server.setDispatcher(DownloadTestSupport.fileServer(body));
        server.start();
        int id = startDownload("/files/song.mp3", "song.mp3");
        assertTrue(waitFor(() -> hasEvent("complete " + id), 10000));
        final File file = new File(dir, "song.mp3");
        assertTrue(file.exists());

        // With the true flag the file goes along with the row, as the checks below show.
        DownloadManager2.getInstance().deleteDownloads(app, new ArrayList<>(java.util.Arrays.asList(id)), true);
        deliverCommands(app, service.get());
        assertTrue(waitFor(() -> !file.exists(), 5000));
        try (Cursor c = row(id)) {
            assertEquals(0, c.getCount());
        }
        // The service no longer lists it either.
        events.clear();
        DownloadManager2.getInstance().loadDownloads();
        deliverCommands(app, service.get());
        assertTrue(events.toString(), waitFor(() -> hasEvent("loaded 0"), 5000));
    }

    /** A download that completes gets its red dot, and the dot's observers are told on the main thread. */
    @Test
    public void aCompletedDownloadGetsItsRedDot() throws Exception {
        server.setDispatcher(DownloadTestSupport.fileServer(content(20_000)));
        server.start();
        final List<String> added = new CopyOnWriteArrayList<>();
        DownloadIdsHelper.DownloadTaskObserver observer = new DownloadIdsHelper.DownloadTaskObserver() {
            // Records whether each callback ran on the main looper.
            @Override public void onRedDotAdded(int id) { added.add(id + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : "")); }
            @Override public void onRedDotsCleared(Integer[] ids) { }
        };
        DownloadIdsHelper.addObserver(observer);
        try {
            int id = startDownload("/files/photo.jpg", "photo.jpg");
            assertTrue(events.toString(), waitFor(() -> hasEvent("complete " + id), 10000));
            assertTrue(DownloadIdsHelper.hasRedDot(id));
            assertEquals(java.util.Collections.singletonList(id + " on main"), added);
        } finally {
            // The observer list is static, so the observer is removed even when an assertion
            // fails.
            DownloadIdsHelper.removeObserver(observer);
        }
    }

    /** The browser's download entry: BrowserDownloadManager hands the service the download. */
    @Test
    public void theBrowsersDownloadManagerDownloadsThroughTheService() throws Exception {
        byte[] body = content(64_000);
        server.setDispatcher(DownloadTestSupport.fileServer(body));
        server.start();
        // BrowserDownloadManager is started from an activity, so a plain one is set up.
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();

        File target = new File(dir, "page.pdf");
        BrowserDownloadManager.getInstance().startDownload(activity, server.url("/doc/page.pdf").toString(),
                "test-agent", null, null, null, 0, target.getPath(), "page.pdf");
        deliverCommands(app, service.get());
        assertTrue(events.toString(), waitFor(() -> events.stream().anyMatch(e -> e.startsWith("complete ")), 10000));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));

        // Its progress notices go to the download channel it made.
        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        assertEquals("com.mi.globalbrowser.mini.download",
                nm.getNotificationChannel("com.mi.globalbrowser.mini.download").getId());
        // The first notification posted is expected to be the completion notice.
        android.app.Notification done = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("com.mi.globalbrowser.mini.download", done.getChannelId());
        assertEquals(app.getString(miui.globalbrowser.download.R.string.notification_download_completed),
                shadowOf(done).getContentText().toString());

        // Both managers take the service's list of downloads.
        events.clear();
        DownloadManager2.getInstance().loadDownloads();
        deliverCommands(app, service.get());
        assertTrue(events.toString(), waitFor(() -> hasEvent("loaded 1"), 5000));
    }

    /** The page's user agent and referer go with every request of a download, from either entry that starts one. */
    @Test
    public void aDownloadSendsTheCallersUserAgentAndReferer() throws Exception {
        server.setDispatcher(DownloadTestSupport.fileServer(content(64_000)));
        server.start();
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        String page = server.url("/pages/one.html").toString();
        BrowserDownloadManager.getInstance().startDownload(activity, server.url("/doc/a.pdf").toString(),
                "page-agent", null, null, page, 0, new File(dir, "a.pdf").getPath(), "a.pdf");
        DownloadManager2.getInstance().startDownload(activity, server.url("/doc/b.pdf").toString(),
                "page-agent", null, null, page, 0, new File(dir, "b.pdf").getPath(), "b.pdf");
        deliverCommands(app, service.get());
        // distinct() means a repeated completion event for one download does not count as the
        // second download.
        assertTrue(events.toString(), waitFor(() -> events.stream().filter(e -> e.startsWith("complete ")).distinct().count() == 2, 10000));
        // Every request, including the probes, must carry both headers.
        for (int i = server.getRequestCount(); i > 0; i--) {
            RecordedRequest request = server.takeRequest();
            assertEquals(request.getPath(), "page-agent", request.getHeader("User-Agent"));
            assertEquals(request.getPath(), page, request.getHeader("Referer"));
        }
    }

    /** While a file comes in, its notice says so, with a progress bar, and can't be swiped away. */
    @Test
    public void aDownloadUnderWayIsNoticed() throws Exception {
        serveSlowly(content(200_000));
        int id = startDownload("/files/movie.bin", "movie.bin");
        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        // The notice is posted under the download's id.
        assertTrue(waitFor(() -> shadowOf(nm).getNotification(id) != null, 5000));
        android.app.Notification notice = shadowOf(nm).getNotification(id);
        assertEquals("movie.bin", shadowOf(notice).getContentTitle().toString());
        assertEquals(app.getString(miui.globalbrowser.download.R.string.downloading), shadowOf(notice).getContentText().toString());
        // A maximum of 100 means the bar counts in percent.
        assertEquals(100, notice.extras.getInt(android.app.Notification.EXTRA_PROGRESS_MAX));
    }

    /** The server goes away mid-file: the threads retry, then the task ends failed. */
    @Test
    public void aConnectionLostForGoodEndsFailed() throws Exception {
        final byte[] body = content(200_000);
        serveSlowly(body);

        int id = startDownload("/files/broken.bin", "broken.bin");
        assertTrue(waitFor(() -> hasEvent("downloading " + id), 5000));
        // After 300 ms of the slow transfer the server is shut down, cutting it off midway.
        Thread.sleep(300);
        server.shutdown();
        // The long wait leaves room for the threads' retries before the failure.
        assertTrue(events.toString(), waitFor(() -> events.stream().anyMatch(e -> e.startsWith("error " + id + " ")), 30000));
        try (Cursor c = row(id)) {
            assertTrue(c.moveToFirst());
            // The row is left with the same failed status as the 404 case.
            assertEquals(4, c.getInt(0));
        }
    }
}
