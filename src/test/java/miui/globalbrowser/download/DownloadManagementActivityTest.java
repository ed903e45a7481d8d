/*
 * Fills the download table through its content provider, then starts DownloadService and
 * DownloadManagementActivity and checks the pager's pages, the list rows and the activities that a
 * tap or a drag starts. openScreen creates the service before the activity and passes pending
 * commands to it afterwards, so rows must be added before it is called; tearDown destroys
 * whichever of the two was created, activity first. Loading, deleting and downloading finish away
 * from the calling thread, so the checks poll through waitFor with a limit in milliseconds, often
 * laying the list out on each try. Two tests run a local MockWebServer as the file source.
 */
package miui.globalbrowser.download;

import static miui.globalbrowser.download2.DownloadTestSupport.deliverCommands;
import static miui.globalbrowser.download2.DownloadTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import miui.globalbrowser.common.util.FileSizeUtils;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.download2.DownloadService;
import miui.globalbrowser.download2.DownloadTestSupport;
import miui.globalbrowser.download2.ui.DownloadPage;
import miui.globalbrowser.download2.manager.DownloadManager2;
import miui.globalbrowser.download2.ui.DownloadPagerHost;
import miui.globalbrowser.homepage.HomeDownloadFragment;
import miui.globalbrowser.privatefolder.PrivateFolderHelper;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The download manager screen over the download table: pages by kind, select and delete, open, and
 * what has arrived of a running download; the home page's Downloads tab dates a new download.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagementActivityTest {
    /**
     * A JUnit rule; its folder is created before each test and removed after it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File dir;
    /**
     * Both stay null until openScreen or a test sets them, which is why tearDown checks them.
     */
    private ServiceController<DownloadService> service;
    private ActivityController<DownloadManagementActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Where the app keeps downloads: on external storage, which its file provider serves.
        dir = new File(Environment.getExternalStorageDirectory(), "Download/Browser");
        // setUpApp receives the downloads folder and returns the application the rest of the test
        // works with.
        app = DownloadTestSupport.setUpApp(dir);
        // Prefs must be initialised before the guide flag below can be written.
        KvPrefs.initPrefs(app);
        // The user has already seen the pull-down guide (its hand animation loops for ever).
        KvPrefs.dismissDownListRefreshGuide();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    /** A finished (status 3) or unfinished download left in the table by an earlier run. */
    private int addDownload(File file, String mime, int status) throws Exception {
        // Writes 1000 zero bytes so the file on disk matches totalsize.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1000]);
        }
        ContentValues values = new ContentValues();
        values.put("filename", file.getName());
        values.put("localuri", file.getPath());
        values.put("url", "http://files.example/" + file.getName());
        values.put("status", status);
        values.put("totalsize", 1000);
        // A finished row has all 1000 bytes; any other status is written as 400 of 1000, with the
        // received range 1-400.
        values.put("downloadedsize", status == 3 ? 1000 : 400);
        values.put("currentdownloadsize", status == 3 ? "1-1000" : "1-400");
        values.put("mimetype", mime);
        values.put("createtime", System.currentTimeMillis());
        values.put("ordertime", System.currentTimeMillis());
        // The id comes from the URI the insert returns and is narrowed to int to compare with item
        // ids.
        return (int) android.content.ContentUris.parseId(
                app.getContentResolver().insert(DownloadProviderUris.managementUri, values));
    }

    private DownloadPagerHost openScreen() throws Exception {
        // The service starts with the app, once the table holds what earlier runs left.
        service = DownloadTestSupport.createService();
        // setup() takes the activity through create, start and resume, so it reads the table as it
        // stands at that point.
        controller = Robolectric.buildActivity(DownloadManagementActivity.class).setup();
        // Without this step, commands the activity sent would not reach the service.
        deliverCommands(app, service.get());
        return controller.get().pager;
    }

    private static boolean has(DownloadPage page, int id) {
        // A page holds a download when it can find an item with that id.
        return page.findItemById(id) != null;
    }

    @Test
    public void theManagerListsDownloadsByKind() throws Exception {
        int video = addDownload(new File(dir, "clip.mp4"), "video/mp4", 3);
        int image = addDownload(new File(dir, "photo.jpg"), "image/jpeg", 3);
        int music = addDownload(new File(dir, "tune.mp3"), "audio/mpeg", 3);
        int other = addDownload(new File(dir, "app.apk"), "application/vnd.android.package-archive", 3);
        int running = addDownload(new File(dir, "big.mp4"), "video/mp4", 2);
        // Stored under the private folder path, so it must stay off every page.
        int hidden = addDownload(new File(PrivateFolderHelper.getFolderPath(), "secret.jpg"), "image/jpeg", 3);

        final DownloadPagerHost pager = openScreen();
        // Waits up to five seconds for the first page to load before the other checks run.
        assertTrue(waitFor(() -> has(pager.getDownloadPage(), video), 5000));

        // Every download but the private one is on the first page; finished media also on its own.
        for (int id : new int[]{video, image, music, other, running}) {
            assertTrue("downloads page " + id, has(pager.getDownloadPage(), id));
        }
        assertFalse(has(pager.getDownloadPage(), hidden));
        assertTrue(has(pager.getVideoPage(), video));
        // The unfinished video belongs to the downloads page only.
        assertFalse("unfinished video", has(pager.getVideoPage(), running));
        assertTrue(has(pager.getImagePage(), image));
        assertFalse(has(pager.getImagePage(), hidden));
        assertTrue(has(pager.getMusicPage(), music));
        for (DownloadPage page : new DownloadPage[]{pager.getVideoPage(), pager.getImagePage(), pager.getMusicPage()}) {
            // The package file appears on no media page.
            assertFalse(has(page, other));
        }

        // The first page draws its rows: headers for running and finished, one row per download.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = controller.get().findViewById(R.id.downloadList);
        assertTrue(waitFor(() -> {
            // Measuring and laying out on each try lets RecyclerView bind rows; the 7 items are
            // one running header plus big.mp4, and one finished header plus four rows.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            return list.getAdapter().getItemCount() == 7;
        }, 5000));
        List<String> titles = new ArrayList<>();
        // Header rows have no download_title and are skipped, so titles holds only the downloads
        // that got a child view.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.download_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        assertTrue(titles.toString(), titles.contains("clip.mp4") && titles.contains("big.mp4") && titles.contains("app.apk"));
    }

    /**
     * Polls, laying the list out at 1080 by 4000 each time, until a row whose title equals the
     * given text exists, and returns that row; if none appears, the assertion fails after five
     * seconds.
     */
    private View rowTitled(RecyclerView list, String title) throws Exception {
        // A one-element array lets the lambda hand the row out.
        final View[] found = {null};
        assertTrue(waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.download_title);
                if (text != null && title.equals(text.getText().toString())) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        }, 5000));
        return found[0];
    }

    private static View viewWithText(View root, String text) {
        // Depth-first: returns the first TextView whose text matches exactly, or null when no view
        // under root has it.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = viewWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aLongPressSelectsAndDeleteRemovesFileAndRow() throws Exception {
        File clip = new File(dir, "clip.mp4");
        int video = addDownload(clip, "video/mp4", 3);
        File kept = new File(dir, "kept.pdf");
        int pdf = addDownload(kept, "application/pdf", 3);
        DownloadPagerHost pager = openScreen();
        assertTrue(waitFor(() -> has(pager.getDownloadPage(), video), 5000));
        RecyclerView list = controller.get().findViewById(R.id.downloadList);

        // A long press starts selection with that row picked.
        rowTitled(list, "clip.mp4").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getSelectedDataList().size());
        assertEquals(video, pager.getSelectedDataList().get(0).getId());
        // The delete action is found by its label anywhere in the window.
        View delete = viewWithText(controller.get().getWindow().getDecorView(),
                controller.get().getString(R.string.download_delete_download));
        assertNotNull(delete);
        delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> {
            // Each poll passes queued commands to the service again before checking whether the
            // file is gone.
            deliverCommands(app, service.get());
            return !clip.exists();
        }, 5000));
        // The screen drops its rows.
        assertTrue(waitFor(() -> !has(pager.getDownloadPage(), video) && !has(pager.getVideoPage(), video), 5000));
        // Only the pdf's row is left in the table, and its file stays on disk.
        try (android.database.Cursor c = app.getContentResolver().query(DownloadProviderUris.managementUri,
                new String[]{"_id"}, null, null, null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals(pdf, c.getInt(0));
        }
        assertTrue(kept.exists());
    }

    @Test
    public void aTapOpensTheFinishedFile() throws Exception {
        int pdf = addDownload(new File(dir, "paper.pdf"), "application/pdf", 3);
        DownloadPagerHost pager = openScreen();
        assertTrue(waitFor(() -> has(pager.getDownloadPage(), pdf), 5000));
        RecyclerView list = controller.get().findViewById(R.id.downloadList);

        rowTitled(list, "paper.pdf").performClick();
        // The tap starts a viewer at once, without the looper being idled first.
        Intent view = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The data URI comes from the app's file provider, and its path ends in the same
        // Download/Browser folder the row was written to.
        assertEquals("com.miui.browser.mini.fileprovider", view.getData().getAuthority());
        assertTrue(view.getData().getPath(), view.getData().getPath().endsWith("/Download/Browser/paper.pdf"));
    }

    @Test
    public void aTapOnAFinishedPictureOpensTheImageViewerAtIt() throws Exception {
        // Granted so the picture can be read from external storage.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        // The phone's table of types knows pictures (Robolectric's is empty).
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        File photo = new File(dir, "photo.jpg");
        int image = addDownload(photo, "image/jpeg", 3);
        DownloadPagerHost pager = openScreen();
        assertTrue(waitFor(() -> has(pager.getDownloadPage(), image), 5000));
        RecyclerView list = controller.get().findViewById(R.id.downloadList);

        rowTitled(list, "photo.jpg").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent detail = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(detail);
        assertEquals("miui.globalbrowser.SHOW_DETAIL", detail.getAction());
        // The viewer gets a list holding only this picture and starts at index 0.
        assertEquals(java.util.Collections.singletonList(photo.getPath()), detail.getStringArrayListExtra("media_file_list"));
        assertEquals(0, detail.getIntExtra("media_file_index", -1));
    }

    @Test
    public void aRunningDownloadShowsWhatHasArrived() throws Exception {
        // Throttled to 32768 bytes per 100 ms, about 320 KiB a second, the 2,000,000-byte body
        // takes some six seconds, which is longer than the 4 s wait below.
        final Dispatcher files = DownloadTestSupport.fileServer(new byte[2_000_000]);
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                return files.dispatch(request).throttleBody(32768, 100, TimeUnit.MILLISECONDS);
            }
        });
        server.start();
        try {
            openScreen();
            // Started through DownloadManager2 after the screen is open, so the row appears while
            // the screen shows.
            DownloadManager2.getInstance().startDownload(null, server.url("/big.mp4").toString(), "test-agent", null,
                    "video/mp4", null, 0, new File(dir, "big.mp4").getPath(), "big.mp4");
            deliverCommands(app, service.get());
            RecyclerView list = controller.get().findViewById(R.id.downloadList);
            // The pattern 1.9x only fits if MB means 1,048,576 bytes: 2,000,000 / 1,048,576 is
            // about 1.91, so the total must show as 1.9 plus one more digit.
            TextView size = rowTitled(list, "big.mp4").findViewById(R.id.size_info);
            // Well before the end, the row counts the bytes received, not the ones written yet.
            assertTrue(size.getText().toString(), waitFor(() -> size.getText().toString().matches("[1-9].*/1\\.9\\dMB"), 4000));
        } finally {
            // The server is shut down even when an assertion fails.
            server.shutdown();
        }
    }

    @Test
    public void pullingTheListDownOpensThePrivateFolder() throws Exception {
        openScreen();
        View root = controller.get().getWindow().getDecorView();
        // The window must be laid out at a real size for the drag to reach the list.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        long t = android.os.SystemClock.uptimeMillis();
        // Twenty-one points from y = 600 down to y = 1600 in 50-pixel steps, 10 ms apart, make a
        // 1000-pixel pull.
        for (int i = 0; i <= 20; i++) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10,
                    i == 0 ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_MOVE, 540, 600 + i * 50, 0));
        }
        // Lifting at 210 ms completes the pull, which should start PrivateFolderActivity.
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 210, android.view.MotionEvent.ACTION_UP, 540, 1600, 0));
        Intent folder = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(folder);
        assertEquals(miui.globalbrowser.privatefolder.PrivateFolderActivity.class.getName(), folder.getComponent().getClassName());
    }

    @Test
    public void theHomeDownloadsTabDatesADownloadMadeWhileItShows() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(DownloadTestSupport.fileServer(new byte[1000]));
        server.start();
        try {
            // Only the service is created here; no management screen is opened.
            service = DownloadTestSupport.createService();
            ActivityController<android.app.Activity> home = Robolectric.buildActivity(android.app.Activity.class).setup();
            // commitNow attaches the fragment at once, so its list exists before the layout below.
            home.get().getFragmentManager().beginTransaction().add(android.R.id.content, new HomeDownloadFragment()).commitNow();
            View root = home.get().getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            DownloadManager2.getInstance().startDownload(null, server.url("/clip.mp4").toString(), "test-agent", null,
                    "video/mp4", null, 0, new File(dir, "clip.mp4").getPath(), "clip.mp4");
            deliverCommands(app, service.get());
            RecyclerView list = root.findViewById(R.id.downloadList);
            // A slash followed by FileSizeUtils.format of the current time is what a finished row
            // should end with today.
            String today = "/" + FileSizeUtils.format(System.currentTimeMillis());
            // Holds the last text read, so a failure shows what the row said.
            final String[] size = {null};
            boolean dated = waitFor(() -> {
                // A finished row shows its size and date where a running one shows its status.
                size[0] = ((TextView) rowTitled(list, "clip.mp4").findViewById(R.id.status_info)).getText().toString();
                return size[0].endsWith(today);
            }, 5000);
            assertTrue(size[0], dated);
            // Torn down here because tearDown only handles controller and service.
            home.pause().stop().destroy();
        } finally {
            server.shutdown();
        }
    }
}
