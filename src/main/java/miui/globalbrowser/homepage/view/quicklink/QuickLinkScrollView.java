package miui.globalbrowser.homepage.view.quicklink;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The vertical scroller of the quick-link page. It reports scrolls to its listener, keeps out of
 * the way while the page locks touches, and can be scrolled step by step while an item is dragged
 * near its edge.
 */
public class QuickLinkScrollView extends ScrollView {
    private ScrollViewListener scrollViewListener;
    private QuickLinkDragHelper.IQuickLinkTouchHandler touchHandler;
    private boolean scrolling;
    private boolean drawnSinceCheck;
    /**
     * Runs once a frame after the finger lifts: the scroll has stopped, fling included, once a
     * frame passes in which the view wasn't drawn (a fling keeps drawing it until it ends).
     */
    private final Runnable stopCheck = new Runnable() {
        @Override
        public void run() {
            if (drawnSinceCheck) {
                drawnSinceCheck = false;
                postOnAnimation(this);
                return;
            }
            scrolling = false;
            if (scrollViewListener != null) {
                scrollViewListener.onScrollStopped(getScrollY());
            }
        }
    };

    public QuickLinkScrollView(Context context) {
        super(context);
    }

    public QuickLinkScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        this.scrollViewListener = listener;
    }

    public void setIQuickLinkTouchHandler(QuickLinkDragHelper.IQuickLinkTouchHandler handler) {
        this.touchHandler = handler;
    }

    /**
     * Scrolls by dy pixels (negative is up), animated.
     */
    public void autoScroll(int dy) {
        smoothScrollBy(0, dy);
    }

    /**
     * Brings the header back into view by returning to the top.
     */
    public void resetHeader() {
        scrollTo(0, 0);
    }

    /**
     * Leaving edit mode with the header card shown and the page stopped part-way into the header
     * shows the whole header again.
     */
    public void onEditModeExited() {
        if (touchHandler != null && touchHandler.isHomeCardEnabled()
                && getScrollY() < touchHandler.getWebViewTop()) {
            resetHeader();
        }
    }

    private boolean isTouchLocked() {
        return touchHandler != null && touchHandler.isTouchLocked();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isTouchLocked()) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isTouchLocked()) {
            return false;
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(stopCheck);
        }
        if (scrolling && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            drawnSinceCheck = true;
            postOnAnimation(stopCheck);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        drawnSinceCheck = true;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewListener == null) {
            return;
        }
        if (!scrolling) {
            scrolling = true;
            scrollViewListener.onScrollStarted(oldt);
        }
        scrollViewListener.onScrolled(t);
    }

    public interface ScrollViewListener {
        void onScrollStarted(int scrollY);

        void onScrollStopped(int scrollY);

        void onScrolled(int scrollY);
    }
}
