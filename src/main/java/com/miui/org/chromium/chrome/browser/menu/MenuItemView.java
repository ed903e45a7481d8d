/*
 * Lays out one menu cell by hand: an icon horizontally centred above a title, and an optional
 * notification dot beside the icon. onMeasure sizes both children, onLayout picks one of two
 * arrangements based on MIUI large-scale mode, and onDraw adds the dot in a colour chosen by night
 * read mode. setWillNotDraw(false) in the constructor is what makes onDraw run at all.
 */
package com.miui.org.chromium.chrome.browser.menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;

import miui.globalbrowser.common.system.MiuiSdkUtil;

public class MenuItemView extends ViewGroup {
    private ImageView icon;
    private boolean notificationVisible;
    private Paint paint;
    private int rowPosition;
    private TextView title;
    private int titleOffset;
    private int iconTop;

    /**
     * Creates one anti-aliased Paint lazily and reuses it on every draw.
     */
    private Paint getPaint() {
        if (this.paint == null) {
            this.paint = new Paint();
            this.paint.setAntiAlias(true);
        }
        return this.paint;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.notificationVisible) {
            Resources res = getResources();
            Paint paint = getPaint();
            if (BrowserPreferences.getInstance().isNightReadMode()) {
                paint.setColor(res.getColor(2131100192));
            } else {
                paint.setColor(res.getColor(2131100191));
            }
            int gap = res.getDimensionPixelSize(2131165292);
            int radius = res.getDimensionPixelSize(2131165293);
            // The dot sits up and to the right of the icon: with icon right 100, gap 4 and radius
            // 6, its centre is x 110 and y is 4 above the icon's top.
            canvas.drawCircle(((float) this.icon.getRight()) + ((float) gap) + ((float) radius), ((float) this.icon.getTop()) - ((float) gap), (float) radius, paint);
        }
    }

    /**
     * Places the icon and title centred horizontally, with the title always titleOffset below the
     * icon's bottom.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int startOffset = 0;
        int selfHeight = getMeasuredHeight();
        int selfWidth = getMeasuredWidth();
        // Keep the title from reaching past the vertical centre.
        if (this.titleOffset + this.title.getMeasuredHeight() > selfHeight/2) {
            // For example, height 200, title height 40 and offset 80 gives 120 > 100, so the
            // offset becomes 60. The field itself is changed, so the reduced value stays for later
            // layouts.
            this.titleOffset = selfHeight /2- this.title.getMeasuredHeight();
        }
        if (MiuiSdkUtil.isLargeScaleMode()) {
            // In large-scale mode the icon is placed at iconTop, ignoring rowPosition and the
            // vertical centre.
            this.icon.layout((selfWidth - this.icon.getMeasuredWidth()) >>1, this.iconTop, ((selfWidth + this.icon.getMeasuredWidth()) >>1), this.iconTop + this.icon.getMeasuredHeight());
            this.title.layout((selfWidth - this.title.getMeasuredWidth()) >>1, this.icon.getBottom() + this.titleOffset, ((this.title.getMeasuredWidth() + selfWidth) >>1), (this.icon.getBottom() + this.titleOffset) + this.title.getMeasuredHeight());
            return;
        }
        // Rows other than row 0 lift the icon by titleOffset, moving the icon and title block
        // upward.
        if (this.rowPosition != 0) {
            startOffset = this.titleOffset;
        }
        // The icon's bottom edge sits at the vertical centre, minus any row lift.
        this.icon.layout(((selfWidth - this.icon.getMeasuredWidth()) >>1), (selfHeight/2 - this.icon.getMeasuredHeight()) - startOffset, ((selfWidth + this.icon.getMeasuredWidth()) >>1), (selfHeight >>1) - startOffset);
        this.title.layout(((selfWidth - this.title.getMeasuredWidth()) >>1), this.icon.getBottom() + this.titleOffset, ((this.title.getMeasuredWidth() + selfWidth) >>1), (this.icon.getBottom() + this.titleOffset) + this.title.getMeasuredHeight());
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int selfWidth = MeasureSpec.getSize(widthMeasureSpec);
        int selfHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Measure specs of 0 are UNSPECIFIED, so the icon takes its natural size.
        this.icon.measure(0, 0);
        // The title gets the cell's exact width and at most twice the cell's height.
        this.title.measure(selfWidth | MeasureSpec.EXACTLY, (selfHeight << 1) | MeasureSpec.AT_MOST);
        setMeasuredDimension(selfWidth, selfHeight);
    }

    public void setEnabled(boolean enabled) {
        this.icon.setEnabled(enabled);
        this.title.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void setImageResource(int resId) {
        this.icon.setImageResource(resId);
    }

    /**
     * invalidate makes onDraw run again, so the dot appears or disappears.
     */
    public void setNotification(boolean on) {
        this.notificationVisible = on;
        invalidate();
    }

    public void setRowPosition(int row) {
        this.rowPosition = row;
    }

    public void setText(int resId) {
        this.title.setText(resId);
    }

    public void setTextColor(ColorStateList colors) {
        this.title.setTextColor(colors);
    }

    protected MenuItemView(Context context) {
        super(context);
        // The item makes its own icon and title, which its setters and layout passes use.
        this.icon = new ImageView(context);
        this.title = new TextView(context);
        this.title.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(this.icon);
        addView(this.title);
        // A ViewGroup skips onDraw unless told otherwise, and onDraw draws the notification dot.
        setWillNotDraw(false);
    }
}
