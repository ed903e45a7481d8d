/*
 * Builds the "xiangkan" subdirectory inside the configured context's external cache directory,
 * creates it with mkdir when it does not exist yet, and returns it.
 */
package miui.globalbrowser.exo.utils;

import java.io.File;

import miui.globalbrowser.exo.base.config.ExoPlayerConfig;

public class FileUtils {
    public static File getXKCacheDirectory() {
        File externalCacheDir = ExoPlayerConfig.getInstance().getContext().getExternalCacheDir();
        File cacheDecorateDir = new File(externalCacheDir, "xiangkan");
        if(!cacheDecorateDir.exists()) {
            cacheDecorateDir.mkdir();
        }

        return cacheDecorateDir;

    }
}
