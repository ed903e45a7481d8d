/*
 * Shows read mode's bottom bar of icon buttons with a menu panel above it, and slides the whole
 * view vertically by a scroll offset to show nothing, the bar alone, or the bar plus the menu. The
 * constructor picks a pad or phone layout through DeviceInfo.isFeatureEnabled(), and every later
 * method tests that flag again to use padMenu or portraitMenu. expand, dismiss, collapse and
 * toggle animate through ScrollAnimator and update the expanded and collapsed flags. onLayout
 * reads those flags to snap the offset after each layout. Taps go through onClick to an optional
 * ReadModeListener, and onWindowThemeChanged restyles the views and reapplies the menu's
 * orientation.
 */
package com.miui.org.chromium.chrome.browser.readmode;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import miui.globalbrowser.common_business.intent.DeviceInfo;

public class ReadModeBottomBar extends LinearLayout implements View.OnClickListener,
        ReadModeThemesManager.IReadModeThemeObserver {
    /**
     * Static and shared by every instance: it carries animation frames, the delayed collapse and
     * the more-button update. onDetachedFromWindow clears everything pending on it.
     */
    private static final Handler uiHandler = new Handler();
    /**
     * Static, so each constructor overwrites it with the resource value for all instances.
     */
    private static int scrollDuration = 0;
    private static final DecelerateInterpolator scrollInterpolator = new DecelerateInterpolator(2.5f);
    private ReadModeCustomMenuView portraitMenu = null;
    private ReadModeCustomMenuViewPad padMenu = null;
    private LinearLayout contentLayout = null;
    private ImageButton addToDeskButton = null;
    private ImageButton themeButton = null;
    private ImageButton fontButton = null;
    private ImageButton moreButton = null;
    private int windowOrientation = 0;
    /**
     * True while the bar is shown with the menu hidden, meaning the offset equals the menu height.
     * collapse sets it and toggle clears it; dismiss leaves it as it is.
     */
    private boolean collapsed = false;
    /**
     * True while the menu is fully shown, meaning an offset of 0. expand sets it, and dismiss and
     * toggle clear it.
     */
    private boolean expanded = false;
    private ReadModeListener listener = null;
    private TextView nightLabel;
    private View bookmarkPanel;
    private View rotatePanel;
    private View nightPanel;
    private View exitPanel;
    private View touchAreaView;
    /**
     * A single reused instance, so collapseDelayed can remove the pending post before posting
     * again.
     */
    private CollapseRunnable collapseRunnable = new CollapseRunnable();
    /**
     * A single reused instance, so setSelectedState can replace a pending update instead of
     * queuing a second one.
     */
    private MoreButtonUpdater moreButtonUpdater = new MoreButtonUpdater();
    private TextView rotateLabel;
    private TextView bookmarkLabel;
    private TextView exitLabel;
    private ScrollAnimator scroller = null;

    public ReadModeBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read before the ScrollAnimator is built, so animations started by this bar use this
        // duration.
        scrollDuration = context.getResources()
                .getInteger(R.integer.readmode_bottombar_anim_duration);
        setOrientation(LinearLayout.VERTICAL);
        scroller = new ScrollAnimator(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Exactly one of padMenu and portraitMenu is set here, and every later branch tests the
        // same flag to pick it. In the pad layout nightLabel and nightPanel are never assigned,
        // so pad paths must not use them.
        if (DeviceInfo.isFeatureEnabled()) {
            inflater.inflate(R.layout.readmode_bottombar_pad, this, true);
            padMenu = findViewById(R.id.readmode_menu);
            initPadViews();
        } else {
            inflater.inflate(R.layout.readmode_bottombar, this, true);
            portraitMenu = findViewById(R.id.readmode_menu);
            initPortraitViews();
        }
        contentLayout = findViewById(R.id.content);
        touchAreaView = findViewById(R.id.readmode_touch_area);
        addToDeskButton = findViewById(R.id.readmode_add_to_desk);
        themeButton = findViewById(R.id.readmode_theme_button);
        fontButton = findViewById(R.id.readmode_font_button);
        moreButton = findViewById(R.id.readmode_more_button);
        addToDeskButton.setOnClickListener(this);
        themeButton.setOnClickListener(this);
        fontButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
    }

    private boolean isExpanded() {
        return expanded;
    }

    /**
     * The offset counts the pixels the content is pushed down, so it is negated for scrollTo. An
     * offset of 300 gives scrollY -300, which leaves the top 300 px empty and draws the content
     * below them.
     */
    private void scrollToOffset(int offsetPixels) {
        scrollTo(0, -offsetPixels);
    }

    /**
     * The label names the mode a tap would switch to: the day text is shown while night reading is
     * on.
     */
    private void updateNightLabel() {
        nightLabel.setText(BrowserPreferences.getInstance().isNightReadMode() ?
                R.string.readmode_day_mode : R.string.readmode_night_mode);
    }

    /**
     * 隐藏的详细信息面板
     */
    public void dismiss() {
        // Animates the offset from 0 to the menu height, so only the bar stays visible. It does
        // nothing unless expanded is set.
        if (DeviceInfo.isFeatureEnabled()) {
            if (expanded) {
                scroller.animateScroll(0, padMenu.getHeight());
                expanded = false;
                setButtonSelected(expanded);
            }
        } else {
            if (expanded) {
                scroller.animateScroll(0, portraitMenu.getHeight());
                expanded = false;
                setButtonSelected(expanded);
            }
        }
    }

    /**
     * If expanded is set, this hides just the menu. Otherwise, if collapsed is set, it slides from
     * the menu height to the full height and hides the whole view. With neither flag set it does
     * nothing.
     */
    public void toggle() {
        if (DeviceInfo.isFeatureEnabled()) {
            if (isExpanded()) {
                scroller.animateScroll(0, padMenu.getHeight());
                expanded = false;
                setButtonSelected(expanded);
            } else if (collapsed) {
                scroller.animateScroll(padMenu.getHeight(), getHeight());
                collapsed = false;
            }
        } else {
            if (isExpanded()) {
                scroller.animateScroll(0, portraitMenu.getHeight());
                expanded = false;
                setButtonSelected(expanded);
            } else if (collapsed) {
                scroller.animateScroll(portraitMenu.getHeight(), getHeight());
                collapsed = false;
            }
        }
    }

    /**
     * Runs from the constructor after inflation, because it searches inside portraitMenu. The
     * updateNightLabel call sets the first day/night text.
     */
    void initPortraitViews() {
        bookmarkLabel = portraitMenu.findViewById(R.id.readmode_label_bookmark);
        rotateLabel = portraitMenu.findViewById(R.id.readmode_label_rotate);
        nightLabel = portraitMenu.findViewById(R.id.readmode_label_night);
        exitLabel = portraitMenu.findViewById(R.id.readmode_label_exit);
        updateNightLabel();
        bookmarkPanel = portraitMenu.findViewById(R.id.readmode_panel_bookmark);
        rotatePanel = portraitMenu.findViewById(R.id.readmode_panel_rotate);
        nightPanel = portraitMenu.findViewById(R.id.readmode_panel_night);
        exitPanel = portraitMenu.findViewById(R.id.readmode_panel_exit);
        nightPanel.setOnClickListener(this);
        rotatePanel.setOnClickListener(this);
        bookmarkPanel.setOnClickListener(this);
        exitPanel.setOnClickListener(this);
    }

    /**
     * The pad menu has no night label or panel, so those fields stay null and updateNightLabel is
     * not called here.
     */
    void initPadViews() {
        bookmarkLabel = padMenu.findViewById(R.id.readmode_label_bookmark);
        rotateLabel = padMenu.findViewById(R.id.readmode_label_rotate);
        exitLabel = padMenu.findViewById(R.id.readmode_label_exit);
        bookmarkPanel = padMenu.findViewById(R.id.readmode_panel_bookmark);
        rotatePanel = padMenu.findViewById(R.id.readmode_panel_rotate);
        exitPanel = padMenu.findViewById(R.id.readmode_panel_exit);
        rotatePanel.setOnClickListener(this);
        bookmarkPanel.setOnClickListener(this);
        exitPanel.setOnClickListener(this);
    }

    /**
     * Returns true whenever either flag is set, so the bar is visible in some form; this does not
     * depend on whether an animation is running.
     */
    public boolean isInTransition() {
        return collapsed || expanded;
    }

    /**
     * The more button's selected state follows expanded; the change is posted, not applied
     * at once.
     */
    public void setButtonSelected(boolean selected) {
        moreButtonUpdater.setSelectedState(selected);
    }

    /**
     * Cancels any pending collapse first, so repeated calls restart the delay. Calling with 3000
     * and then with 1000 collapses once, 1000 ms after the second call.
     */
    public void collapseDelayed(int delayMillis) {
        uiHandler.removeCallbacks(collapseRunnable);
        uiHandler.postDelayed(collapseRunnable, delayMillis);
    }

    /**
     * 显示详细信息面板
     */
    public void expand() {
        // The animation always starts from the menu-height offset, whatever the current scroll is,
        // and pulls the menu up into view. A second call while expanded does nothing.
        if (DeviceInfo.isFeatureEnabled()) {
            if (!expanded) {
                scroller.animateScroll(padMenu.getHeight(), 0);
                expanded = true;
                setButtonSelected(expanded);
            }
        } else {
            if (!expanded) {
                scroller.animateScroll(portraitMenu.getHeight(), 0);
                expanded = true;
                setButtonSelected(expanded);
            }
        }
    }

    /**
     * Slides from the full height, where everything is hidden, to the menu height, so the bar
     * appears with its menu still hidden. Calls while collapsed is set do nothing.
     */
    public void collapse() {
        if (DeviceInfo.isFeatureEnabled()) {
            if (!collapsed) {
                scroller.animateScroll(getHeight(), padMenu.getHeight());
                collapsed = true;
            }
        } else {
            if (!collapsed) {
                scroller.animateScroll(getHeight(), portraitMenu.getHeight());
                collapsed = true;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The pad branch has no case for nightPanel, which that layout never assigns.
        if (DeviceInfo.isFeatureEnabled()) {
            // Add to desk, bookmark and exit dismiss the menu before the listener is told. Theme,
            // font and rotate leave the menu as it is. Every listener call is skipped while no
            // listener is set.
            switch (view.getId()) {
                case R.id.readmode_add_to_desk:
                    dismiss();
                    if (listener != null) {
                        listener.onAddToDesk();
                    }
                    break;
                case R.id.readmode_theme_button:
                    if (listener != null) {
                        listener.onThemeClick();
                    }
                    break;
                case R.id.readmode_font_button:
                    if (listener != null) {
                        listener.onFontClick();
                    }
                    break;
                case R.id.readmode_panel_rotate:
                    if (listener != null) {
                        listener.onOrientationToggle();
                    }
                    break;
                case R.id.readmode_panel_bookmark:
                    dismiss();
                    if (listener != null) {
                        listener.onBookmarkClick();
                    }
                    break;
                case R.id.readmode_panel_exit:
                    dismiss();
                    if (listener != null) {
                        listener.onExit();
                    }
                    break;
                // The more button flips between expand and dismiss based on the expanded flag.
                case R.id.readmode_more_button:
                    if (!isExpanded()) {
                        expand();
                    } else {
                        dismiss();
                    }
                    break;
            }
        } else {
            // The phone layout handles the same cases as the pad layout, plus the night panel.
            switch (view.getId()) {
                case R.id.readmode_add_to_desk:
                    dismiss();
                    if (listener != null) {
                        listener.onAddToDesk();
                    }
                    break;
                case R.id.readmode_theme_button:
                    if (listener != null) {
                        listener.onThemeClick();
                    }
                    break;
                case R.id.readmode_font_button:
                    if (listener != null) {
                        listener.onFontClick();
                    }
                    break;
                case R.id.readmode_panel_rotate:
                    if (listener != null) {
                        listener.onOrientationToggle();
                    }
                    break;
                case R.id.readmode_panel_bookmark:
                    dismiss();
                    if (listener != null) {
                        listener.onBookmarkClick();
                    }
                    break;
                case R.id.readmode_panel_night:
                    dismiss();
                    if (listener != null) {
                        listener.onNightModeToggle();
                    }
                    // The label is read after the listener call, so a preference change made there
                    // shows in the label.
                    updateNightLabel();
                    break;
                case R.id.readmode_panel_exit:
                    dismiss();
                    if (listener != null) {
                        listener.onExit();
                    }
                    break;
                case R.id.readmode_more_button:
                    if (!isExpanded()) {
                        expand();
                    } else {
                        dismiss();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dropping the listener stops callbacks after detach. The handler clear removes every
        // pending runnable on the shared static handler, including ones posted by other instances.
        listener = null;
        uiHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Reapplies the offset that matches the flags after every layout, so a size change keeps
        // the same visible state. Expanded gives 0, collapsed gives the menu height, and otherwise
        // the full height hides everything, so a new bar with neither flag set starts hidden.
        super.onLayout(changed, left, top, right, bottom);
        if (DeviceInfo.isFeatureEnabled()) {
            if (expanded) {
                scrollToOffset(0);
            } else if (collapsed) {
                scrollToOffset(padMenu.getHeight());
            } else {
                scrollToOffset(getHeight());
            }
        } else {
            if (expanded) {
                scrollToOffset(0);
            } else if (collapsed) {
                scrollToOffset(portraitMenu.getHeight());
            } else {
                scrollToOffset(getHeight());
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Consumes the event only below the touch area plus the current offset. With the offset at
        // 200 and a 40 px touch area, y=300 gives 260 > 200, so the event is consumed; y=220 gives
        // 180, so it is not.
        super.onTouchEvent(ev);
        return ev.getY() - touchAreaView.getHeight() > Math.abs(getScrollY());
    }

    public final void setFontButtonEnabled(boolean enabled) {
        fontButton.setEnabled(enabled);
    }

    public void setOnReadModeListener(ReadModeListener listener) {
        this.listener = listener;
    }

    /**
     * 屏幕横屏竖屏切换的时候调用
     */
    public void setWindowOrientation(int orientation) {
        // The orientation is stored so that onWindowThemeChanged can choose the exit panel
        // background and hand the orientation to the menu again.
        if (DeviceInfo.isFeatureEnabled()) {
            padMenu.setWindowOrientation(orientation);
            windowOrientation = orientation;
        } else {
            portraitMenu.setWindowOrientation(orientation);
            windowOrientation = orientation;
        }
    }

    @Override
    public void onWindowThemeChanged(ReadModeThemesManager.READMODE_THEME config, AbsReadModeTheme settings) {
        // The final setWindowOrientation call on the menu makes it redo its size and columns, and
        // on the phone menu also its day/night background, after the restyle.
        if (DeviceInfo.isFeatureEnabled()) {
            bookmarkLabel.setTextColor(settings.getMenuTextColor());
            rotateLabel.setTextColor(settings.getMenuTextColor());
            exitLabel.setTextColor(settings.getMenuTextColor());
            bookmarkPanel.setBackgroundResource(settings.getBookMarkResource());
            rotatePanel.setBackgroundResource(settings.getSwitchHVResource());
            if (windowOrientation == Configuration.ORIENTATION_PORTRAIT) {
                exitPanel.setBackgroundResource(settings.getExitReadModeLandscapeResource());
            } else {
                exitPanel.setBackgroundResource(settings.getExitReadModeResource());
            }
            contentLayout.setDividerDrawable(settings.getDivider());
            contentLayout.setBackgroundResource(settings.getBottomBarBgResource());
            addToDeskButton.setImageResource(settings.getAddToDeskResource());
            fontButton.setImageResource(settings.getFontSettingResource());
            moreButton.setImageResource(settings.getMoreMenusResource());
            themeButton.setImageResource(settings.getThemeSettingResource());
            padMenu.setWindowOrientation(windowOrientation);
        } else {
            bookmarkLabel.setTextColor(settings.getMenuTextColor());
            rotateLabel.setTextColor(settings.getMenuTextColor());
            exitLabel.setTextColor(settings.getMenuTextColor());
            nightLabel.setTextColor(settings.getMenuTextColor());
            bookmarkPanel.setBackgroundResource(settings.getBookMarkResource());
            rotatePanel.setBackgroundResource(settings.getSwitchHVResource());
            nightPanel.setBackgroundResource(settings.getNightModeResource());
            if (windowOrientation == Configuration.ORIENTATION_PORTRAIT) {
                exitPanel.setBackgroundResource(settings.getExitReadModeLandscapeResource());
            } else {
                exitPanel.setBackgroundResource(settings.getExitReadModeResource());
            }
            contentLayout.setDividerDrawable(settings.getDivider());
            contentLayout.setBackgroundResource(settings.getBottomBarBgResource());
            addToDeskButton.setImageResource(settings.getAddToDeskResource());
            fontButton.setImageResource(settings.getFontSettingResource());
            moreButton.setImageResource(settings.getMoreMenusResource());
            themeButton.setImageResource(settings.getThemeSettingResource());
            portraitMenu.setWindowOrientation(windowOrientation);
        }
    }

    /**
     * Runs one scroll animation at a time on uiHandler by posting itself until the Scroller
     * finishes.
     */
    public class ScrollAnimator implements Runnable {
        android.widget.Scroller scroller = null;

        public ScrollAnimator(Context context) {
            scroller = new android.widget.Scroller(context, scrollInterpolator);
        }

        /**
         * Takes offsets in the bar's positive "pushed down" sense and negates them into scrollY
         * values. The running animation is aborted, so the new one starts from oldOffset, not from
         * the current position. For example, animateScroll(300, 0) moves Y from -300 by +300 to 0
         * over scrollDuration ms.
         */
        public void animateScroll(int oldOffset, int newOffset) {
            oldOffset = -oldOffset;
            newOffset = -newOffset;
            scroller.abortAnimation();
            scroller.startScroll(0, oldOffset, 0, newOffset - oldOffset, scrollDuration);
            uiHandler.post(this);
        }

        @Override
        public void run() {
            // computeScrollOffset advances the position by elapsed time. Once the current Y
            // reaches the final Y, the animation is aborted, so the next run takes the else branch
            // and stops posting.
            if (!scroller.isFinished() && scroller.computeScrollOffset()) {
                ReadModeBottomBar.this.scrollTo(0, scroller.getCurrY());
                if (scroller.getCurrY() == scroller.getFinalY()) {
                    scroller.abortAnimation();
                }
                uiHandler.post(this);
            } else {
                uiHandler.removeCallbacks(this);
            }
        }
    }

    public interface ReadModeListener {
        /**
         * The night panel was tapped: night mode is switched.
         */
        void onNightModeToggle();

        /**
         * The font button was tapped.
         */
        void onFontClick();

        /**
         * The rotate panel was tapped: the orientation is switched.
         */
        void onOrientationToggle();

        /**
         * The bookmark panel was tapped.
         */
        void onBookmarkClick();

        /**
         * The exit panel was tapped.
         */
        void onExit();

        /**
         * The add-to-desk button was tapped.
         */
        void onAddToDesk();

        /**
         * The theme button was tapped.
         */
        void onThemeClick();
    }

    /**
     * Defers collapse so collapseDelayed can schedule and cancel it.
     */
    private class CollapseRunnable implements Runnable {

        @Override
        public void run() {
            collapse();
        }
    }

    /**
     * Keeps the latest selected state. Posting first removes an earlier pending post, so quick
     * toggles apply only the last value on the next handler turn.
     */
    private class MoreButtonUpdater implements Runnable {
        private boolean selected = false;

        public void setSelectedState(boolean state) {
            selected = state;
            uiHandler.removeCallbacks(this);
            uiHandler.post(this);
        }

        @Override
        public void run() {
            moreButton.setSelected(selected);
        }
    }
}
