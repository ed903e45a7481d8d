/*
 * Reads an asset file into a string; readAsset is another name for readText.
 */
package miui.globalbrowser.common.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class AssetUtils {
    /**
     * The asset file as UTF-8 text, or "" when it cannot be read.
     */
    public static String readText(Context context, String path) {
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            return IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            LogUtil.e("AssetUtils", "read asset failed: " + path, e);
            return "";
        } finally {
            // Runs on success and on failure alike, including when open threw and in is still
            // null.
            IOUtils.closeQuietly(in);
        }
    }

    public static String readAsset(Context context, String path) {
        return readText(context, path);
    }
}
