/*
 * Extends SwipeRefreshLayout with its own listener and an optional head view kept as an extra
 * child. A pull can arrive as direct touches or as nested scrolling from the list. Both paths show
 * the head while pulling and, when the gesture ends, compare the refreshing state before and after
 * the base class handled the release. Only a change from not refreshing to refreshing, which means
 * the base class started a refresh, calls the listener. finishRefreshing then stops the spinner
 * and hides the head.
 */
package miui.globalbrowser.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import miui.globalbrowser.common.widget.PageViewCallback;

/**
 * Pull to refresh around a list: a pull tells the OnRefreshListener, which ends the refresh with
 * finishRefreshing. A head view, when given, shows at the top while the list is pulled.
 */
public class EasyRefreshLayout extends SwipeRefreshLayout implements PageViewCallback {
    private OnRefreshListener refreshListener;
    private View headView;

    public EasyRefreshLayout(Context context) {
        this(context, null);
    }

    public EasyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    /**
     * The view shown at the top while the list is pulled down; it replaces an earlier one.
     */
    public void setRefreshHeadView(View view) {
        // The old head is removed before the new one is added, so there is only ever one head
        // child.
        if (headView != null) {
            removeView(headView);
        }
        headView = view;
        // A new head starts hidden and is shown only while a pull is in progress.
        view.setVisibility(View.GONE);
        addView(view);
    }

    public void setEnablePullToRefresh(boolean enable) {
        setEnabled(enable);
    }

    public void finishRefreshing() {
        setRefreshing(false);
        showHead(false);
    }

    /**
     * Back to the state before any pull: no refresh running, the head view hidden.
     */
    public void reset() {
        finishRefreshing();
    }

    /**
     * Drops the listener, so a destroyed page is not told of later pulls.
     */
    public void release() {
        refreshListener = null;
        reset();
    }

    private void showHead(boolean show) {
        if (headView != null) {
            headView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headView != null) {
            // The head gets the full measured width and whatever height it wants. It is measured
            // after the base class so that the width is already known.
            headView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (headView != null) {
            // The head is placed at the top edge across the full width; the base class lays out
            // its own children first.
            headView.layout(0, 0, getMeasuredWidth(), headView.getMeasuredHeight());
        }
    }

    // A pull reaches this layout as a touch it took over, or as the list's scroll past its top.
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The refreshing state is read before the base class handles the event, because the base
        // class may start a refresh on release.
        boolean wasRefreshing = isRefreshing();
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && handled) {
            showHead(true);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pullEnded(wasRefreshing);
        }
        return handled;
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // A negative unconsumed dy is the list trying to scroll past its top, which counts as a
        // pull. A disabled layout shows no head.
        if (dyUnconsumed < 0 && isEnabled()) {
            showHead(true);
        }
    }

    @Override
    public void onStopNestedScroll(View target) {
        boolean wasRefreshing = isRefreshing();
        super.onStopNestedScroll(target);
        pullEnded(wasRefreshing);
    }

    /**
     * A pull let go past the spinner's distance starts a refresh, and the listener is told at once,
     * while the spinner still moves into place.
     */
    private void pullEnded(boolean wasRefreshing) {
        // The head stays visible only if a refresh is running.
        showHead(isRefreshing());
        if (!wasRefreshing && isRefreshing() && refreshListener != null) {
            refreshListener.onSwipeRefresh();
        }
    }

    @Override
    public void setIndicatorVisible(boolean nightMode) {
        setProgressBackgroundColorSchemeColor(nightMode ? 0xFF303030 : 0xFFFFFFFF);
    }

    @Override
    public void show() {
        setRefreshing(true);
    }

    @Override
    public void hide() {
        finishRefreshing();
    }

    public interface OnRefreshListener {
        /**
         * The user pulled the list down to refresh it. A listener that refreshes nothing ends the
         * pull at once, in finishRefresh.
         */
        default void onSwipeRefresh() {
            finishRefresh();
        }

        /**
         * A pull that refreshes nothing has ended.
         */
        default void finishRefresh() {
        }
    }
}
