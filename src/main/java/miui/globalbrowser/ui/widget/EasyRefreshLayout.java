package miui.globalbrowser.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import miui.globalbrowser.common.widget.PageViewCallback;

/**
 * Pull to refresh around a list: a pull tells the OnRefreshListener, which ends the refresh with
 * finishRefreshing.
 */
public class EasyRefreshLayout extends SwipeRefreshLayout implements PageViewCallback {
    private OnRefreshListener refreshListener;

    public EasyRefreshLayout(Context context) {
        this(context, null);
    }

    public EasyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnRefreshListener(() -> {
            if (refreshListener != null) {
                refreshListener.onSwipeRefresh();
            }
        });
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    public void finishRefreshing() {
        setRefreshing(false);
    }

    /**
     * Drops the listener, so a destroyed page is not told of later pulls.
     */
    public void release() {
        refreshListener = null;
        setRefreshing(false);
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
         * The user pulled the list down to refresh it.
         */
        void onSwipeRefresh();
    }
}
