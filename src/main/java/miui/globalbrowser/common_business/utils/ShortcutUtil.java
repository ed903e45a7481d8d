package miui.globalbrowser.common_business.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class ShortcutUtil {
    /**
     * A launcher-sized icon for a site: a light rounded square with the site's small icon drawn
     * in its middle at half the square's size. With no icon the plain square is returned.
     */
    public static Bitmap createShortcutIcon(Context context, Bitmap favicon) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int size = am != null ? am.getLauncherLargeIconSize() : 0;
        if (size <= 0) {
            size = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        }
        Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(Color.rgb(0xF2, 0xF2, 0xF2));
        float radius = size / 6f;
        canvas.drawRoundRect(new RectF(0, 0, size, size), radius, radius, paint);
        if (favicon != null) {
            int inner = size / 2;
            int offset = (size - inner) / 2;
            canvas.drawBitmap(favicon, null, new Rect(offset, offset, offset + inner, offset + inner), paint);
        }
        return icon;
    }
}
