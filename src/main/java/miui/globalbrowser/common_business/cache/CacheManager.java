/*
 * Process-wide singleton that keeps two URL-keyed ResourceCache instances, one for Drawables and
 * one for Bitmaps, and picks one by the requested class. preload starts an asynchronous load, and
 * get returns null until that load succeeds, so callers can check getLoadStatus first. A class
 * other than Drawable or Bitmap makes get, getLoadStatus, preload and remove throw
 * RuntimeException.
 */
package miui.globalbrowser.common_business.cache;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

public class CacheManager {

    /**
     * The nested holder is initialised on the first getInstance call, and class initialisation
     * creates exactly one instance.
     */
    private static class Holder {
        private static final CacheManager instance = new CacheManager();
    }

    private ResourceCache<String, Drawable> drawableCache = new ResourceCache<>();
    private ResourceCache<String, Bitmap> bitmapCache = new ResourceCache<>();

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        return Holder.instance;
    }

    public <Result> Result get(String url, Class<Result> cls) {
        // The empty-URL check comes before the class check, so an unsupported class with an empty
        // URL returns null instead of throwing.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (cls == Drawable.class) {
            // cls.cast cannot fail here because cls was just matched. The result is null both
            // before a load finishes and after it fails.
            return cls.cast(drawableCache.get(url));
        } else if (cls == Bitmap.class) {
            return cls.cast(bitmapCache.get(url));
        }
        throw new RuntimeException("not support " + cls + " get()");
    }

    public ResourceCache.LoadStatus getLoadStatus(String url, Class cls) {
        if (TextUtils.isEmpty(url)) {
            return ResourceCache.LoadStatus.None;
        }
        if (cls == Drawable.class) {
            return drawableCache.getStatus(url);
        } else if (cls == Bitmap.class) {
            return bitmapCache.getStatus(url);
        }
        throw new RuntimeException("not support " + cls + " getPreLoadStatus()");
    }

    public void preload(String url, Class cls) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (cls == Drawable.class) {
            // Each call starts a fresh load even if the URL is already loading or loaded.
            drawableCache.load(url, new DrawableLoader());
        } else if (cls == Bitmap.class) {
            bitmapCache.load(url, new BitmapLoader());
        } else {
            throw new RuntimeException("not support " + cls + " preloader()");
        }
    }

    /**
     * Lets the caller supply the loader; results always go into the bitmap cache.
     */
    public void preloadBitmap(String url, Loader2<String, Bitmap> loader) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        bitmapCache.load(url, loader);
    }

    public void remove(String url, Class cls) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (cls == Drawable.class) {
            drawableCache.remove(url);
        } else if (cls == Bitmap.class) {
            bitmapCache.remove(url);
        } else {
            throw new RuntimeException("not support " + cls + " remove()");
        }
    }

}
