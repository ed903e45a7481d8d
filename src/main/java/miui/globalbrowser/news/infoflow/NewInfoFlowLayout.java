/*
 * A vertical scroll container that sits above a web view container and acts as a nested scrolling
 * parent. It sends raw touches to an InfoFlowTouchHandler. Each layout recomputes scrollHeight,
 * the offset at which the web view container reaches the bottom of the title bar, and may jump
 * there when the scroll listener has a scroll pending. Whenever the scroll position lands strictly
 * between the top and scrollHeight, user actions are reported as blocked to a listener. Nested
 * scrolls that overshoot scrollHeight are pulled back to it when they end.
 */
package miui.globalbrowser.news.infoflow;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.view.NestedScrollingParent;
import androidx.core.view.NestedScrollingParentHelper;
import androidx.core.view.ViewCompat;

import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.news.R;
import miui.globalbrowser.news.view.BaseNewsChannelLayout;

public class NewInfoFlowLayout extends InfoFlowScrollView implements NestedScrollingParent {
    private LinearLayout child;
    /**
     * True exactly while the last checked scrollY was strictly between 0 and scrollHeight; the
     * listener hears only changes.
     */
    private boolean blockUserAction;
    private InfoFlowTouchHandler touchHandler;
    private View newsChannelView;
    private ScrollViewListener scrollViewListener;
    /**
     * Consumed once by the next onLayout, which clears it before resetting the card animations.
     */
    private boolean needResetAnimation;
    /**
     * For example, a container top of 900 px with a 150 px title bar gives 750.
     */
    private int scrollHeight;
    private View webViewContainer;
    private int pullDownViewHeight;
    private BlockUserActionListener blockCommonUserActionListener;
    private NestedScrollingParentHelper nestedScrollHelper;

    public NewInfoFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        nestedScrollHelper = new NestedScrollingParentHelper(this);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                break;
        }
    }

    public int getScrollHeight() {
        return scrollHeight;
    }

    public int getPullDownViewHeight() {
        return this.pullDownViewHeight;
    }

    public ScrollViewListener getScrollViewListener() {
        return scrollViewListener;
    }

    public interface SmoothGestureListener {
    }

    public interface ScrollYChangedListener {
    }

    public ViewGroup getLayout() {
        return this;
    }

    public class ScrollViewListener implements InfoFlowScrollView.OnScrollListener {
        /**
         * Read by onLayout, which jumps to scrollHeight on every layout while this is true and
         * does not clear it.
         */
        private boolean pendingScroll;

        public void onScroll(boolean onAdScroll, boolean fromInterrupt, int overScrollMode) {
            throw null;
        }
    }

    /**
     * Cancels running animations and restores scale and translation on each row. The listener is
     * cleared because the view's animator is reused, so an old listener would fire for later
     * animations.
     */
    private void resetChildViews() {
        LogUtil.d("NewInfoFlowLayout", "finishDeleteCardAnimation..");

        // reset animate view
        for (int idx = 0; idx < child.getChildCount(); ++idx) {
            View view = child.getChildAt(idx);
            view.animate().cancel();

            view.setScaleX(1f);
            view.setScaleY(1f);
            view.setTranslationY(0f);
            view.animate().setListener(null);
        }
    }

    public interface StateChangedListener {
    }

    public interface BlockUserActionListener {
        void onBlockChanged(boolean isBlockAction);
    }

    private void notifyBlockCommonUserAction(boolean isBlockAction) {
        if (blockCommonUserActionListener != null) {
            blockCommonUserActionListener.onBlockChanged(isBlockAction);
        }
    }

    public void setBlockCommonUserActionListener(BlockUserActionListener blockCommonUserActionListener) {
        this.blockCommonUserActionListener = blockCommonUserActionListener;
    }

    public LinearLayout getChild() {
        return this.child;
    }

    public View getNewsChannelView() {
        return this.newsChannelView;
    }

    public void setNewsChannelView(BaseNewsChannelLayout newsChannelView) {
        this.newsChannelView = newsChannelView;
    }

    /**
     * The child's top padding, which setPaddingTop controls.
     */
    public int getOffsetThreshold() {
        return child.getPaddingTop();
    }

    /**
     * The early return skips a relayout when nothing changed. The translation is reset so that the
     * new padding alone decides the position.
     */
    public void setPaddingTop(int top) {
        LogUtil.i("NewInfoFlowLayout", "InfoFlowLoyout: top " + top);
        if (top == child.getPaddingTop()) {
            return;
        }

        child.setPaddingRelative(0, top, 0, 0);
        child.setTranslationY(0f);
    }

    public void setSmoothByGestureListener(SmoothGestureListener smoothGestureListener) {

    }

    public void setOnInfoFlowLayoutScrollYChangedListener(ScrollYChangedListener infoFlowLayoutScrollYChangedListener) {

    }

    public void setOnPageScrolledMax(int pxOffset) {

    }

    public void setIsForceScroll(boolean isForceScroll) {

    }


    public void setSmoothByGesture(boolean smoothByGesture) {

    }

    public void setAppendAd(boolean appendAd) {

    }

    public void setOnInfoFlowStateChangedListener(StateChangedListener stateChangedListener) {

    }

    @Override
    public void addView(View child) {
        super.addView(child);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return super.canScrollVertically(direction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return touchHandler.handleInterceptTouch(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchHandler.handleTouch(event);
    }

    /**
     * The animation reset runs before super.onLayout so the rows are laid out in their resting
     * state. scrollHeight is read after super, so it uses the container's new top.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (needResetAnimation) {
            needResetAnimation = false;
            resetChildViews();
        }

        super.onLayout(changed, l, t, r, b);
        scrollHeight = webViewContainer.getTop() - getResources().getDimensionPixelSize(R.dimen.title_bar_height);
        LogUtil.i("NewInfoFlowLayout", "InfoFlowLoyout: webViewTop onLayout " + scrollHeight);

        if (scrollViewListener.pendingScroll) {
            scrollTo(0, scrollHeight);
            // Uses getScrollY rather than scrollHeight because scrollTo may clamp to the real
            // scroll range.
            updateBlockState(getScrollY());
            scrollViewListener.onScroll(true, false, -1);
        }
    }

    /**
     * With scrollHeight 750, a scrollY of 300 sets the block and notifies once, and a scrollY of 0
     * or 750 clears it. Repeated calls in the same state return without notifying.
     */
    private void updateBlockState(int scrollY) {
        if (scrollY > 0 && scrollY < scrollHeight) {
            if (blockUserAction) {
                return;
            }

            blockUserAction = true;

            notifyBlockCommonUserAction(true);
        } else {
            if (!blockUserAction) {
                return;
            }

            blockUserAction = false;
            notifyBlockCommonUserAction(false);
        }
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        stopScrolling();
        return true;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        nestedScrollHelper.onNestedScrollAccepted(child, target, axes);
    }

    @Override
    public void onStopNestedScroll(View target) {
        nestedScrollHelper.onStopNestedScroll(target);
        int scrollY = getScrollY();
        // For example, a scrollY of 800 with scrollHeight 750 snaps back to 750, so the container
        // never stays above the title bar.
        if (scrollY > scrollHeight) {
            scrollTo(0, scrollHeight);
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed,
                               int dxUnconsumed, int dyUnconsumed) {

    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {

    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        // Returning true reports the fling as consumed by this parent, whatever the child did.
        return true;
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // False lets the child fling first, before this parent sees it.
        return false;
    }

    @Override
    public int getNestedScrollAxes() {
        return ViewCompat.SCROLL_AXIS_VERTICAL;
    }
}
