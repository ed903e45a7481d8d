/*
 * Checks that HomeSiteVersionableData, given a one-site JSON answer, reports a successful update
 * and calls the listener set on it exactly once.
 */
package com.miui.org.chromium.chrome.browser.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The home page's data set as the data server's answers update it.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionableDataTest {

    @Test
    public void homeSiteUpdateTellsItsListener() {
        Context context = RuntimeEnvironment.getApplication();
        // A one-element array serves as a counter the lambda can change.
        int[] told = {0};
        HomeSiteVersionableData data = HomeSiteVersionableData.getInstance();
        data.setListener(() -> told[0]++);
        assertTrue(data.update(context, "{\"sites\":[{\"url\":\"https://sites.example/\"}]}"));
        // The listener is cleared before the assertions because the singleton outlives this test.
        data.setListener(null);
        assertEquals(1, told[0]);
    }
}
