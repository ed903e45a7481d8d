/*
 * Receives the touch and intercept-touch events that NewInfoFlowLayout forwards, returning whether
 * each one is consumed.
 */
package miui.globalbrowser.news.infoflow;

import android.view.MotionEvent;

public class InfoFlowTouchHandler {
    public boolean handleTouch(MotionEvent event) {
        throw null;
    }

    public boolean handleInterceptTouch(MotionEvent event) {
        throw null;
    }

}
