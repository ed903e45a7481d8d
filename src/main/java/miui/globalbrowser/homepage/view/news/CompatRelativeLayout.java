/*
 * Lays out a news panel whose height is forced to the root view's measured height minus the title
 * bar, status bar and bottom padding, and can swallow touches. onMeasure combines the screen
 * orientation, the multi-window flag and the status bar height set through the setters, so those
 * setters must run before the next layout pass to take effect. If the computed height is not
 * positive, the parent's own spec is used instead. While cancelTouches is set, dispatchTouchEvent
 * replaces every event with an ACTION_CANCEL copy.
 */
package miui.globalbrowser.homepage.view.news;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import miui.globalbrowser.common_business.utils.DeviceUtils;
import miui.globalbrowser.homepage.R;

public class CompatRelativeLayout extends RelativeLayout {
    /**
     * Package-visible switch; while true, no event reaches children in its original form, only as
     * a cancel.
     */
    boolean cancelTouches;
    private int statusBarHeight;
    private int customTabHeight;
    private boolean inMultiWindowMode;
    private int multiWindowHeight;

    private boolean isPadDevice = DeviceUtils.isTablet();

    public void setStatusBarHeight(int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }

    /**
     * Treats the window as fullscreen when the visible frame starts at or above the status bar
     * height, i.e. nothing occupies the top strip; the context must be an Activity or the cast
     * throws ClassCastException.
     */
    public boolean isWindowFullscreen() {
        Rect rect = new Rect();
        Activity activity = (Activity) getContext();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.top <= statusBarHeight;
    }

    public void setOnMultiWindowModeChanged(boolean newMode) {
        this.inMultiWindowMode = newMode;
    }

    public void setCustomTabHeight(int height) {
        this.customTabHeight = height;
    }

    public CompatRelativeLayout(Context context) {
        this(context, null);
    }

    public CompatRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In landscape only the title bar is subtracted.
        boolean isLandscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int activityHeight = getActivityHeight();
        int panelHeight;
        // Multi-window, not fullscreen, phone: with root 1000, title 56, status 24 and padding 48,
        // the panel is 80, the activity height becomes 1048 and the layout gets 968, so the
        // padding is added back rather than subtracted.
        if (inMultiWindowMode) {
            multiWindowHeight = getActivityHeight();
            activityHeight = multiWindowHeight;
            if (isWindowFullscreen()) {
                panelHeight = getDimensionSize(R.dimen.title_bar_height);
            } else {
                panelHeight = getDimensionSize(R.dimen.title_bar_height) + statusBarHeight;
                if (!isPadDevice) {
                    activityHeight += getDimensionSize(R.dimen.news_flow_fragment_padding_bottom);
                }
            }
        } else {
            panelHeight = isLandscape ? getDimensionSize(R.dimen.title_bar_height) :
                getDimensionSize(R.dimen.title_bar_height)
                    + getDimensionSize(R.dimen.news_flow_fragment_padding_bottom) + statusBarHeight;
        }
        // Before the root has been measured its height is 0, making this negative, so the parent's
        // height spec is used.
        int heightSpec = activityHeight - panelHeight;
        super.onMeasure(widthMeasureSpec,
            (heightSpec > 0) ? View.MeasureSpec.makeMeasureSpec(heightSpec,
                View.MeasureSpec.EXACTLY) : heightMeasureSpec);
    }

    private int getDimensionSize(int dimenId) {
        return getContext().getResources().getDimensionPixelSize(dimenId);
    }

    public int getActivityHeight() {
        return getRootView().getMeasuredHeight();
    }

    /**
     * Sends the copy through the normal dispatch so children end any gesture in progress.
     */
    private void dispatchCancelEvent(MotionEvent ev) {
        MotionEvent event = MotionEvent.obtain(ev);
        event.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            if (cancelTouches) {
                dispatchCancelEvent(ev);
                return true;

            }
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }

    }

}
