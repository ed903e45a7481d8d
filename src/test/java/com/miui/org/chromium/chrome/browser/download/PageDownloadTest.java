/*
 * Drives a page download through a BrowserWindow. offer() calls the web view's download listener
 * for a PDF and finds the dialog fragment tagged dldialog. confirm() presses its positive button
 * and takes the DownloadItem from the services the application started. In paused looper mode
 * posted work runs only when BrowserWindow.idle() is called, so each step idles before it looks.
 * The picker test runs FilePicker as a separate activity and passes its result back to the
 * window's activity by hand.
 */
package com.miui.org.chromium.chrome.browser.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.org.chromium.chrome.R;

import com.miui.org.chromium.chrome.browser.menu.BrowserWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import miui.globalbrowser.download2.DownloadItem;
import miui.globalbrowser.download2.DownloadService;
import miui.globalbrowser.filepicker.FilePicker;

/**
 * A download a page starts in the browser window: the page's download listener checks it, the
 * download dialog asks, and the confirmed file is handed to the download service, in the folder
 * chosen with the folder picker.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PageDownloadTest {
    /**
     * Closed in tearDown. It stays null if a test fails before offer.
     */
    private BrowserWindow window;

    @After
    public void tearDown() {
        if (window != null) window.close();
    }

    /** The download dialog that the page's download of report.pdf opens. */
    private DownloadDialogFragment offer() throws Exception {
        window = new BrowserWindow("https://page.example/files");
        // A phone with storage and the storage permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1<<20 = 1,048,576 total, free and available blocks for /, so a free-space
        // query there finds room.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        // WebView has no getter for its download listener, so the shadow returns the one the page
        // registered.
        DownloadListener listener = shadowOf(window.webView()).getDownloadListener();
        assertNotNull("the page has no download listener", listener);

        // The file name comes from the content disposition, and 2048 is the content length.
        listener.onDownloadStart("https://files.example/report.pdf", "UA",
                "attachment; filename=\"report.pdf\"", "application/pdf", 2048);
        BrowserWindow.idle();
        DownloadDialogFragment dialog = (DownloadDialogFragment)
                window.activity.getFragmentManager().findFragmentByTag("dldialog");
        assertNotNull("the download was not offered", dialog);
        return dialog;
    }

    /** Confirms the dialog: the download service's command to start a download, among what the app sent it. */
    private DownloadItem confirm(DownloadDialogFragment dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BrowserWindow.idle();
        DownloadItem item = null;
        // Every started service intent is scanned without breaking early, so the last matching one
        // wins. A missing service_action reads as 0 and never matches 3.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (sent.getComponent() != null && DownloadService.class.getName().equals(sent.getComponent().getClassName())
                    && sent.getIntExtra("service_action", 0) == 3) {
                item = (DownloadItem) sent.getSerializableExtra("download_item");
            }
        }
        assertNotNull("nothing reached the download service", item);
        return item;
    }

    @Test
    public void aConfirmedPageDownloadGoesToTheDownloadService() throws Exception {
        DownloadItem item = confirm(offer());
        assertEquals("https://files.example/report.pdf", item.getUrl());
        assertEquals("report.pdf", item.getFileName());
    }

    @Test
    public void theFolderChosenInThePickerIsWhereTheFileGoes() throws Exception {
        DownloadDialogFragment dialog = offer();
        TextView path = dialog.getDialog().findViewById(R.id.download_path);
        // Created inside the folder the dialog shows now, so the picker lists it. mkdirs returning
        // true means the folder did not exist before.
        File books = new File(path.getText().toString(), "Books");
        assertTrue(books.mkdirs());
        path.performClick();
        // Clicking the path starts FilePicker for a result. Robolectric records that intent
        // instead of running the picker.
        ShadowActivity.IntentForResult asked = shadowOf(window.activity).getNextStartedActivityForResult();
        assertEquals(FilePicker.class.getName(), asked.intent.getComponent().getClassName());

        // The picker lists the folder's folders: Books is gone into, and selected.
        FilePicker picker = Robolectric.buildActivity(FilePicker.class, asked.intent).setup().get();
        ListView rows = BrowserWindow.find(picker.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are compared to the folder name as strings.
            if ("Books".equals(rows.getItemAtPosition(i))) rows.performItemClick(null, i, i);
        }
        // The Button that BrowserWindow.find returns from the picker's views is clicked to confirm
        // the folder.
        BrowserWindow.find(picker.getWindow().getDecorView(), Button.class).performClick();
        assertTrue(picker.isFinishing());
        // Robolectric does not pass results between activities, so the picker's result code and
        // intent are handed to the window's activity by hand.
        shadowOf(window.activity).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertEquals(books.getPath(), path.getText().toString());
        // The confirmed item is saved as report.pdf inside Books.
        assertEquals(new File(books, "report.pdf").getPath(), confirm(dialog).getFilePath());
    }
}
