/*
 * Runs the browser's menu overlays: a custom menu panel, a tool box panel and a find-in-page bar,
 * all added to the activity's content FrameLayout. toggleMenu opens the custom menu through
 * showMenu. The presenter's callbacks open the tool box or the find bar, or exit the browser, and
 * panel item clicks come back through handleItemClick to the presenter. Both panels share one
 * black scrim and the menuShowing flag, which slideIn sets and only hideMenuViews clears. Panels
 * are built once and then kept attached, and hiding only sets them GONE; the find bar is rebuilt
 * on each show and removed on hide.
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
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import core.base.app.activity.lifecycle.AppContextHolder;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.FindOnPageBar;
import com.miui.org.chromium.chrome.browser.external.ViewUtils;
import com.miui.org.chromium.chrome.browser.signin.ResultCallback;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.ui.animation.AnimatorEndListener;

public class ChromeMenu {
    private CustomMenuView customMenu;
    private int customMenuHeight;
    private ChromeActivity activity;
    private FrameLayout container;
    private FindOnPageBar findBar;
    /**
     * True from showFindBar until hideFindBar; while set, showMenu and handleBackPress close the
     * bar first.
     */
    boolean findBarShowing;
    /**
     * Gates toggleMenu, handleBackPress and hideMenuAnimated; set at the start of slideIn, so it
     * is already true while a panel is still sliding in.
     */
    private boolean menuShowing;
    /**
     * Built on the first showMenu and shared by both panels; its drawable's alpha is what slideIn
     * and slideOut fade.
     */
    private ImageView scrim;
    private Drawable scrimDrawable;
    private ToolBoxMenuView toolBoxMenu;
    private FrameLayout.LayoutParams toolBoxParams;
    private int toolBoxHeight;
    private PortalMenuController presenter;

    public ChromeMenu(ChromeActivity activity) {
        this.activity = activity;
        container = (FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        BrowserPreferences.getInstance().setMenuListener(new NightModeHandler(activity));
        // onShowToolBox re-reads the tool box size on every call, refreshes its rows for the
        // current tab, then slides it in; slideIn uses this.scrim, which createScrim sets only
        // inside showMenu.
        this.presenter = new PortalMenuController(activity, new PortalMenuController.MenuCallback() {

            @Override
            public void onShowToolBox() {
                ChromeMenu.this.ensureToolBox();
                ChromeMenu.this.toolBoxMenu.updateForTab(ChromeMenu.this.activity.getCurrentTab());
                ChromeMenu.this.slideIn(ChromeMenu.this.toolBoxMenu, ChromeMenu.this.toolBoxHeight, false, null, null);
            }

            @Override
            public void onShowFindInPage() {
                ChromeMenu.this.showFindBar();
            }

            @Override
            public Tab getTab() {
                return ChromeMenu.this.activity.getCurrentTab();
            }

            @Override
            public void onRefresh() {

            }

            @Override
            public void onExit() {
                ChromeMenu.this.exitBrowser();
            }
        });
    }

    /**
     * Attaches the scrim and the panel on first use, makes both visible, then animates the panel
     * into place while fading the scrim in over 300 ms. Every caller passes renderedInOverlay
     * false, so panels move along translationX.
     */
    private void slideIn(final View slidingUpView, int slidingUpViewHeight, boolean renderedInOverlay, Runnable startCallback, Runnable endCallback) {
        String property;
        int direction = -1;
        this.menuShowing = true;
        if (this.scrim.getParent() == null) {
            this.container.addView(this.scrim);
        }
        if (slidingUpView.getParent() == null) {
            this.container.addView(slidingUpView);
        }
        this.scrim.setVisibility(View.VISIBLE);
        slidingUpView.setVisibility(View.VISIBLE);
        if (renderedInOverlay) {
            property = "translationY";
        } else {
            property = "translationX";
        }
        if (!ViewUtils.isTablet()) {
            direction = 1;
        }
        // The panel's height is used as the travel distance: on a phone with height 600 it moves
        // from translationX 600 to 0, and on a tablet from -600 to 0.
        ObjectAnimator slide = ObjectAnimator.ofFloat(slidingUpView, property, new float[]{direction * slidingUpViewHeight, 0.0f});
        // Fades the scrim from transparent to alpha 156 of 255, a partial dim.
        ObjectAnimator fade = ObjectAnimator.ofInt(this.scrimDrawable, "alpha", new int[]{0, 156});
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(new Animator[]{slide, fade});
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        final Runnable runnable = startCallback;
        final Runnable runnable2 = endCallback;
        animatorSet.addListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animation) {
                if (runnable != null) {
                    runnable.run();
                }
            }

            public void onAnimationEnd(Animator animator) {
                if (runnable2 != null) {
                    runnable2.run();
                }
            }

            // A cancelled open hides every menu view and clears menuShowing, so no panel is left
            // half on screen.
            public void onAnimationCancel(Animator animator) {
                ChromeMenu.this.hideMenuViews();
            }
        });
        animatorSet.start();
    }

    /**
     * Reverses slideIn: the panel travels from its current offset back out by the same distance
     * and the scrim fades to alpha 0. executeCallbackAfterAnimation picks whether endCallback runs
     * before or after hideMenuViews.
     */
    private void slideOut(View slidingUpView, int slidingUpViewHeight, final Runnable endCallback, boolean renderedInOverlay, final boolean executeCallbackAfterAnimation) {
        String property;
        int direction = -1;
        if (renderedInOverlay) {
            property = "translationY";
        } else {
            property = "translationX";
        }
        if (!ViewUtils.isTablet()) {
            direction = 1;
        }
        // With a single target value the animator starts from the view's current translation, so a
        // slide-out that interrupts a slide-in still moves smoothly.
        ObjectAnimator slide = ObjectAnimator.ofFloat(slidingUpView, property, new float[]{direction * slidingUpViewHeight});
        ObjectAnimator fade = ObjectAnimator.ofInt(this.scrimDrawable, "alpha", new int[]{0});
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(new Animator[]{slide, fade});
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationFinished(Animator animator) {
                // With the flag set (tool box), endCallback runs while menuShowing is still true;
                // otherwise (custom menu) the views are hidden first.
                if (executeCallbackAfterAnimation) {
                    if (endCallback != null) {
                        endCallback.run();
                    }
                    ChromeMenu.this.hideMenuViews();
                    return;
                }
                ChromeMenu.this.hideMenuViews();
                if (endCallback != null) {
                    endCallback.run();
                }
            }
        });
        animatorSet.start();
    }

    private boolean isNotInMiuiHome() {
        return !this.activity.getHomeView().getMiuiHome().isInMiuiHome();
    }

    /**
     * Closes the find bar first so only one overlay is up, and creates the scrim lazily before the
     * panel slides in.
     */
    private void showMenu() {
        if (!this.menuShowing) {
            if (this.findBarShowing) {
                hideFindBar();
            }
            if (this.scrim == null) {
                createScrim();
            }
            showCustomMenu();
            Map map = new HashMap();
            map.put("tab_name", "click_b_menu_event");
            map.put("action", "click");
        }
    }

    /**
     * The silent sign-in runs alongside the slide-in; only a success refreshes the avatar, which
     * may happen after the panel is already visible.
     */
    private void showCustomMenu() {
        ensureCustomMenu();
        this.activity.signInSilently(new ResultCallback() {
            public void onFailure() {
                LogUtil.d("Sign_In", "in CustomMenu，fail to silent sign in......");
            }

            public void onSuccess() {
                LogUtil.d("Sign_In", "in CustomMenu，succeed to silent sign in......");
                ChromeMenu.this.customMenu.refreshAvatar();
            }
        });
        this.customMenu.bindTab(this.activity.getCurrentTab());
        slideIn(this.customMenu, this.customMenuHeight, false, null, null);
    }

    /**
     * Does nothing unless a panel is showing. The custom menu is checked first, so when both
     * panels are attached it is the one slid out.
     */
    private void hideMenuAnimated(Runnable endCallback) {
        if (this.menuShowing) {
            if (this.customMenu.getParent() != null) {
                // A panel that is attached but not currently shown is hidden at once, and slideOut
                // still runs so endCallback fires.
                if (!this.customMenu.isShown()) {
                    hideMenuViews();
                }
                hideCustomMenu(endCallback);
            } else if (this.toolBoxMenu.getParent() != null) {
                if (!this.toolBoxMenu.isShown()) {
                    hideMenuViews();
                }
                hideToolBox(endCallback);
            }
        }
    }

    private void hideCustomMenu(Runnable endCallback) {
        slideOut(this.customMenu, this.customMenuHeight, endCallback, false, false);
    }

    private void hideToolBox(Runnable endCallback) {
        slideOut(this.toolBoxMenu, this.toolBoxHeight, endCallback, false, true);
    }

    /**
     * Builds the panel once, but re-reads its height on every open so the slide distance tracks
     * the current layout.
     */
    private void ensureCustomMenu() {
        if (this.customMenu == null) {
            this.customMenu = new CustomMenuView(this.activity, this);
        }
        this.customMenuHeight = this.customMenu.updateLayoutHeight();
    }

    /**
     * Creates a full black image view whose ColorDrawable alpha the slide animations change; a
     * press on it dismisses the open menu with animation.
     */
    private void createScrim() {
        this.scrim = new ImageView(this.activity);
        this.scrimDrawable = new ColorDrawable(Color.BLACK);
        this.scrim.setImageDrawable(this.scrimDrawable);
        this.scrim.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so the page below gets none while the
                // scrim is up.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ChromeMenu.this.dismissMenu(true);
                }
                return true;
            }
        });
    }

    /**
     * Builds the tool box once, then resets its width, height and margins from dimension resources
     * on each call, pinning it to the top-right corner of the container.
     */
    private void ensureToolBox() {
        if (this.toolBoxMenu == null) {
            this.toolBoxMenu = new ToolBoxMenuView(this.activity, this);
        }
        this.toolBoxHeight = this.activity.getResources().getDimensionPixelSize(2131166161);
        int toolBoxTop = this.activity.getResources().getDimensionPixelSize(2131165380);
        int toolBoxRight = this.activity.getResources().getDimensionPixelSize(2131165361);
        this.toolBoxParams = new FrameLayout.LayoutParams(this.activity.getResources().getDimensionPixelSize(2131166162), this.toolBoxHeight);
        this.toolBoxParams.gravity = Gravity.TOP | Gravity.RIGHT;
        this.toolBoxParams.setMarginEnd(toolBoxRight);
        this.toolBoxParams.topMargin = toolBoxTop;
        this.toolBoxMenu.setLayoutParams(this.toolBoxParams);
    }

    /**
     * Creates a fresh bar on each show and gives it the current tab only when one exists; a second
     * call while showing is ignored.
     */
    public void showFindBar() {
        if (!this.findBarShowing) {
            this.findBar = new FindOnPageBar(this.activity, null);
            this.findBar.setCustomMenuHandler(this);
            this.container.addView(this.findBar);
            Tab tab = this.activity.getCurrentTab();
            if (tab != null) {
                this.findBar.setTab(tab);
            }
            this.findBar.show();
            this.findBarShowing = true;
        }
    }

    /**
     * Clears data according to the exit preferences, then closes every tab and resets incognito
     * mode; AppContextHolder's clearing flag is held true for the whole sequence and reset just
     * before finishClearing.
     */
    @SuppressLint({"ApplySharedPref"})
    public void exitBrowser() {
        AppContextHolder.setClearingData(true);
        BrowserPreferences prefs = BrowserPreferences.getInstance();
        if (prefs.isClearCacheForExit()) {
            prefs.clearWebCache();
            prefs.clearWebStorage();
        }
        if (prefs.isClearHistoryForExit()) {
            prefs.clearBookmarkData();
            prefs.clearHistory();
        }
        // commit writes synchronously, so the flag is on disk before the tabs close; that is why
        // the ApplySharedPref lint check is suppressed.
        BrowserPreferences.getInstance().getPreferences().edit().putBoolean("no_crash_recovery", true).commit();
        this.activity.getTabModelSelector().closeAllTabs();
        prefs.setIncognitoMode(false);
        KvPrefs.setLastTabMiuihome(true);
        AppContextHolder.setClearingData(false);
        AppContextHolder.finishClearing();
    }

    public void dismissMenu(boolean menuAnimation) {
        dismissMenuThen(menuAnimation, null);
    }

    /**
     * Without animation the callback runs before the views are hidden; with animation the order is
     * left to hideMenuAnimated and the panel being closed.
     */
    public void dismissMenuThen(boolean menuAnimation, Runnable callback) {
        if (menuAnimation) {
            hideMenuAnimated(callback);
        } else {
            if (callback != null) {
                callback.run();
            }
            hideMenuViews();
        }
    }

    public Tab getCurrentTab() {
        return this.activity.getCurrentTab();
    }

    /**
     * The find bar takes priority over an open menu; false means neither was showing and the back
     * press is left to the caller.
     */
    public boolean handleBackPress() {
        if (this.findBarShowing) {
            hideFindBar();
            return true;
        } else if (!this.menuShowing) {
            return false;
        } else {
            dismissMenu(true);
            return true;
        }
    }

    /**
     * Safe to call repeatedly: with no bar it only resets the flag.
     */
    public void hideFindBar() {
        if (this.findBar != null) {
            this.findBar.close();
            this.container.removeView(this.findBar);
        }
        this.findBarShowing = false;
        this.findBar = null;
    }

    /**
     * Rows without a visible switch close the menu first, and the presenter handles the click
     * after the slide-out with no refresh runnable. Rows with a switch leave the menu open and
     * pass the runnable so the row can refresh itself.
     */
    public void handleItemClick(View view, Runnable runnable) {
        if (!(view instanceof ListMenuItem) || !((ListMenuItem) view).isItemSwitchVisible()) {
            final View view2 = view;
            dismissMenuThen(true, new Runnable() {
                public void run() {
                    ChromeMenu.this.presenter.onMenuItemClick(view2, null);
                }
            });
        } else {
            this.presenter.onMenuItemClick(view, runnable);
        }
    }

    /**
     * Detaches the night-mode listener registered in the constructor and releases the presenter
     * and, if it was built, the custom menu.
     */
    public void destroy() {
        BrowserPreferences.getInstance().setMenuListener(null);
        this.presenter.release();
        if (this.customMenu != null) {
            this.customMenu.release();
        }
    }

    /**
     * Closes an open menu and then calls onInitSecondary. It opens the menu only when the home
     * view is not in its MIUI home state, clearing WebView focus first.
     */
    public void toggleMenu() {
        if (this.menuShowing) {
            dismissMenu(true);
            if (this.activity != null) {
                this.activity.onInitSecondary();
            }
        } else if (isNotInMiuiHome()) {
            if (this.activity != null) {
                this.activity.clearWebViewFocus();
            }
            showMenu();
        }
    }

    /**
     * Hides the views without removing them, so the next slideIn reuses them; this is the only
     * place menuShowing is cleared.
     */
    public void hideMenuViews() {
        if (this.scrim != null) {
            this.scrim.setVisibility(View.GONE);
        }
        if (this.customMenu != null) {
            this.customMenu.setVisibility(View.GONE);
        }
        if (this.toolBoxMenu != null) {
            this.toolBoxMenu.setVisibility(View.GONE);
        }
        this.menuShowing = false;
    }
}
