/*
 * Filters the touch stream before SwipeRefreshLayout sees it. The down point is recorded, and once
 * a move goes further sideways than both the touch slop and its own vertical distance, the rest of
 * that gesture is declined. It also implements PageViewCallback by mapping show, hide and the
 * night flag onto the refresh spinner.
 */
package miui.globalbrowser.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import miui.globalbrowser.common.widget.PageViewCallback;

/**
 * Pull to refresh that only starts on a mostly vertical drag, so a horizontal swipe (between the
 * pages of a pager) is left to the parent.
 */
public class VerticalSwipeRefreshLayout extends SwipeRefreshLayout implements PageViewCallback {
    private final int touchSlop;
    private float startX;
    private float startY;
    private boolean declined;

    public VerticalSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public VerticalSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                // Each gesture starts undecided; a decline lasts only until the next down.
                declined = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - startX);
                float dy = Math.abs(event.getY() - startY);
                // Example with a slop of 8: a move of 12 across and 5 down is declined, while 12
                // across and 20 down is passed on. Once a gesture is declined, later moves are not
                // measured again.
                if (declined || (dx > touchSlop && dx > dy)) {
                    declined = true;
                    return false;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Night mode shows the spinner on a dark disc.
     */
    @Override
    public void setIndicatorVisible(boolean nightMode) {
        setProgressBackgroundColorSchemeColor(nightMode ? 0xFF303030 : 0xFFFFFFFF);
    }

    /**
     * Shows the refresh spinner, as if the user had pulled.
     */
    @Override
    public void show() {
        setRefreshing(true);
    }

    /**
     * Hides the spinner once a refresh has finished.
     */
    @Override
    public void hide() {
        setRefreshing(false);
    }
}
