package com.miui.org.chromium.chrome.browser.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The home page's and the search box's data sets as the data server's answers update them.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionableDataTest {

    @Test
    public void readingExternalSearchEnginesLeavesTheLaunchFlag() throws Exception {
        Field field = BrowserPreferences.class.getDeclaredField("prefs");
        field.setAccessible(true);
        SharedPreferences prefs = (SharedPreferences) field.get(BrowserPreferences.getInstance());
        prefs.edit().putBoolean("last_time_launch_from_navscreen", true).commit();
        ExternalSearchEngineVersionableData.getInstance().getInputStream(RuntimeEnvironment.getApplication(), null, false);
        assertTrue(prefs.getBoolean("last_time_launch_from_navscreen", false));
    }

    @Test
    public void homeSiteUpdateTellsItsListener() {
        Context context = RuntimeEnvironment.getApplication();
        int[] told = {0};
        HomeSiteVersionableData data = HomeSiteVersionableData.getInstance();
        data.setListener(() -> told[0]++);
        assertTrue(data.update(context, "{\"sites\":[{\"url\":\"https://sites.example/\"}]}"));
        data.setListener(null);
        assertEquals(1, told[0]);
    }
}
