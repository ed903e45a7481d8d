package miui.globalbrowser.common_business.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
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

    /**
     * Asks the launcher to pin a shortcut that opens the url in the browser.
     */
    public static void sendShortcut(Context context, String title, String url, Bitmap icon) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(context.getPackageName());
        addShortcut(context, title, icon, 0, intent);
    }

    /**
     * Asks the launcher to pin a shortcut that starts the intent; the bitmap is its icon, or the
     * drawable iconRes when the bitmap is null. The title also makes the shortcut's id, so a second
     * request for the same title updates the first. Returns whether the request was made.
     */
    public static boolean addShortcut(Context context, String title, Bitmap icon, int iconRes, Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            install.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
            install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            if (icon != null) {
                install.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
            } else {
                install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, iconRes));
            }
            context.sendBroadcast(install);
            return true;
        }
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        if (manager == null || !manager.isRequestPinShortcutSupported()) {
            return false;
        }
        if (intent.getAction() == null) {
            // Shortcut intents must carry an action.
            intent.setAction(Intent.ACTION_VIEW);
        }
        ShortcutInfo info = new ShortcutInfo.Builder(context, "shortcut_" + title)
                .setShortLabel(title)
                .setIcon(icon != null ? Icon.createWithBitmap(icon) : Icon.createWithResource(context, iconRes))
                .setIntent(intent)
                .build();
        return manager.requestPinShortcut(info, null);
    }
}
