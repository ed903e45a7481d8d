package com.miui.org.chromium.chrome.browser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Locale;

/** The start's background work: the client channel read from the phone's system properties. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChromeApplicationTest {
    @Test
    public void theStartSetsTheClientChannel() throws Exception {
        // The phone's property, before the app starts.
        ShadowSystemProperties.override("ro.com.google.clientidbase", "android-harbour-{country}");
        RuntimeEnvironment.getApplication();

        String expected = "android-harbour-" + Locale.getDefault().getCountry();
        for (int i = 0; i < 500 && !expected.equals(BrowserPreferences.getClientChannel()); i++) Thread.sleep(10);
        assertEquals(expected, BrowserPreferences.getClientChannel());
    }
}
