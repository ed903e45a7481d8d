/*
 * Drives PrivateFolderActivity end to end under Robolectric. Downloads are inserted into the
 * download provider, the activity is opened and asks for the lock-pattern screen, and the test
 * draws on that screen with touch events and hands its result back. It then checks what the
 * folder's pager shows. setUp prepares the download app over the Download/Browser directory,
 * starts the key-value prefs and stores pattern 1236. Each test that opens the folder creates a
 * DownloadService and the activity, and tearDown shuts them down in the reverse order. Only files
 * under the private folder path should reach the pages, each on the page for its MIME type.
 */
package miui.globalbrowser.privatefolder;

import static miui.globalbrowser.download2.DownloadTestSupport.deliverCommands;
import static miui.globalbrowser.download2.DownloadTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.ui.lockpattern.LockPatternConformActivity;
import miui.globalbrowser.common_business.ui.lockpattern.LockPatternUtils;
import miui.globalbrowser.download.DownloadProviderUris;
import miui.globalbrowser.download.R;
import miui.globalbrowser.download2.DownloadService;
import miui.globalbrowser.download2.DownloadTestSupport;
import miui.globalbrowser.download2.ui.DownloadPagerHost;
import miui.globalbrowser.ui.widget.lockpattern.LockPatternView;

/** The private folder: behind the lock pattern, it lists the finished downloads kept in it. */
@RunWith(RobolectricTestRunner.class)
public class PrivateFolderActivityTest {
    private Application app;
    private File dir;
    private ServiceController<DownloadService> service;
    private ActivityController<PrivateFolderActivity> controller;

    @Before
    public void setUp() throws Exception {
        dir = new File(Environment.getExternalStorageDirectory(), "Download/Browser");
        app = DownloadTestSupport.setUpApp(dir);
        KvPrefs.initPrefs(app);
        // By the numbering in draw, 1236 is the top row and then down into the middle of the right
        // column; tests draw it to unlock and draw 1478 to be refused.
        LockPatternUtils.setStoredPattern("1236");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The activity is paused, stopped and destroyed before the service, so it is torn down
            // while the service is still alive.
            controller.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Writes a 100-byte file, inserts a download row for it with total and downloaded size both
     * 100 and status 3, and returns the new row id.
     */
    private int addDownload(File file, String mime) throws Exception {
        // mkdirs leaves an existing folder as it is, so every call can run it, including the first
        // file in a folder not created yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[100]);
        }
        ContentValues values = new ContentValues();
        values.put("filename", file.getName());
        values.put("localuri", file.getPath());
        values.put("url", "http://files.example/" + file.getName());
        values.put("status", 3);
        values.put("totalsize", 100);
        values.put("downloadedsize", 100);
        values.put("mimetype", mime);
        // parseId takes the id from the end of the inserted row's URI; the tests later look items
        // up in the pages by this id.
        return (int) ContentUris.parseId(app.getContentResolver().insert(DownloadProviderUris.managementUri, values));
    }

    /** Draws through the cells, numbered 1..9 row by row, on the lock screen's pattern view. */
    private static void draw(Activity activity, String cells) {
        LockPatternView view = activity.findViewById(miui.globalbrowser.common_business.R.id.lock_pattern_view);
        // The content area, without padding, is split into a 3 by 3 grid. For example, a
        // 300-pixel-wide view with no padding gives 100-pixel cells.
        float cellW = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        float cellH = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length(); i++) {
            // Trace for '6': n = 5, column 5 % 3 = 2 and row 5 / 3 = 1, so the touch lands at the
            // centre of the right cell in the middle row, x = left padding + 2.5 cellW.
            int n = cells.charAt(i) - '1';
            float x = view.getPaddingLeft() + (n % 3 + 0.5f) * cellW;
            float y = view.getPaddingTop() + (n / 3 + 0.5f) * cellH;
            // The first cell starts the gesture with ACTION_DOWN and the rest are moves one
            // millisecond apart, all sharing the down time t.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The gesture ends one step after the last cell, at the view's bottom-right pixel, which
        // completes the drawn pattern.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + cells.length(), MotionEvent.ACTION_UP,
                view.getWidth() - 1, view.getHeight() - 1, 0));
        // Idling the main looper for 600 ms lets anything the view or activity posted within that
        // time run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * Creates the service, then builds the activity through setup and passes the download commands
     * to the service. It returns the intent the activity started for a result, after checking that
     * it targets LockPatternConformActivity.
     */
    private Intent openFolder() {
        service = DownloadTestSupport.createService();
        controller = Robolectric.buildActivity(PrivateFolderActivity.class).setup();
        // This runs after setup, so it also covers what the activity did while starting.
        deliverCommands(app, service.get());
        Intent lock = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(LockPatternConformActivity.class.getName(), lock.getComponent().getClassName());
        return lock;
    }

    @Test
    public void theFolderListsItsFilesOnceThePatternIsDrawn() throws Exception {
        // Three private files, one for each page type, plus a public JPEG in Download/Browser that
        // must not show up.
        String folder = PrivateFolderHelper.getFolderPath();
        int photo = addDownload(new File(folder, "secret.jpg"), "image/jpeg");
        int movie = addDownload(new File(folder, "secret.mp4"), "video/mp4");
        int notes = addDownload(new File(folder, "notes.txt"), "text/plain");
        int open = addDownload(new File(dir, "public.jpg"), "image/jpeg");

        Intent lock = openFolder();
        // The lock screen is built from the exact intent the folder started, so it receives
        // whatever the folder put in it.
        LockPatternConformActivity confirm = Robolectric.buildActivity(LockPatternConformActivity.class, lock).setup().get();
        draw(confirm, "1478");
        assertFalse("a wrong pattern is refused", confirm.isFinishing());
        draw(confirm, "1236");
        assertTrue(confirm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        // The result goes back with the same intent, paired with the lock screen's code and data,
        // as if the lock screen had just finished.
        shadowOf(controller.get()).receiveResult(lock, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        // Still open, so the folder accepted the result.
        assertFalse(controller.get().isFinishing());

        final DownloadPagerHost pager = controller.get().pager;
        // Items arrive in the background, so the test waits up to 5000 ms for the photo, then
        // checks the other pages without waiting.
        assertTrue(waitFor(() -> pager.getImagePage().findItemById(photo) != null, 5000));
        assertNotNull(pager.getVideoPage().findItemById(movie));
        assertNotNull(pager.getOtherPage().findItemById(notes));
        // The public JPEG is left out, and the photo shows only on the image page, not on the
        // video page.
        assertNull(pager.getImagePage().findItemById(open));
        assertNull(pager.getVideoPage().findItemById(photo));
    }

    @Test
    public void backingOutOfTheLockScreenClosesTheFolder() throws Exception {
        addDownload(new File(PrivateFolderHelper.getFolderPath(), "secret.jpg"), "image/jpeg");
        Intent lock = openFolder();
        LockPatternConformActivity confirm = Robolectric.buildActivity(LockPatternConformActivity.class, lock).setup().get();
        // A wrong pattern first, so the back press happens while the lock screen is still waiting.
        draw(confirm, "1478");
        confirm.onBackPressed();
        // The lock screen's code is returned with no data; the folder must finish on it.
        shadowOf(controller.get()).receiveResult(lock, shadowOf(confirm).getResultCode(), null);
        assertTrue(controller.get().isFinishing());
    }
}
