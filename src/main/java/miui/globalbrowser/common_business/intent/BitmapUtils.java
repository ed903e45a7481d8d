/*
 * Builds bitmaps from drawable resources. createCircleAvatar decodes a resource and copies it
 * through createRoundedBitmap with a zero corner radius. It then draws a white circle in the
 * middle and the given icon centered over it. createRoundedBitmap supplies the fresh ARGB_8888
 * bitmap of the source size that the avatar is drawn on.
 */
package miui.globalbrowser.common_business.intent;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapUtils {
    public static Bitmap decodeResource(Resources resources, int id) {
        return BitmapFactory.decodeResource(resources, id);
    }

    public static Bitmap createCircleAvatar(Resources resources, int id, int backgroundColor, Bitmap icon) {
        Bitmap source = decodeResource(resources, id);
        Bitmap result = createRoundedBitmap(source, 0, backgroundColor);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        // For a 100 px wide result, size is 30 and circleRadius is 33, since integer division
        // truncates.
        int size = result.getWidth() * 3 / 10;
        int circleRadius = result.getWidth() * 1 / 3;
        // An icon no larger than circleRadius in both dimensions is scaled to size by size. A
        // larger icon keeps its size unless it exceeds the result, in which case it is stretched
        // to the full result size.
        if (icon.getWidth() > circleRadius || icon.getHeight() > circleRadius) {
            if (icon.getWidth() > result.getWidth() || icon.getHeight() > result.getHeight()) {
                icon = Bitmap.createScaledBitmap(icon, result.getWidth(), result.getHeight(), true);
            }
        } else {
            icon = Bitmap.createScaledBitmap(icon, size, size, true);
        }
        canvas.save();
        canvas.drawCircle(result.getWidth() >> 1, result.getHeight() >> 1, circleRadius, paint);
        paint.setColor(Color.BLACK);
        // Subtraction binds tighter than the shift, so this is (resultWidth - iconWidth) / 2,
        // which centers the icon; top works the same way.
        int left = result.getWidth() - icon.getWidth() >> 1;
        int top = result.getHeight() - icon.getHeight() >> 1;
        canvas.drawBitmap(icon, (float) left, (float) top, paint);
        canvas.restore();
        return result;
    }

    public static Bitmap createRoundedBitmap(Bitmap bitmap, int cornerRadius, int backgroundColor) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        // Clears to transparent, then fills the rounded rect with backgroundColor. DST_IN keeps
        // that fill only where the source bitmap has alpha, scaled by it, so the output takes the
        // source's shape in backgroundColor.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rectF, (float) cornerRadius, (float) cornerRadius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

}
