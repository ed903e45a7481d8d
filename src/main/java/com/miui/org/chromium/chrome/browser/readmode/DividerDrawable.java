/*
 * Paints its whole bounds with one Paint, so alpha and colour filter changes go to that Paint and
 * ask for a redraw.
 */
package com.miui.org.chromium.chrome.browser.readmode;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A solid line of one colour, used as a LinearLayout divider: its intrinsic width and height are
 * both the given thickness in pixels, and it fills whatever bounds the layout gives it.
 */
public class DividerDrawable extends Drawable {
    private final Paint paint = new Paint();
    private final int thickness;

    public DividerDrawable(int color, int thickness) {
        paint.setColor(color);
        this.thickness = thickness;
    }

    @Override
    public void draw(Canvas canvas) {
        // The whole bounds are filled, so a layout giving 1 px by 600 px draws that, whatever the
        // thickness.
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public int getIntrinsicHeight() {
        // Width and height are both the thickness, so the same drawable fits horizontal and
        // vertical dividers; e.g. thickness 2 gives a 2 px gap.
        return thickness;
    }

    @Override
    public int getIntrinsicWidth() {
        return thickness;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent whatever the colour, so the view system never treats it as
        // covering what lies beneath.
        return PixelFormat.TRANSLUCENT;
    }
}
