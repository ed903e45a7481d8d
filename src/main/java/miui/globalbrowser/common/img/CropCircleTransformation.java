/*
 * Glide bitmap transformation that crops the largest centred square from the source and paints it
 * as an anti-aliased circle, ignoring the requested output size. The destination bitmap is taken
 * from the shared pool when possible and is returned wrapped so the pool can reclaim it. The disk
 * cache key is a fixed byte string, so every instance caches under the same key.
 */
package miui.globalbrowser.common.img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.security.MessageDigest;

/**
 * Crops an image into a centered circle.
 */
public class CropCircleTransformation implements Transformation<Bitmap> {

    /**
     * Constant key bytes, so all circle crops share one cache identity regardless of the pool
     * passed in.
     */
    private static final byte[] ID_BYTES = "miui.globalbrowser.common.util.img.CropCircleTransformation".getBytes(CHARSET);

    private BitmapPool mBitmapPool;

    public CropCircleTransformation(BitmapPool bitmapPool) {
        mBitmapPool = bitmapPool;
    }

    @Override
    public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {

        Bitmap srcBitmap = resource.get();
        Bitmap dstBitmap = null;

        // Example: a 300x200 source gives diameter 200, x 50 and y 0, so the shader is shifted
        // left 50 pixels to centre the square.
        int diameter = Math.min(srcBitmap.getWidth(), srcBitmap.getHeight());
        int x = (srcBitmap.getWidth() - diameter) / 2;
        int y = (srcBitmap.getHeight() - diameter) / 2;
        //Try to get from the pool
        dstBitmap = mBitmapPool.get(diameter, diameter, Bitmap.Config.ARGB_8888);
        // The pool returns null when it has no bitmap of this size and config, so a fresh bitmap
        // is allocated instead.
        if (dstBitmap == null) {
            dstBitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(dstBitmap);
        Paint paint = new Paint();

        BitmapShader shader = new BitmapShader(srcBitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        // A square source needs no offset, so the shader keeps its identity matrix.
        if (x != 0 || y != 0) {
            Matrix matrix = new Matrix();
            matrix.setTranslate(-x, -y);
            shader.setLocalMatrix(matrix);
        }
        paint.setShader(shader);
        paint.setAntiAlias(true);

        float radius = diameter / 2f;
        // Centring the circle at (radius, radius) with that same radius makes it touch all four
        // edges of the square destination.
        canvas.drawCircle(radius, radius, radius, paint);

        return BitmapResource.obtain(dstBitmap, mBitmapPool);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }
}
