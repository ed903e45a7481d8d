/*
 * Loads a drawable from a url for ResourceCache, blocking until Glide delivers it or fails.
 */
package miui.globalbrowser.common_business.cache;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;

import miui.globalbrowser.common.AppInfo;

/**
 * Loads the drawable at a url through Glide, blocking the calling thread. Any failure gives null,
 * which ResourceCache records as a failed load.
 */
class DrawableLoader implements Loader2<String, Drawable> {
    @Override
    public Drawable load(String url) {
        try {
            // submit starts the request and get waits for it. On the main thread Glide's get
            // throws, which here also ends as null.
            return Glide.with(AppInfo.getAppContext()).load(url).submit().get();
        } catch (Exception e) {
            // Every Exception, including ExecutionException and InterruptedException from get,
            // becomes null.
            return null;
        }
    }
}
