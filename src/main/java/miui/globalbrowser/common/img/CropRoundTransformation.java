/*
 * Glide transformation that centre-crops the source to exactly the requested output size and draws
 * it as an anti-aliased rounded rectangle. A uniform scale makes the source cover the output on
 * both axes, and a translation centres the part that overflows. The result is painted through a
 * filtered, dithered bitmap shader into a pooled or new bitmap. The corner radius defaults to 20
 * when it is zero or negative, and it is part of the disk cache key, so different radii cache
 * separately.
 */
package miui.globalbrowser.common.img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.security.MessageDigest;

public class CropRoundTransformation implements Transformation<Bitmap> {

    private static final byte[] ID_BYTES = CropRoundTransformation.class.getName().getBytes(CHARSET);

    private BitmapPool mBitmapPool;
    private final RectF mRect = new RectF();
    private float mCornerRadius;
    /**
     * A single Paint is reconfigured on every transform call rather than created per call.
     */
    private Paint paint = new Paint();

    public CropRoundTransformation(BitmapPool bitmapPool, float cornerRadius) {
        mBitmapPool = bitmapPool;
        // A zero or negative radius falls back to 20, which is also the value used when a caller
        // passes the default 0.
        mCornerRadius = cornerRadius <= 0 ? 20.0f : cornerRadius;
    }

    @Override
    public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {

        Bitmap srcBitmap = resource.get();
        Bitmap dstBitmap;

        //Try to get from the pool
        dstBitmap = mBitmapPool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        if (dstBitmap == null) {
            dstBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(dstBitmap);

        // The local matrix scales the source to fill the output and centres it (centre crop), and CLAMP
        // repeats edge pixels past the source bounds.
        BitmapShader shader = new BitmapShader(srcBitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        int srcWidth = srcBitmap.getWidth();
        int srcHeight = srcBitmap.getHeight();
        float scale;
        float dx = 0, dy = 0;
        // Compares aspect ratios by cross-multiplying instead of dividing. A source wider than the
        // output is scaled to the output height, and the extra width is split across both sides.
        // Example: a 400x200 source into 100x100 gives 40000 > 20000, scale 0.5, scaled width 200,
        // dx -50.
        if (srcWidth * outHeight > outWidth * srcHeight) {
            scale = (float) outHeight / (float) srcHeight;
            dx = (outWidth - srcWidth * scale) * 0.5f;
        } else {
            scale = (float) outWidth / (float) srcWidth;
            dy = (outHeight - srcHeight * scale) * 0.5f;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // postTranslate applies after the scale, so dx and dy are in output pixels; they are
        // rounded to whole pixels.
        matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
        shader.setLocalMatrix(matrix);

        paint.setAntiAlias(true);
        paint.setShader(shader);
        paint.setFilterBitmap(true);//使bitmap的过滤性比较好
        paint.setDither(true);
        mRect.set(0, 0, outWidth, outHeight);
        // The same radius is used on both axes, so corners are circular arcs.
        canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, paint);
        return BitmapResource.obtain(dstBitmap, mBitmapPool);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // Adds the radius to the key so results with different radii do not collide in the disk
        // cache.
        messageDigest.update(String.valueOf(mCornerRadius).getBytes(CHARSET));
    }

}
