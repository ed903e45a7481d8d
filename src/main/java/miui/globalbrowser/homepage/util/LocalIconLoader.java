/*
 * Decodes a bundled asset image into a Bitmap, and returns null instead of throwing when the
 * context, the path or the read fails.
 */
package miui.globalbrowser.homepage.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the icon of a built-in quick link from the app's assets, where the default data keeps
 * them (for example "quicklinksv6x-new-default/images/search.png").
 */
public class LocalIconLoader {
    /**
     * The decoded icon, or null when the path is empty or names no readable image.
     */
    public static Bitmap load(Context context, String assetPath) {
        if (context == null || TextUtils.isEmpty(assetPath)) {
            return null;
        }
        // try-with-resources closes the asset stream whether or not decoding succeeds;
        // decodeStream itself returns null for bytes that are not an image.
        try (InputStream in = context.getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
