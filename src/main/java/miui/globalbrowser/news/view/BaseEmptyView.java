/*
 * Base for the views a feed list shows in place of its rows. It keeps the night-mode and loading
 * flags that subclasses read, and calls their hooks whenever a flag is set. It also holds the
 * retry listener that subclasses call. On every layout it shifts its children up by half the
 * distance reported by the LayoutChangedListener, so the content stays centred in the part still
 * on screen.
 */
package miui.globalbrowser.news.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * What a feed list shows while it has no rows: a loading indicator or an empty/error page. It
 * follows night mode and the loading state of its list, and hands a retry tap to its listener.
 */
public abstract class BaseEmptyView extends FrameLayout {
    /**
     * Set only through setNightMode and setLoading, which update the flag before calling the hook,
     * so a hook may read either the argument or the field.
     */
    protected boolean nightMode;
    protected boolean loading;
    protected LayoutChangedListener layoutChangedListener;
    protected OnRefreshListener onRefreshListener;

    public BaseEmptyView(Context context) {
        this(context, null);
    }

    public BaseEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        onNightModeChanged(nightMode);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        onLoadingChanged(loading);
    }

    public void setLayoutChangedListener(LayoutChangedListener listener) {
        this.layoutChangedListener = listener;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.onRefreshListener = listener;
    }

    /**
     * Keeps the content in the middle of what is visible: the list's header may have scrolled the
     * view partly out of sight.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // With no listener the shift is zero and the children stay where FrameLayout put them.
        int shift = layoutChangedListener != null ? layoutChangedListener.getChangedScrollHeight() : 0;
        for (int i = 0; i < getChildCount(); i++) {
            // Half the shift, because the hidden strip is taken off one edge: with 200 px scrolled
            // away, the visible middle moves by 100 px, so each child gets -100. The translation
            // is set anew on every layout, so it never accumulates.
            getChildAt(i).setTranslationY(-shift / 2f);
        }
    }

    protected abstract void onNightModeChanged(boolean nightMode);

    protected void onLoadingChanged(boolean loading) {
    }

    public interface LayoutChangedListener {
        /**
         * How far the list's container has scrolled its header away, in pixels.
         */
        int getChangedScrollHeight();
    }

    public interface OnRefreshListener {
        /**
         * The user asked to load again after an error or an empty result.
         */
        void onTryAgain();
    }
}
