/*
 * Passes the work to ImageUtils.loadImageSync with the application context, so no Activity is
 * held. Catching Exception turns every checked or runtime failure into null.
 */
package miui.globalbrowser.common_business.preload;

import android.graphics.Bitmap;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.img.ImageUtils;

/**
 * Loads the bitmap at a url through Glide, blocking the calling thread. Any failure gives null,
 * which PreLoader records as a failed load.
 */
class GlideBitmapPreLoader implements Loader<String, Bitmap> {
    @Override
    public Bitmap load(String url) {
        try {
            return ImageUtils.loadImageSync(AppInfo.getAppContext(), url);
        } catch (Exception e) {
            return null;
        }
    }
}
