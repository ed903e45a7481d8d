/*
 * Manages the browser's overlay menus and find-on-page bar, all of which are added to the
 * activity's content FrameLayout. A menu opens by adding a black dim view and the menu view to
 * that container, then sliding the menu into place while the dim layer fades in. Exiting reverses
 * the animation, and resetCustomMenuState then detaches every overlay and clears
 * mIsCustomMenuShowing, the flag that gates both entry and animated exit. MenuController receives
 * item clicks through onCustomMenuClicked and calls back through IMenuHelper to open the toolbox
 * menu or the find bar, or to quit. Back presses close the find bar before any menu.
 */
package com.miui.org.chromium.chrome.browser.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mi.globalbrowser.mini.R;
import com.miui.org.chromium.base.ApplicationStatus;
import com.miui.org.chromium.chrome.browser.BrowserSettings;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.FindOnPageBar;
import com.miui.org.chromium.chrome.browser.signin.SignInContract;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.provider.KVPrefs;

/**
 * CustomMenuHandler handles custom menu animation, state, etc.
 */
public class CustomMenuHandler {
    /**
     * Length in milliseconds of both the enter and the exit animation.
     */
    private static final int MENU_ANIM_DURATION = 300;

    /**
     * Full-screen black layer shown behind an open menu. Its drawable's alpha animates from 0 to
     * 156 of 255 on enter and back to 0 on exit, and a touch on it dismisses the menu.
     */
    private ImageView mDimView;
    private Drawable mDimDrawable;
    private MenuController mMenuController;
    private NightModeHandler mNightModeHandler;
    private CustomMenuView mCustomMenu;
    /**
     * Height returned by resizeParams, used as the slide offset in both directions.
     */
    private int mCustomMenuHeight;
    private ToolBoxMenuView mToolBoxMenu;
    private FrameLayout.LayoutParams mToolBoxMenuParams;
    private int mToolBoxMenuHeight;
    private ChromeActivity mChromeActivity;
    private FrameLayout mMiuiContainer;
    private FindOnPageBar mFindOnPageBar;
    /**
     * Package-private; true from showFindPageBar until hideFindOnPageBar.
     */
    boolean mFindOnPageBarShowing;
    /**
     * Set when an enter animation starts and cleared only in resetCustomMenuState, so it stays
     * true while an exit animation plays.
     */
    private boolean mIsCustomMenuShowing;

    public CustomMenuHandler(ChromeActivity activity) {
        mChromeActivity = activity;
        // android.R.id.content is the FrameLayout holding the activity's layout; every overlay
        // here is added to and removed from it.
        mMiuiContainer = (FrameLayout) activity.getWindow().getDecorView()
                .findViewById(android.R.id.content);
        mNightModeHandler = new NightModeHandler(activity);
        mMenuController = new MenuController(activity, new MenuController.IMenuHelper() {
            @Override
            public void enterToolBoxMenuMode() {
                // Layout params and height are rebuilt on each entry, and the view is refreshed
                // from the current tab before it slides in.
                initToolBoxMenu();
                mToolBoxMenu.updateMenuState(mChromeActivity.getActivityTab());
                startMemuModeEnterAnimation(mToolBoxMenu, mToolBoxMenuHeight, true, null, null);
            }

            @Override
            public void enterFullScreenMode() {

            }

            @Override
            public void showFindOnPageBar() {
                showFindPageBar();
            }

            @Override
            public void exitBrowser() {
                CustomMenuHandler.this.exitBrowser();
            }

            @Override
            public Tab getCurrentTab() {
                return mChromeActivity.getActivityTab();
            }
        });
    }

    public void showFindPageBar() {
        // The early return prevents a second bar from being stacked on the container.
        if (mFindOnPageBarShowing) return;
        // A fresh bar is built on each show because hideFindOnPageBar drops the previous one.
        mFindOnPageBar = new FindOnPageBar(mChromeActivity, null);
        mFindOnPageBar.setCustomMenuHandler(this);
        mMiuiContainer.addView(mFindOnPageBar);
        Tab currentTab = mChromeActivity.getActivityTab();
        if (currentTab != null) {
            mFindOnPageBar.setTab(currentTab);
        }
        mFindOnPageBar.show();
        mFindOnPageBarShowing = true;
    }

    public void hideFindOnPageBar() {
        // When no bar exists, this only clears the flag.
        if (mFindOnPageBar != null) {
            mFindOnPageBar.hide();
            mMiuiContainer.removeView(mFindOnPageBar);
        }
        mFindOnPageBarShowing = false;
        mFindOnPageBar = null;
    }

    public void onToolBarMenuBtnClicked() {
        // The menu button toggles the menu. The overlay-hidden notice fires as soon as the exit
        // animation starts, not when it ends.
        if (mIsCustomMenuShowing) {
            exitCustomMenuMode(true);

            if (mChromeActivity != null) {
                mChromeActivity.onHideOverlayView();
            }
        } else {
            // Nothing happens while the quick link page is in edit mode, and in that case no
            // overlay notice is sent either.
            if (canEnterCustomMenuMode()) {
                if (mChromeActivity != null) {
                    mChromeActivity.onShowOverlayView();
                }

                enterCustomMenuMode();
            }
        }
    }

    private void enterCustomMenuMode() {
        if (mIsCustomMenuShowing) return;

        // The find bar is closed first so that it and the menu are never shown together.
        if (mFindOnPageBarShowing) {
            hideFindOnPageBar();
        }

        // Created once, on first entry, and reused by later menus including the toolbox menu.
        if (mDimView == null) {
            initDimView();
        }

        enterMenuMode();

        Map<String, String> map = new HashMap<>();
        map.put("tab_name", "click_b_menu_event");
        map.put("action", "click");
    }

    private void enterMenuMode() {
        initCustomMenu();
        // Sign-in is asynchronous; on success the account area is refreshed, possibly after the
        // menu has already appeared.
        mChromeActivity.silentSignInGoogleAccount(new SignInContract.SilentSignInListener() {
            @Override
            public void onSucceed() {
                LogUtil.i("Sign_In", "in CustomMenu，succeed to silent sign in......");
                mCustomMenu.updateAccountState();
            }

            @Override
            public void onFail() {
                LogUtil.i("Sign_In", "in CustomMenu，fail to silent sign in......");
            }
        });
        mCustomMenu.updateMenuState(mChromeActivity.getActivityTab());
        startMemuModeEnterAnimation(mCustomMenu, mCustomMenuHeight, true, null, null);
    }

    /**
     * The view starts targetHeight pixels away on the chosen axis and slides to 0. For example, a
     * 600px menu with isUpToDown starts at translationY 600, just below its resting place, and
     * rises over 300 ms. The dim layer fades in at the same time.
     */
    private void startMemuModeEnterAnimation(View contentView, int targetHeight, boolean isUpToDown,
                                             final Runnable startRunnable,
                                             final Runnable endRunnable) {
        mIsCustomMenuShowing = true;

        // addView throws if a child already has a parent, so the dim view and menu must be
        // detached by an earlier reset before another entry.
        mMiuiContainer.addView(mDimView);
        mMiuiContainer.addView(contentView);

        ObjectAnimator contentViewAnim = ObjectAnimator.ofFloat(contentView, isUpToDown ? "translationY" : "translationX",
                targetHeight, 0);
        ObjectAnimator dimViewAnim = ObjectAnimator.ofInt(mDimDrawable, "alpha",
                0, 156);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(contentViewAnim, dimViewAnim);
        animSet.setDuration(MENU_ANIM_DURATION);
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (startRunnable != null) {
                    startRunnable.run();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (endRunnable != null) {
                    endRunnable.run();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation){
                // A cancelled entry detaches everything and clears the flag rather than leaving a
                // half-shown menu.
                resetCustomMenuState();
            }
        });

        animSet.start();
    }

    /**
     * Each view is removed only if it is attached, so repeated calls simply clear the flag again.
     */
    public void resetCustomMenuState() {
        if (mDimView != null && mDimView.getParent() != null) {
            mMiuiContainer.removeView(mDimView);
        }

        if (mCustomMenu != null && mCustomMenu.getParent() != null) {
            mMiuiContainer.removeView(mCustomMenu);
         }

        if (mToolBoxMenu != null && mToolBoxMenu.getParent() != null) {
            mMiuiContainer.removeView(mToolBoxMenu);
        }

        mIsCustomMenuShowing = false;
    }

    private void initCustomMenu() {
        if (mCustomMenu == null) {
            mCustomMenu = new CustomMenuView(mChromeActivity, this);
        }

        // The height is recomputed on every open, not only when the view is first created.
        mCustomMenuHeight = mCustomMenu.resizeParams();
    }

    private void initDimView() {
        mDimView = new ImageView(mChromeActivity);
        mDimDrawable = new ColorDrawable(Color.BLACK);
        mDimView.setImageDrawable(mDimDrawable);

        // Every touch is consumed so nothing beneath the dim layer receives it. Only ACTION_DOWN
        // starts the exit.
        mDimView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    exitCustomMenuMode(true);
                }

                return true;
            }
        });
     }

    private boolean canEnterCustomMenuMode() {
        return !mChromeActivity.getHomeView().getMiuiHome().isQuickLinkPageInEditMode();
     }

    private void initToolBoxMenu() {
        if (mToolBoxMenu == null) {
            mToolBoxMenu = new ToolBoxMenuView(mChromeActivity, this);
        }

        // The toolbox is sized from dimension resources and anchored bottom-right, with the same
        // margin on the right and the bottom.
        mToolBoxMenuHeight = mChromeActivity.getResources()
                .getDimensionPixelSize(R.dimen.toolbox_menu_height);

        final int sideMargin = mChromeActivity.getResources().getDimensionPixelSize(R.dimen.custom_menu_margin);
        mToolBoxMenuParams = new FrameLayout.LayoutParams(mChromeActivity.getResources().
                getDimensionPixelSize(R.dimen.toolbox_menu_width), mToolBoxMenuHeight);
        mToolBoxMenuParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        mToolBoxMenuParams.rightMargin = sideMargin;
        mToolBoxMenuParams.bottomMargin = sideMargin;
        mToolBoxMenu.setLayoutParams(mToolBoxMenuParams);
    }

    public void exitCustomMenuMode(boolean withAnimation) {
        exitCustomMenuMode(withAnimation, null);
    }

    /**
     * Without animation, the action runs before the views are removed. With animation, the order
     * depends on which menu is open.
     */
    public void exitCustomMenuMode(boolean withAnimation, Runnable action){
        if (withAnimation) {
            exitCustomMenuModeWithAnimation(action);
        } else {
            if (action != null) {
                action.run();
            }

            resetCustomMenuState();
        }
    }

    private void exitCustomMenuModeWithAnimation(final Runnable callback){
        // If no menu is flagged as showing, the callback is not run at all.
        if (!mIsCustomMenuShowing) return;

        // The custom menu is checked before the toolbox. An attached but invisible menu skips the
        // animation: the views are removed and the callback runs at once, in the same order its
        // animated exit would use.
        if (mCustomMenu.getParent() != null) {
            if (!mCustomMenu.isShown()) {
                resetCustomMenuState();

                if (callback != null) {
                    callback.run();
                }
                return;
            }

            exitMenuMode(callback);
        } else if (mToolBoxMenu.getParent() != null){
            if (!mToolBoxMenu.isShown()) {
                if (callback != null) {
                    callback.run();
                }

                resetCustomMenuState();
                return;
            }

            exitToolBoxMenuMode(callback);
        }
    }

    /**
     * executeCallbackFirst is false, so the overlays are detached before the callback runs. This
     * lets a callback such as enterToolBoxMenuMode add mDimView again without it still having a
     * parent.
     */
    private void exitMenuMode(final Runnable callback) {
        startMemuModeExitAnimation(mCustomMenu,
                                   mCustomMenuHeight,
                                   callback,
                                   true,
                                   false);
    }

    private void exitToolBoxMenuMode(final Runnable callback) {
        // For the toolbox, the callback runs first and the views are removed afterwards.
        startMemuModeExitAnimation(mToolBoxMenu, mToolBoxMenuHeight, callback, true, true);
    }

    private void startMemuModeExitAnimation(View contentView,
                                            int targetHeight,
                                            final Runnable callback,
                                            boolean isUpToDown,
                                            final boolean executeCallbackFirst) {
        // A single-value ObjectAnimator animates from the current value, so the view slides from
        // wherever it is back to targetHeight, and the dim layer fades to 0.
        ObjectAnimator contentViewAnim = ObjectAnimator.ofFloat(contentView,
                isUpToDown ? "translationY" : "translationX", targetHeight);
        ObjectAnimator dimViewAnim = ObjectAnimator.ofInt(mDimDrawable, "alpha", 0);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(contentViewAnim, dimViewAnim);
        animSet.setDuration(MENU_ANIM_DURATION);
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (executeCallbackFirst) {
                    // Execute callback first then hide menu UI
                    if (callback != null) {
                        callback.run();
                    }
                    resetCustomMenuState();
                } else {
                    // Hide menu UI first then execute callback
                    resetCustomMenuState();
                    if (callback != null) {
                        callback.run();
                    }
                }
            }
        });

        animSet.start();
    }

    public void onCustomMenuClicked(final View view) {
        // The selection reaches MenuController only after the exit finishes, or at once when the
        // menu is attached but not visible.
        exitCustomMenuMode(true, new Runnable() {
            @Override
            public void run() {
                mMenuController.onCustomMenuSelected(view);
            }
        });
    }

    /**
     * Returns true when the press was used. Only one overlay closes per press, and the find bar
     * takes priority.
     */
    public boolean handleBackPressed() {
        if (mFindOnPageBarShowing) {
            hideFindOnPageBar();
            return true;
        }
        if (mIsCustomMenuShowing) {
            exitCustomMenuMode(true);
            return true;
        }
        return false;
    }

    @SuppressLint("ApplySharedPref")
    public void exitBrowser() {
        // Marks the application as exited before any clearing or closing starts.
        ApplicationStatus.setIsExited(true);
        BrowserSettings settings = BrowserSettings.getInstance();
        if (settings.isClearCacheForExitEnabled()) {
            settings.clearCache();
            settings.clearDatabases();
        }
        if (settings.isClearHistoryForExitEnabled()) {
            settings.clearHistory();
            settings.clearVideoHistory();
        }
        // assume it is a normal exit
        BrowserSettings.getInstance().getPreferences().edit().putBoolean("no_crash_recovery", true).commit();
        // The no_crash_recovery flag just written uses commit rather than apply, which is what the
        // lint suppression covers, so the write has finished before the process is killed below.
        mChromeActivity.getTabModelSelector().closeAllTabs();
        settings.setIncognitoMode(false);
        KVPrefs.setLastTabMiuiHome(true);
        try {
            // A failure to move the task to the back is printed and the exit continues.
            mChromeActivity.moveTaskToBack(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The process is killed 600 ms later through the container's message queue, after the task
        // has been sent to the back.
        mMiuiContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                Process.killProcess(Process.myPid());
            }
        }, 600);
    }

    public void onDestroy() {
        // Only the MenuController is released here; overlay views are left as they are.
        mMenuController.onDestroy();
    }
}
