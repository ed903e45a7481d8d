/*
 * Base for the read-mode bottom menus: it inflates a shared frame with a title and a container,
 * asks the subclass for its body through createContentView, and slides the whole layout in and out
 * by animating its own vertical scroll. A hidden menu rests at scrollY = -height, so its content
 * is drawn fully below its own bounds, and a shown menu rests at scrollY = 0. show and hide flip
 * the showing flag, start a ScrollRunner animation and notify the OnShowingListener, while
 * onLayout and onTouchEvent read the same flag and scroll offset. A static reference keeps the
 * last shown menu so callers can dismiss it without holding it.
 */
package com.miui.org.chromium.chrome.browser.readmode;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.google.android.material.R;

/**
 * 打开阅读模式时，文字菜单、主题菜单的基类
 * 实现了显示隐藏以及切换效果
 */
public abstract class AbsMiuiMenuLayout extends LinearLayout implements ReadModeThemesManager.IReadModeThemeObserver {

    public static interface OnShowingListener {
        
        public void onHidden(int duration);
        
        public void onShown();
    }

    /**
     * Drives the slide by reposting itself on the shared static handler; each run reads the
     * Scroller's time-based position and applies it with scrollTo until the Scroller reports
     * finished.
     */
    public class ScrollRunner implements Runnable {
        Scroller scroller = null;
        
        public ScrollRunner(Context context) {
            scroller = new Scroller(context, interpolator);
        }

        public void animateTo(final int from, final int to) {
            scrollWithDuration(from, to, animDuration);
        }
        
        /**
         * Arguments are visible offsets (0 shown, height hidden) and are negated into scroll
         * positions: with height 300, scrollWithDuration(300, 0, d) starts at y -300 and moves by
         * +300 to end at 0. Aborting first lets a new call replace a running animation and start
         * from the given offset.
         */
        public void scrollWithDuration(int from, int to, int duration) {
            int start = -from;
            scroller.abortAnimation();
            scroller.startScroll(0, start, 0, -to - start, duration);
            AbsMiuiMenuLayout.handler.post(this);
        }

        @Override
        public void run() {
            if (!scroller.isFinished() && scroller.computeScrollOffset()) {
                scrollTo(0, scroller.getCurrY());
                // Aborting once the final Y is reached marks the Scroller finished, so the next
                // posted run takes the else branch and stops reposting.
                if (scroller.getCurrY() == scroller.getFinalY()) {
                    scroller.abortAnimation();
                }
                AbsMiuiMenuLayout.handler.post(this);
            } else {
                AbsMiuiMenuLayout.handler.removeCallbacks(this);
            }
        }
    }

    /**
     * Shared by every menu instance, so all runners post to the same queue.
     */
    private static final Handler handler = new Handler();
    protected static final DecelerateInterpolator interpolator = new DecelerateInterpolator(1.6f);
    /**
     * Last menu that show was called on; show replaces it without hiding the previous one, and
     * dismissCurrentNotified clears it after hiding.
     */
    private static AbsMiuiMenuLayout current = null;

    protected LinearLayout contentView = null;
    private int animDuration;
    private ViewGroup container = null;
    private LayoutInflater inflater = null;
    private ScrollRunner scroller = null;
    private boolean showing = false;
    private TextView titleView = null;
    private OnShowingListener showingListener = null;

    protected AbsMiuiMenuLayout(Context context) {
        super(context);

        scroller = new ScrollRunner(context);
        initViews(context);
    }

    public static void resetCurrent() {
        current = null;
    }

    public static boolean dismissCurrent() {
        return dismissCurrentNotified(true);
    }

    /**
     * 关闭当前已经显示的菜单
     * @param notify 是否需要通知监听者
     * @return 是否有已经显示的菜单被关闭
     */
    public static boolean dismissCurrentNotified(boolean notify) {
        // If the remembered menu was already hidden directly, the reference is left as it is and
        // false is returned.
        if (current != null && current.isShowing()) {
            current.hide(notify);
            current = null;
            return true;
        }
        return false;
    }

    /**
     * Order matters: the frame is inflated and contentView and container are looked up before
     * createContentView runs. That hook runs inside the superclass constructor, so subclass field
     * initializers have not run yet, and an initializer on a field set inside the hook overwrites
     * it afterwards.
     */
    private void initViews(Context context) {
        ColorDrawable lineColor = new ColorDrawable(context.getResources().getColor(
                R.color.readmode_menu_line));
        ColorDrawable bgColor = new ColorDrawable(context.getResources().getColor(R.color.readmode_menu_bg));

        setOrientation(LinearLayout.VERTICAL);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.readmode_menu_layout, this);
        container = (ViewGroup) findViewById(R.id.menu_container);
        contentView = (LinearLayout)findViewById(R.id.content);
        container.addView(createContentView(context));

        animDuration = getResources().getInteger(R.integer.readmode_menu_anim_duration);
        titleView = (TextView) findViewById(R.id.menu_title);
        setupTitle(titleView);
    }

    /**
     * Negates the visible offset into a scroll position, the same convention ScrollRunner uses.
     */
    private void setScrollOffset(int offset) {
        scrollTo(0, -offset);
    }
    
    protected abstract View createContentView(Context context);

    public void hide(boolean notify) {
        if (isShowing()) {
            showing = false;
            // Animates from the shown offset 0 to the full height; the listener gets the duration
            // so it can time its own work to the slide.
            scroller.animateTo(0, getHeight());
            if (showingListener != null && notify)
                showingListener.onHidden(animDuration);
        }
    }
    
    protected View inflateContent(int resId) {
        return inflater.inflate(resId, null);
    }

    public boolean isShowing() {
        return showing;
    }

    protected void setupTitle(TextView titleView) {
        
    }

    public void show() {
        if (!isShowing()) {
            current = this;
            showing = true;
            // getHeight() is 0 before the first layout; the animation then covers no distance and
            // onLayout pins the shown position.
            scroller.animateTo(getHeight(), 0);
            if (showingListener != null)
                showingListener.onShown();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // After every layout the scroll snaps to the end position of the current state, so a menu
        // laid out while hidden starts fully outside its bounds.
        if (isShowing()) {
            setScrollOffset(0);
        } else {
            setScrollOffset(getHeight());
        }
    }

    /**
     * Consumes a touch only below the part scrolled out of view: with height 300 and hidden
     * (scrollY -300), a tap at y 120 gives 120 > 300, false, and passes through, while a shown
     * menu consumes any y above 0.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        // 在menu上的点击事件由menu自己消费
        return event.getY() > Math.abs(getScrollY());
    }

    /**
     * Redirects background requests to the inner content view, so themes color the menu body
     * rather than this outer layout.
     */
    @Override
    public void setBackgroundResource(int marginDrawable) {
        contentView.setBackgroundResource(marginDrawable);
    }

    public void setOnShowingListener(OnShowingListener listener) {
        showingListener = listener;
    }

    /**
     * Applies the shared theme parts first, then lets subclasses theme their own body through
     * applyThemeExtras.
     */
    @Override
    public void onWindowThemeChanged(ReadModeThemesManager.READMODE_THEME config, AbsReadModeTheme theme) {
        setBackgroundResource(theme.getBottomBarBgResource());
        titleView.setTextColor(theme.getMenuTextColor());

        contentView.setDividerDrawable(theme.getDivider());
        applyThemeExtras(config, theme);
    }
    
    protected void applyThemeExtras(ReadModeThemesManager.READMODE_THEME config, AbsReadModeTheme theme) {
    }
}
