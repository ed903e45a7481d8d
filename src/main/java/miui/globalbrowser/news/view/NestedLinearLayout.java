/*
 * Vertical LinearLayout that hides or shows its first child as a header and turns nested scrolling
 * off while its list loads.
 */
package miui.globalbrowser.news.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical layout whose first child is a header above its list. It takes part in nested
 * scrolling, so the page holding it (NewInfoFlowLayout) can scroll along with the list; while the
 * list loads, it does not start nested scrolls.
 */
public class NestedLinearLayout extends LinearLayout {
    private boolean loading;

    public NestedLinearLayout(Context context) {
        this(context, null);
    }

    public NestedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Nested scrolling is on from the start; setLoading(true) is the only thing that turns it
        // off.
        setNestedScrollingEnabled(true);
    }

    /**
     * Shows or hides the header, the first child.
     */
    public void setHeaderVisible(boolean visible) {
        // With no children, nothing happens.
        View header = getChildCount() > 0 ? getChildAt(0) : null;
        if (header != null) {
            // GONE, not INVISIBLE, so the list below moves up into the header's space.
            header.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        setNestedScrollingEnabled(!loading);
    }
}
