/*
 * Read mode header row: a title at the start edge, a time at the end edge and a battery text just
 * inside the time, laid out by hand for left-to-right and right-to-left locales. onMeasure gives
 * the battery and time their natural widths and the title the exact width left over, and onLayout
 * centres each child vertically. The child views are looked up in onFinishInflate, so setColors
 * and the setters rely on that having run.
 */
package com.miui.org.chromium.chrome.browser.readmode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import miui.globalbrowser.common.util.LocaleUtils;

public class ReadModeTitleBar extends ViewGroup{
	private TextView titleView;
	private BatteryTextView batteryView;
	private TextView timeView;

	public ReadModeTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The panel's children are inflated straight into this view group, which positions them
		// itself.
		inflate(context, miui.globalbrowser.common_business.R.layout.readmode_title_panel, this);
	}
	
	public void setColors(int bgcolor, int color){
		setBackgroundColor(bgcolor);
		titleView.setTextColor(color);
		batteryView.setTextColor(color);
		timeView.setTextColor(color);
        batteryView.setColor(color);
	}

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(miui.globalbrowser.common_business.R.id.title);
        batteryView = (BatteryTextView) findViewById(miui.globalbrowser.common_business.R.id.energy);
        timeView = (TextView) findViewById(miui.globalbrowser.common_business.R.id.time);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final boolean isRtl = LocaleUtils.isRtl(this);
        final int paddingStart = getPaddingLeft();
        final int paddingEnd = getPaddingRight();
        // Subtraction binds tighter than the shift, so this halves the spare height. For a 100 px
        // bar and a 40 px title, 60 >> 1 gives 30.
        int top = getHeight() - titleView.getMeasuredHeight() >> 1;
        int titleTextWidth = titleView.getMeasuredWidth();
        // In right-to-left layouts the title is right-aligned using the left padding as the right
        // inset; otherwise it starts at the left padding.
        int titleLeft = isRtl ? (r - paddingStart - titleTextWidth) : paddingStart;
        int titleRight = isRtl ? (r - paddingStart) : (titleTextWidth + paddingStart);
        titleView.layout(titleLeft, top, titleRight, top + titleView.getMeasuredHeight());

        int timeTop = getHeight() - timeView.getMeasuredHeight() >> 1;
        int timeTextWidth = timeView.getMeasuredWidth();
        int timeRight = getWidth() - paddingEnd;
        // In right-to-left layouts the time moves to the left padding; otherwise it ends at the
        // right padding.
        int timeLeft = isRtl ? paddingStart : (timeRight - timeTextWidth);
        timeRight = isRtl ? (paddingStart + timeTextWidth) : timeRight;
        timeView.layout(timeLeft, timeTop, timeRight, timeTop + timeView.getMeasuredHeight());

        int batteryTop = getHeight() - batteryView.getMeasuredHeight() >> 1;
        int batteryTextWidth = batteryView.getMeasuredWidth();
        // The battery is laid out from the time's new bounds, so the time must be laid out first.
        // The battery sits on the inner side of the time: to its left normally, to its right in
        // right-to-left layouts.
        int batteryLeft = isRtl ? timeView.getRight() : (timeView.getLeft() - batteryTextWidth);
        int batteryRight = isRtl ? (timeView.getRight() + batteryTextWidth) : timeView.getLeft();
        batteryView.layout(batteryLeft, batteryTop, batteryRight, batteryTop + batteryView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A spec of 0 is UNSPECIFIED with size 0, so both views take their natural size.
        batteryView.measure(0, 0);
        timeView.measure(0, 0);
        int realWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // OR-ing EXACTLY into a non-negative width builds the same spec as makeMeasureSpec. With
        // width 1080, 40 px padding on each side, a 120 px battery and a 150 px time, the title
        // gets exactly 730.
        titleView.measure((realWidth - batteryView.getMeasuredWidth() - timeView.getMeasuredWidth())
                | MeasureSpec.EXACTLY, 0);
        // The height depends only on the title and the vertical padding; the battery and time are
        // centred within it.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                titleView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom());
    }

	public void setEnergy(int percent){
		// Appends a percent sign, so 85 is shown as "85%".
		batteryView.setText(percent+"%");
	}
	
	public void setTime(String text){
		timeView.setText(text);
	}
	
	public void setTitle(String title){
		titleView.setText(title);
	}

    public void setEnergy(String energyText) {
        batteryView.setText(energyText);
    }
    
}
