/*
 * Text view that draws a battery icon behind its text, measures to exactly the icon's size and
 * tints the icon with the text color.
 */
package com.miui.org.chromium.chrome.browser.readmode;

import com.miui.org.chromium.chrome.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class BatteryTextView extends AppCompatTextView {

    /**
     * Loaded once and shared by all instances; extractAlpha keeps only the alpha channel, so
     * drawing it with a Paint fills the icon shape in the paint color.
     */
    static Bitmap batteryBitmap = null;

    private int color = Color.WHITE;

    public BatteryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (batteryBitmap == null) {
            Drawable battery = context.getResources().getDrawable(R.drawable.readmode_battery);
            batteryBitmap = ((BitmapDrawable) battery).getBitmap().extractAlpha();
        }

        setGravity(Gravity.CENTER);
        setPadding(context.getResources().getInteger(R.integer.readmode_battery_padding), getPaddingTop(),
                getPaddingRight(),
                getPaddingBottom());
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();

        final Paint paint = new Paint();
        paint.setColor(color);
        // The icon is drawn first at the origin so that super.draw paints the text over it.
        canvas.drawBitmap(batteryBitmap, 0, 0, paint);

        canvas.restore();
        super.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs: ORing each bitmap dimension with EXACTLY builds an exact
        // spec, so the view measures to the icon's size.
        super.onMeasure(batteryBitmap.getWidth() |
                View.MeasureSpec.EXACTLY,
                batteryBitmap.getHeight() |
                        View.MeasureSpec.EXACTLY);
        setMeasuredDimension(batteryBitmap.getWidth(), batteryBitmap.getHeight());
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        // Keeps the icon tint in step with the text color.
        setColor(color);
    }
}
