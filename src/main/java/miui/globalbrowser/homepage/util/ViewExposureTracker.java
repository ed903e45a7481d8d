/*
 * Runs a one-shot visibility test on a view. start posts a delayed runnable, which calls isExposed
 * and then tells the listener onExposed or onHidden, never both. Each call to start posts its own
 * check.
 */
package miui.globalbrowser.homepage.util;

import android.graphics.Rect;
import android.view.View;

/**
 * Checks once, after a delay, whether a view is on screen with at least a given share of its area
 * visible, and tells its listener which way it went.
 */
public class ViewExposureTracker {
    private final View view;
    private final double minVisibleRatio;
    private final long delayMillis;

    /**
     * minVisibleRatio runs from 0 to 1: 1.0 asks for the whole view to be visible.
     */
    public ViewExposureTracker(View view, double minVisibleRatio, long delayMillis) {
        this.view = view;
        this.minVisibleRatio = minVisibleRatio;
        this.delayMillis = delayMillis;
    }

    /**
     * The check runs on the view's thread once delayMillis has passed.
     */
    public void start(final ExposureListener listener) {
        // The posted runnable holds the listener until it runs, and it runs on the view's message
        // queue.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isExposed()) {
                    listener.onExposed();
                } else {
                    listener.onHidden();
                }
            }
        }, delayMillis);
    }

    private boolean isExposed() {
        // Width times height is zero before layout, so a view that has not been measured counts as
        // hidden.
        int area = view.getWidth() * view.getHeight();
        // isShown is false when the view or any of its ancestors is not VISIBLE.
        if (area <= 0 || !view.isShown()) {
            return false;
        }
        Rect visible = new Rect();
        // getGlobalVisibleRect returns false when the view is fully clipped or off screen.
        if (!view.getGlobalVisibleRect(visible)) {
            return false;
        }
        // Example: a 100×200 view with ratio 0.5 needs at least 10000 visible pixels, say the full
        // width by 100 rows.
        return visible.width() * visible.height() >= minVisibleRatio * area;
    }

    public interface ExposureListener {
        void onExposed();

        void onHidden();
    }
}
