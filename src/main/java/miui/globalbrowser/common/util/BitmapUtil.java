/*
 * Bitmap resizing and corner rounding. Both methods return the input unchanged when the arguments
 * leave nothing to do.
 */
package miui.globalbrowser.common.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

public class BitmapUtil {
    /**
     * The bitmap scaled to a size x size square, filtered. A bitmap already of that size, or a
     * size of zero or less, is returned as it is.
     */
    public static Bitmap scaledBitmap(Bitmap bitmap, int size) {
        // Aspect ratio is not kept: a 200x100 bitmap with a size of 64 comes back as 64x64,
        // stretched.
        if (bitmap == null || size <= 0 || (bitmap.getWidth() == size && bitmap.getHeight() == size)) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, size, size, true);
    }

    /**
     * A width x height copy of the bitmap with corners rounded by radius, drawn over the given
     * background colour (seen through transparent pixels). The source is recycled when asked.
     */
    public static Bitmap toRoundCorner(Bitmap bitmap, int width, int height, int radius, int backgroundColor, boolean recycleSource) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        // The output is always a new ARGB_8888 bitmap, so the transparent corners left by rounding
        // are kept.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, width, height);
        paint.setColor(backgroundColor);
        // The rounded rectangle is painted first so that SRC_ATOP draws the bitmap only over
        // pixels that are already painted, which clips it to the rounded shape. A radius of 0
        // gives square corners.
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        // A null source rectangle draws the whole bitmap, stretched to width x height.
        canvas.drawBitmap(bitmap, null, rect, paint);
        // Reached only after drawing; when the method returns early above, the source is never
        // recycled, even if asked.
        if (recycleSource && bitmap != output) {
            bitmap.recycle();
        }
        return output;
    }
}
