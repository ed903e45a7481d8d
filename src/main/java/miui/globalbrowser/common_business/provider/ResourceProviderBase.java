/*
 * Base class for versioned resource providers: every construction rebuilds a shared list of search
 * names, and a nested holder closes an input stream together with the zip file it was read from.
 */
package miui.globalbrowser.common_business.provider;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common_business.intent.DeviceInfo;

public abstract class ResourceProviderBase extends VersionableData {
    /**
     * Static, so each new instance overwrites it for all instances. The order is the carrier name
     * (only when it is not "unknown"), then "default", then AppConstants.extraSearchName if set.
     * Example: carrier "c" and no extra name give {"c", "default"}.
     */
    protected static String[] searchNames;

    protected boolean enabled = true;

    protected ResourceProviderBase() {
        List<String> list = new ArrayList<>();
        if (!TextUtils.equals(DeviceInfo.getCarrierName(), "unknown")) {
            list.add(DeviceInfo.getCarrierName());
        }
        list.add("default");
        if (AppConstants.extraSearchName != null) {
            list.add(AppConstants.extraSearchName);
        }
        searchNames = list.toArray(new String[list.size()]);
    }

    public static class ZipStreamHolder {
        private InputStream stream;
        private ZipFile zipFile;

        public ZipStreamHolder(InputStream stream, ZipFile zipFile, String baseUrl, boolean fromAssets) {
            this.stream = stream;
            this.zipFile = zipFile;
        }

        /**
         * Closes the stream first, then the zip file. Each field is set to null only after a
         * successful close, so a second call skips it. A failing close, including
         * OutOfMemoryError, is swallowed and leaves that field set.
         */
        public void close() {
            if (stream != null) {
                try {
                    stream.close();
                    stream = null;
                } catch (IOException | OutOfMemoryError ignored) {
                }
            }

            if (zipFile != null) {
                try {
                    zipFile.close();
                    zipFile = null;
                } catch (IOException | OutOfMemoryError ignored) {
                }
            }
        }

        public InputStream getStream() {
            return stream;
        }
    }
}
