/*
 * A ViewPager that adds nothing to its base; its two constructors cover creation in code and
 * inflation from layout XML with attributes.
 */
package miui.globalbrowser.homepage;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the home tabs (videos, games, quick links, downloads), switched by the home bottom
 * bar.
 */
public class HomeViewPager extends ViewPager {
    public HomeViewPager(Context context) {
        super(context);
    }

    public HomeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
