/*
 * Feeds IllegalDownloadDetector.recordAndDetect pairs of download URL and page URL, and checks
 * when it reports an illegal download. It also tests the blob URL helpers. Each test makes its own
 * detector, so history recorded in one test never carries into another.
 */
package com.miui.org.chromium.chrome.browser.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class IllegalDownloadDetectorTest {

    @Test
    public void fiveQuickDownloadsOfOneFileAreIllegal() {
        IllegalDownloadDetector detector = new IllegalDownloadDetector();
        IllegalDownloadDetector.DetectResult result = null;
        for (int i = 0; i < 5; i++) {
            // Same file URL each time, from a different page each time. The first four results are
            // not illegal and the fifth is.
            result = detector.recordAndDetect("https://files.example/a.apk", "https://page.example/" + i);
            if (i < 4) {
                assertFalse(result.illegal);
            }
        }
        assertTrue(result.illegal);
        assertEquals("https://files.example/a.apk", result.url);
        // The result names the repeated file but leaves pageUrl null.
        assertNull(result.pageUrl);
    }

    @Test
    public void differentFilesFromDifferentPagesAreFine() {
        IllegalDownloadDetector detector = new IllegalDownloadDetector();
        IllegalDownloadDetector.DetectResult result = null;
        for (int i = 0; i < 6; i++) {
            // Six distinct files from six pages. Only the last result is checked.
            result = detector.recordAndDetect("https://files.example/" + i, "https://page.example/" + i);
        }
        assertFalse(result.illegal);
    }

    @Test
    public void blobUrlHostIsTheInnerAddressHost() {
        IllegalDownloadDetector detector = new IllegalDownloadDetector();
        assertTrue(detector.isBlobUrl("blob:https://page.example/uuid"));
        assertFalse(detector.isBlobUrl("https://page.example/a"));
        // The host comes from the address after the blob: prefix.
        assertEquals("page.example", detector.getBlobUrlHost("blob:https://page.example/uuid"));
    }
}
