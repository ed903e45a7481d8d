/*
 * Drives a SafeDownloadListener whose hand-off is replaced by a recorder, so each test can see
 * which calls to onDownloadStart got through to doDownload. The anonymous subclass in setUp fixes
 * the page address and adds one line to started for each download it passes. Each test calls
 * onDownloadStart directly, then counts or reads those lines.
 */
package com.miui.org.chromium.chrome.browser.download;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A web view download goes through the illegal-download check before it is handed on; a burst of
 * downloads of one file is held back for the user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SafeDownloadListenerTest {
    /**
     * Holds one entry per download that reached doDownload, in the form "url mimeType length".
     * JUnit builds a new test instance for each test, so every test starts with an empty list.
     */
    private final List<String> started = new ArrayList<>();
    private Activity activity;
    private SafeDownloadListener listener;

    @Before
    public void setUp() {
        // A real activity that has gone through its full setup; the last test finishes it to check
        // that the listener then starts nothing.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The page's listener: what the tab hands on to the download code.
        listener = new SafeDownloadListener(activity) {
            @Override
            protected void doDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                started.add(url + " " + mimeType + " " + contentLength);
            }

            @Override
            protected String getPageUrl() {
                return "https://page.example/files";
            }
        };
    }

    @Test
    public void aSingleDownloadIsHandedOn() {
        listener.onDownloadStart("https://files.example/report.pdf", "UA", "attachment", "application/pdf", 2048);

        assertEquals(1, started.size());
        assertEquals("https://files.example/report.pdf application/pdf 2048", started.get(0));
    }

    @Test
    public void aBurstOfOneFileIsHeldAndLaterOnesDropped() {
        for (int i = 0; i < 7; i++) {
            listener.onDownloadStart("https://files.example/a.apk", "UA", null, "application/vnd.android.package-archive", 10);
        }

        // Four pass; the fifth trips the detector and waits for the user's answer, and the ones
        // after it are dropped while the question is pending.
        assertEquals(4, started.size());
    }

    @Test
    public void nothingStartsForAFinishedActivity() {
        // finish() marks the activity as finishing before any download is tried.
        activity.finish();

        listener.onDownloadStart("https://files.example/report.pdf", "UA", null, "application/pdf", 1);

        assertEquals(0, started.size());
    }
}
