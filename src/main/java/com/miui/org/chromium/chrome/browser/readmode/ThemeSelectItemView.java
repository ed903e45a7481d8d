/*
 * A custom view that draws in onDraw from two paints and a checked flag. Each setter updates its
 * state and calls invalidate so the swatch redraws.
 */
package com.miui.org.chromium.chrome.browser.readmode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One swatch of the read mode theme menu: a disc filled with the theme's background colour, with
 * a ring in the theme's text colour while it is the checked theme.
 */
public class ThemeSelectItemView extends View {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean checked;

    public ThemeSelectItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        // A 3 dp ring; e.g. density 3.0 gives 9 px.
        ringPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        ringPaint.setColor(color);
        invalidate();
    }

    public void setIsCheck(boolean checked) {
        this.checked = checked;
        // Keeps the view's selected state in step with the flag, so selected-state drawables
        // follow it.
        setSelected(checked);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Leaves one stroke width of room inside the smaller half-side; e.g. a 60 by 60 view with
        // a 9 px stroke gives radius 21.
        float radius = Math.min(cx, cy) - ringPaint.getStrokeWidth();
        canvas.drawCircle(cx, cy, radius, fillPaint);
        if (checked) {
            // The ring is drawn on the same radius as the fill, over its edge.
            canvas.drawCircle(cx, cy, radius, ringPaint);
        }
    }
}
