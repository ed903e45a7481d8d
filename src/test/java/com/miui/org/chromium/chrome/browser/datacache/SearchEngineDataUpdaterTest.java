/*
 * Tests SearchEngineDataUpdater on the app's storage. applyRemoteUpdate writes a JSON string into
 * a version directory named from an MD5-based id of that exact content, and openData reads back
 * the current version. A later update removes the earlier directory, and an empty update is
 * refused and leaves the current data in place.
 */
package com.miui.org.chromium.chrome.browser.datacache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import miui.globalbrowser.common.util.IOUtils;
import miui.globalbrowser.common.util.Md5Util;
import miui.globalbrowser.common_business.provider.ResourceProviderBase.ZipStreamHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SearchEngineDataUpdaterTest {

    private static String read(ZipStreamHolder holder) throws Exception {
        try {
            return IOUtils.toString(holder.getStream(), "UTF-8");
        } finally {
            holder.close();
        }
    }

    @Test
    public void updateIsCachedAndTheOldVersionRemoved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SearchEngineDataUpdater updater = SearchEngineDataUpdater.getInstance();
        // With nothing cached yet, openData returns null instead of a holder.
        assertNull(updater.openData(context, null, false));

        assertTrue(updater.applyRemoteUpdate(context, "{\"v\":1}"));
        assertEquals("{\"v\":1}", read(updater.openData(context, null, false)));
        // The directory name comes from getPrefixedVersion of Md5Util.md5Mid16 of the exact
        // content string, so the test can compute where the first version was written.
        File first = new File(updater.getCacheDir(context), updater.getPrefixedVersion(Md5Util.md5Mid16("{\"v\":1}")));
        assertTrue(first.isDirectory());

        assertTrue(updater.applyRemoteUpdate(context, "{\"v\":2}"));
        // Asking for the file name searchengine.json returns the same current data as passing a
        // null name.
        assertEquals("{\"v\":2}", read(updater.openData(context, "searchengine.json", false)));
        // Applying the second version deleted the first version's whole directory.
        assertFalse(first.exists());
    }

    @Test
    public void emptyUpdateKeepsTheCurrentData() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SearchEngineDataUpdater updater = SearchEngineDataUpdater.getInstance();
        assertTrue(updater.applyRemoteUpdate(context, "{\"v\":3}"));
        // Empty content returns false, and the version applied just before stays the one that
        // openData returns.
        assertFalse(updater.applyRemoteUpdate(context, ""));
        assertEquals("{\"v\":3}", read(updater.openData(context, null, false)));
    }
}
