/*
 * Loads a bitmap from a url for ResourceCache, blocking until Glide delivers it or fails.
 */
package miui.globalbrowser.common_business.cache;

import android.graphics.Bitmap;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.img.ImageUtils;

/**
 * Loads the bitmap at a url through Glide, blocking the calling thread. Any failure gives null,
 * which ResourceCache records as a failed load.
 */
class BitmapLoader implements Loader2<String, Bitmap> {
    @Override
    public Bitmap load(String url) {
        try {
            // This blocks until the image has loaded, so it must run off the main thread.
            return ImageUtils.loadImageSync(AppInfo.getAppContext(), url);
        } catch (Exception e) {
            return null;
        }
    }
}
