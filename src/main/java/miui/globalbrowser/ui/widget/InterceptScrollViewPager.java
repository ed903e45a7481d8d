/*
 * Gives CustomViewPager's scroll switch another name: setAvailableScrollX(false) stops the pager
 * from taking or handling touches, so horizontal drags go to the page inside, while code can still
 * change pages.
 */
package miui.globalbrowser.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A ViewPager whose sideways swiping can be switched off, leaving horizontal touches to the page
 * inside it; pages can still be changed in code. The same pager as CustomViewPager, under the name
 * the home page's video tab uses.
 */
public class InterceptScrollViewPager extends CustomViewPager {

    public InterceptScrollViewPager(Context context) {
        super(context);
    }

    public InterceptScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAvailableScrollX(boolean availableScrollX) {
        setCanScroll(availableScrollX);
    }
}
