/*
 * Checks that the application's start copies the "ro.com.google.clientidbase" system property into
 * the client channel, with "{country}" replaced by the default locale's country. The property is
 * overridden before the lazily created Application exists, and the test then polls, because the
 * value is set by background work.
 */
package com.miui.org.chromium.chrome.browser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Locale;

import miui.globalbrowser.download2.DownloadTestSupport;

/** The start's background work: the client channel read from the phone's system properties. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChromeApplicationTest {
    @Test
    public void theStartSetsTheClientChannel() throws Exception {
        // The phone's property, before the app starts.
        ShadowSystemProperties.override("ro.com.google.clientidbase", "android-harbour-{country}");
        // Under LazyApplication ON, the Application is created here, after the override, so its
        // start sees the overridden property.
        RuntimeEnvironment.getApplication();

        // With a default locale of en_US, for example, this is "android-harbour-US".
        String expected = "android-harbour-" + Locale.getDefault().getCountry();
        // Polls until the background work has stored the channel or the limit passes; the
        // assertion below then reports expected and actual values.
        DownloadTestSupport.waitFor(() -> expected.equals(BrowserPreferences.getClientChannel()), 5000);
        assertEquals(expected, BrowserPreferences.getClientChannel());
    }
}
