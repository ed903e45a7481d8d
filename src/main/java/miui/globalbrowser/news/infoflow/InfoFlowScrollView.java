/*
 * A plain ScrollView that adds one way to halt motion and a listener type for scroll reports.
 */
package miui.globalbrowser.news.infoflow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The vertical scroller under the info flow: the news channels and their pages scroll in it, up to
 * the title bar.
 */
public class InfoFlowScrollView extends ScrollView {
    public InfoFlowScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ends a fling or smooth scroll where it is.
     */
    public void stopScrolling() {
        // Scrolling by zero pixels replaces the running fling or animation with one that ends at
        // once, so the view stops where it is.
        smoothScrollBy(0, 0);
    }

    public interface OnScrollListener {
        /**
         * The view scrolled; onAdScroll tells a scroll made for an ad card, fromInterrupt one that
         * cut another scroll short.
         */
        void onScroll(boolean onAdScroll, boolean fromInterrupt, int overScrollMode);
    }
}
