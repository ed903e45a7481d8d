package com.miui.org.chromium.chrome.browser.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.webkit.DownloadListener;

import com.miui.org.chromium.chrome.browser.menu.BrowserWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import miui.globalbrowser.download2.DownloadItem;
import miui.globalbrowser.download2.DownloadService;

/**
 * A download a page starts in the browser window: the page's download listener checks it, the
 * download dialog asks, and the confirmed file is handed to the download service.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PageDownloadTest {
    private BrowserWindow window;

    @After
    public void tearDown() {
        if (window != null) window.close();
    }

    @Test
    public void aConfirmedPageDownloadGoesToTheDownloadService() throws Exception {
        window = new BrowserWindow("https://page.example/files");
        // A phone with storage and the storage permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        DownloadListener listener = shadowOf(window.webView()).getDownloadListener();
        assertNotNull("the page has no download listener", listener);

        listener.onDownloadStart("https://files.example/report.pdf", "UA",
                "attachment; filename=\"report.pdf\"", "application/pdf", 2048);
        BrowserWindow.idle();
        DownloadDialogFragment dialog = (DownloadDialogFragment)
                window.activity.getFragmentManager().findFragmentByTag("dldialog");
        assertNotNull("the download was not offered", dialog);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BrowserWindow.idle();

        // The download service's command to start a download, among what the app sent it.
        DownloadItem item = null;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (sent.getComponent() != null && DownloadService.class.getName().equals(sent.getComponent().getClassName())
                    && sent.getIntExtra("service_action", 0) == 3) {
                item = (DownloadItem) sent.getSerializableExtra("download_item");
            }
        }
        assertNotNull("nothing reached the download service", item);
        assertEquals("https://files.example/report.pdf", item.getUrl());
        assertEquals("report.pdf", item.getFileName());
    }
}
