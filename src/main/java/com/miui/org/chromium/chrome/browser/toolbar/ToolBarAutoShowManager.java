/*
 * Slides the top toolbar out of view and lets the web page fill the screen on one scroll
 * direction, then brings the toolbar back on the other, acting on scrolls only while the
 * web-fullscreen preference is on. The views must be bound through bindMiWebview and bindToolBar
 * before any scroll arrives; onScroll filters by the current mode and autoScrollToolbar runs the
 * toolbar and web view animations together. mScreenMode is the shared state: SCROLL while the
 * animation set runs, then FULL or NORMAL. toggleFullScreenState sets the end layout at once with
 * no animation, and preference changes arrive through the observer held from the constructor until
 * destroy.
 */
package com.miui.org.chromium.chrome.browser.toolbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.res.Configuration;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mi.globalbrowser.mini.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;

import core.base.app.activity.lifecycle.AppContextHolder;
import miui.globalbrowser.common_business.transaction.Interface.IWebFullScreenEnableChanged;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;

// ================================================================================================
// ToolBar 自动显示隐藏管理类;
// ================================================================================================
public class ToolBarAutoShowManager implements IWebFullScreenEnableChanged {

    /**
     * NORMAL has the toolbar shown and the parent padded at the top; SCROLL means an animation is
     * running and new scrolls are ignored; FULL has the toolbar moved above the screen and the web
     * view filling the parent.
     */
    private enum SCREEN_MODE {
        NORMAL, SCROLL, FULL;
    }

    private View mMiWebviewParent;
    private View mToolbar;
    private View mBottombar;
    private View mStatusBarBack;
    private View mFullscreenProgressBar;

    private SCREEN_MODE mScreenMode = SCREEN_MODE.NORMAL;
    /**
     * The toolbar and web view thresholds are cached from the first non-zero measurement and stay
     * 0 until the views are laid out.
     */
    private int mToolBarOffsetThreshold;
    private int mBottomBarOffsetThreshold;
    private int mMiWebviewOffsetThreshold;

    private AnimatorSet mAnimSet;
    private ValueAnimator mToolbarAnim;
    private ValueAnimator mWebAnim;
    private android.view.ViewGroup.LayoutParams mWebParams;
    /**
     * Read once here, then kept current by onWebFullScreenEnable.
     */
    private boolean mSettingEnableWebFullScreen = BrowserPreferences.getInstance().isWebFullScreenEnabled();

    /**
     * Registration lasts until destroy is called.
     */
    public ToolBarAutoShowManager() {
        ObserverManager.register(IWebFullScreenEnableChanged.class, this);
    }

    public void bindMiWebview(View fullscreen) {
        mMiWebviewParent = fullscreen;
        mStatusBarBack = fullscreen.findViewById(R.id.status_bar_back);
    }

    public void bindToolBar(View toolbar, View bottomBar, View fullscreen) {
        mToolbar = toolbar;
        mBottombar = bottomBar;
        mFullscreenProgressBar = fullscreen;
    }

    public void destroy() {
        ObserverManager.unregister(IWebFullScreenEnableChanged.class, this);
    }

    @Override
    public void onWebFullScreenEnable(boolean enable) {
        mSettingEnableWebFullScreen = enable;
    }

    /**
     * up means move toward FULL (hide the toolbar); false means move back to NORMAL.
     */
    public void onScroll(final WebView webView, final boolean up) {
        if (!mSettingEnableWebFullScreen) {
            return;
        }

        if (mScreenMode == SCREEN_MODE.SCROLL) {
            // 正在动画中不能进行滑动操作;
            return;
        }
        // 已经处于目标状态时不再重复执行显示或隐藏
        if (mScreenMode == SCREEN_MODE.FULL && up) {
            return;
        }
        if (mScreenMode == SCREEN_MODE.NORMAL && !up) {
            return;
        }
        autoScrollToolbar(webView, up);
    }

    private void autoScrollToolbar(final WebView webView, final boolean up) {
        if (mToolBarOffsetThreshold == 0) {
            mToolBarOffsetThreshold = mToolbar.getHeight();
        }
        if (mMiWebviewOffsetThreshold == 0) {
            mMiWebviewOffsetThreshold = mMiWebviewParent.getPaddingTop();
        }

        // Before layout the heights are 0, so nothing animates and the mode stays unchanged; a
        // later scroll retries.
        if (mToolBarOffsetThreshold == 0 || mMiWebviewOffsetThreshold == 0) {
            return;
        }

        mBottomBarOffsetThreshold = mBottombar.getVisibility() == View.VISIBLE ? mBottombar.getHeight() : 0;

        mToolbarAnim = ValueAnimator.ofInt();
        if (up) {
            // With a 150px toolbar, hiding moves translationY from 0 to -150 over 250ms, and
            // showing moves it from -150 to 0 over 200ms.
            mToolbarAnim.setIntValues(0, -mToolBarOffsetThreshold);
        } else {
            mToolbarAnim.setIntValues(-mToolBarOffsetThreshold, 0);
        }
        mToolbarAnim.setDuration(up ? 250 : 200);
        mToolbarAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mToolbar.setTranslationY((Integer) animation.getAnimatedValue());
            }
        });
        mToolbarAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (up) {
                    // The fullscreen progress bar appears only once the toolbar is fully
                    // off-screen, and is hidden again when it is back.
                    mFullscreenProgressBar.setVisibility(View.VISIBLE);
                } else {
                    mFullscreenProgressBar.setVisibility(View.GONE);
                }
            }
        });


        mWebAnim = ValueAnimator.ofInt();
        mWebAnim.setDuration(!up ? 250 : 200);
        if (up) {
            // With a 200px top padding, hiding starts the web view at translationY 200 and slides
            // it to 0, so it rises into the space the padding held.
            mWebAnim.setIntValues(mMiWebviewOffsetThreshold, 0);
        } else {
            mWebAnim.setIntValues(0, mMiWebviewOffsetThreshold);
        }
        mWebAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                webView.setTranslationY((Integer) animation.getAnimatedValue());

            }
        });
        mWebAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (up) { // 全屏
                    // Removing the padding would make the page jump up, so the translation set
                    // below keeps it in place; the height grows by the padding so no gap opens at
                    // the bottom as it slides, e.g. 1600 + 200 = 1800.
                    mWebParams = webView.getLayoutParams();
                    mWebParams.height = webView.getHeight() + mMiWebviewOffsetThreshold;
                    webView.setLayoutParams(mWebParams);
                    mMiWebviewParent.setPadding(0, 0, 0, 0);
                    webView.setTranslationY(mMiWebviewOffsetThreshold);
                    mStatusBarBack.setBackgroundColor(getStatusBarColor());
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (up) {
                    // With the padding gone, MATCH_PARENT now gives the full parent height, so the
                    // temporary fixed height can be dropped.
                    mWebParams = webView.getLayoutParams();
                    mWebParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    webView.setLayoutParams(mWebParams);
                } else {
                    // When showing, the padding comes back only at the end, and translation is
                    // reset to 0 so the page sits below the padding instead of being pushed down
                    // twice; the status bar backing goes transparent.
                    mMiWebviewParent.setPadding(0, mMiWebviewOffsetThreshold, 0, 0);
                    webView.setTranslationY(0);
                    mStatusBarBack.setBackgroundColor(0);
                }
            }

        });

        mAnimSet = new AnimatorSet();
        mAnimSet.playTogether(mToolbarAnim, mWebAnim);
        mAnimSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Marks the animation as running so onScroll drops scrolls until it ends.
                mScreenMode = SCREEN_MODE.SCROLL;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Cancelling the set also fires this end listener, which is why
                // toggleFullScreenState assigns the mode after cancelling.
                mScreenMode = up ? SCREEN_MODE.FULL : SCREEN_MODE.NORMAL;
            }
        });
        mAnimSet.start();

    }

    public void toggleFullScreenState(boolean isFullScreen) {
        // Before the first animation has measured the views, there is nothing to restore.
        if (mToolBarOffsetThreshold == 0 || mMiWebviewOffsetThreshold == 0) {
            return;
        }

        if (mAnimSet != null && mAnimSet.isRunning()) {
            mAnimSet.cancel();
        }

        mScreenMode = isFullScreen ? SCREEN_MODE.FULL : SCREEN_MODE.NORMAL;

        mBottomBarOffsetThreshold = mBottombar.getVisibility() == View.VISIBLE ? mBottombar.getHeight() : 0;

        mToolbar.setTranslationY(isFullScreen ? -mToolBarOffsetThreshold : 0);
        // Fullscreen clears the top padding and gives a negative bottom padding equal to a visible
        // bottom bar, e.g. -120 for a 120px bar; normal mode restores the top padding and zero at
        // the bottom.
        mMiWebviewParent.setPadding(0, isFullScreen ? 0 : mMiWebviewOffsetThreshold, 0, isFullScreen ? -mBottomBarOffsetThreshold : 0);
    }

    /**
     * Reapplies the current end state after a configuration change; a mode of SCROLL is treated as
     * NORMAL.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (mScreenMode == SCREEN_MODE.FULL) {
            toggleFullScreenState(true);
        } else {
            toggleFullScreenState(false);
        }
    }

    public boolean isScreenNormalMode() {
        return mScreenMode == SCREEN_MODE.NORMAL;
    }

    private int getStatusBarColor() {
        if (BrowserPreferences.getInstance().isNightReadMode()) {
            // Night read mode uses a fixed opaque near-black, while day mode uses the white color
            // resource.
            return 0xFF090909;
        } else {
            return ContextCompat.getColor(AppContextHolder.getAppContext(), R.color.white);
        }
    }

    /**
     * Only FULL mode has a painted backing, since NORMAL clears it to 0; the color comes from the
     * preferences, not from the argument.
     */
    public void updateNightMode(boolean isNightMode) {
        if (mScreenMode == SCREEN_MODE.FULL) {
            mStatusBarBack.setBackgroundColor(getStatusBarColor());
        }
    }
}
