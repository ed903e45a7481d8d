package miui.globalbrowser.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose sideways swiping can be switched off, leaving horizontal touches to the page
 * inside it; pages can still be changed in code.
 */
public class InterceptScrollViewPager extends ViewPager {
    private boolean availableScrollX = true;

    public InterceptScrollViewPager(Context context) {
        super(context);
    }

    public InterceptScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAvailableScrollX(boolean availableScrollX) {
        this.availableScrollX = availableScrollX;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return availableScrollX && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return availableScrollX && super.onTouchEvent(ev);
    }
}
