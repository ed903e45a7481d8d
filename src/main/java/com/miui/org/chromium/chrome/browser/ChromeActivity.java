/*
 * Builds the browser window's chrome (toolbar, bottom bar, home view and floating download button)
 * and keeps it in step with the current tab. initLayout inflates the layout. onFirstDraw creates
 * the toolbar controller, bar animator and content container. onCoreInit's setupHomeView,
 * setupBottomBar and setupDownloadButton then wire those pieces together, and onLateInit adds the
 * permission helper that the result and save-state callbacks rely on. Once a subclass calls
 * setTabModelSelector, a TabListWatcher turns tab show, hide, load and content-change events into
 * home visibility, toolbar mode, bottom-bar selection and prompt decisions. Page-requested
 * fullscreen views are hosted in a holder over the decor view, and a back press passes through
 * fullscreen, home, menu, geolocation-prompt and subclass handlers before the default.
 */
package com.miui.org.chromium.chrome.browser;

import com.miui.org.chromium.chrome.R;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.SearchManager;
import android.app.assist.AssistContent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import browser.kernel.engine.api.delegate.activity.BaseActivityHelper;
import com.miui.org.chromium.ui.base.WindowAndroid;
import core.base.app.api.config.ModeConfig;
import core.browser.base.lib.content.load.LoadUrlParams;

import com.miui.org.chromium.chrome.browser.activity.state.ActivityStateListener;
import com.miui.org.chromium.chrome.browser.bookmark.AddQuickLinkMoreActivity;
import com.miui.org.chromium.chrome.browser.bookmark.sync.bookmark.BookmarkSyncManager;
import com.miui.org.chromium.chrome.browser.bookmark.sync.history.HistorySyncManager;
import com.miui.org.chromium.chrome.browser.external.AnimationHelper;
import com.miui.org.chromium.chrome.browser.external.DefaultBrowserHelper;
import com.miui.org.chromium.chrome.browser.external.FullscreenUrlChecker;
import miui.browser.permission.PermissionRequester;
import com.miui.org.chromium.chrome.browser.helper.WebViewHelper;
import com.miui.org.chromium.chrome.browser.helper.WindowHelper;
import com.miui.org.chromium.chrome.browser.homepage.HomeView;
import com.miui.org.chromium.chrome.browser.init.BaseActivity;
import com.miui.org.chromium.chrome.browser.menu.ChromeMenu;
import com.miui.org.chromium.chrome.browser.setting.defaultbrowser.DefaultBrowserSettingActivity;
import com.miui.org.chromium.chrome.browser.setting.defaultbrowser.DefaultBrowserSettingHelper;
import com.miui.org.chromium.chrome.browser.setting.defaultbrowser.MiuiChooserCancelCoverActivity;
import com.miui.org.chromium.chrome.browser.signin.AccountUtils;
import com.miui.org.chromium.chrome.browser.signin.ResultCallback;
import com.miui.org.chromium.chrome.browser.signin.googleauth.GoogleSignInPresenter;
import com.miui.org.chromium.chrome.browser.slots.EmptyTabModel;
import com.miui.org.chromium.chrome.browser.slots.SlotHolder;
import com.miui.org.chromium.chrome.browser.slots.SlotManager;
import com.miui.org.chromium.chrome.browser.slots.TabCreatorManager;
import com.miui.org.chromium.chrome.browser.slots.TabListWatcher;
import com.miui.org.chromium.chrome.browser.slots.TabModel;
import com.miui.org.chromium.chrome.browser.slots.TabUtils;
import com.miui.org.chromium.chrome.browser.tab.Tab;
import com.miui.org.chromium.chrome.browser.toolbar.BottomBarLayout;
import com.miui.org.chromium.chrome.browser.toolbar.ToolbarControlContainer;
import com.miui.org.chromium.chrome.browser.toolbar.ToolbarManager;
import com.miui.org.chromium.chrome.browser.toolbar.ToolbarPhone;
import com.miui.org.chromium.chrome.browser.toolbar.WebBarAnimator;
import com.miui.org.chromium.chrome.browser.toolbar.WebBottomBar;
import com.miui.org.chromium.chrome.browser.toolbar2.ToolbarController;
import com.miui.org.chromium.chrome.browser.translate.TranslatePopup;
import com.miui.org.chromium.chrome.browser.webview.MiView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import miui.browser.permission.PermissionHandler;
import miui.browser.permission.PermissionHandlerProvider;
import miui.globalbrowser.common.reflect.ReflectUtil;
import miui.globalbrowser.common.util.CompatUtils;
import core.base.app.activity.lifecycle.AppContextHolder;
import miui.globalbrowser.common.util.DimenUtils;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.SnackbarUtils;
import miui.globalbrowser.common.util.StatusBarUtils;
import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.analytics.AnalyticsConfig;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;
import miui.globalbrowser.common_business.provider.api.CustomViewHandler;
import miui.globalbrowser.common_business.transaction.Interface.IMultiWindowModeChanged;
import miui.globalbrowser.common_business.event.listener.NightModeListener;
import miui.globalbrowser.common_business.event.listener.SettingsListener;
import miui.globalbrowser.common_business.event.listener.StatusBarListener;
import miui.globalbrowser.common_business.lifecycle.LifecycleHelper;
import miui.globalbrowser.common_business.page.CurrentPageHelper;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.dialog.ScoreDialog;
import miui.globalbrowser.common_business.config.SingletonHelper;
import miui.globalbrowser.download.DownloadUtils;
import miui.globalbrowser.homepage.HomeBottomBar;
import miui.globalbrowser.homepage.HomeCallback;
import miui.globalbrowser.homepage.HomeContainer;
import miui.globalbrowser.homepage.HomeContainerFactory;
import miui.globalbrowser.homepage.provider.ServerSite;
import miui.globalbrowser.homepage.utils.QuicklinkUtils;
import miui.globalbrowser.privatefolder.PrivateFolderUtils;
import miui.globalbrowser.ui.compat.NavigationBarUtils;
import miui.globalbrowser.ui.loadprogressbar.ProgressBarController;
import miui.globalbrowser.ui.loadprogressbar.FlexibleProgressBar;

public abstract class ChromeActivity extends BaseActivity
        implements TabCreatorManager,
                AccessibilityManager.AccessibilityStateChangeListener,
                ActivityStateListener,
                NightModeListener,
                PermissionHandlerProvider,
                ReloadableTab,
                CustomViewHandler,
                SettingsListener,
        StatusBarListener {
    /**
     * Dim overlay shared by showMaskView and hideMaskView; it is created on first show and reused
     * afterwards, moving between parents as needed.
     */
    private View placeholderView;
    /**
     * Set only through setNormalAndIncognitoTabs; getTabCreator ignores it while SlotManager is
     * enabled.
     */
    private TabCreatorManager.TabCreator incognitoTabCreator;
    /**
     * Returns the same theme id that initLayout forces with setTheme whenever the theme read by
     * reflection differs from it.
     */
    public static int getDefaultThemeResId() {
        return 2131886352;
    }
    /**
     * One MATCH_PARENT params object passed to addView for the page's custom view, the fullscreen
     * holder and the touch overlay.
     */
    private static final FrameLayout.LayoutParams fullscreenLayoutParams =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    static {
        new Rect();
    }

    /**
     * Gate for allowFullscreenRequest: false for two seconds after a request is accepted, then
     * reset by a posted runnable.
     */
    boolean fullscreenAllowed = true;
    private PermissionRequester permissionHelper;

    /**
     * Fullscreen state is derived only from customView: showCustomView sets it and hideCustomView
     * clears it, so no separate flag can drift.
     */
    public boolean isFullscreen() {
        return customView != null;
    }
    /**
     * Opaque backdrop for a page's fullscreen view. Its onTouchEvent consumes every touch that its
     * children leave unhandled, so taps never reach the toolbar or page views underneath in the
     * decor view.
     */
    static class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(2131099741));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }

    }
    /**
     * Does nothing when there is no current tab, for example before a tab model selector is set.
     */
    @Override
    public void reload() {
        final Tab tab = getCurrentTab();
        if (tab != null) {
            tab.reload();
        }
    }
    private FrameLayout fullscreenContainer;
    private View customView;
    private int originalOrientation;
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Adds a transparent full-size overlay and then a rotate button on top of it, to the given
     * holder. The button fades out 3000 ms after setup, and a tap on the overlay toggles it. The
     * margins are read once here, and buttonLayoutUpdater picks between them on each orientation
     * change.
     */
    private void setupFullscreenControls(final FrameLayout fullscreenLayout) {
        final int portraitXMargin = (int) getResources().getDimension(2131166197);
        final int portraitYMargin = (int) getResources().getDimension(2131166196);
        final int landscapeMargin = (int) getResources().getDimension(2131166195);

        final ImageButton fullscreenButton = new ImageButton(ChromeActivity.this);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Portrait is decided by height >= width, so a square screen counts as portrait
                // and a tap requests landscape.
                int screenWidth = DimenUtils.getScreenWidth(ChromeActivity.this);
                boolean isPortrait = DimenUtils.getScreenHeight(ChromeActivity.this) >= screenWidth;
                if (isPortrait) {
                    // Sensor orientations allow both rotations within the chosen family;
                    // hideCustomView later restores the orientation saved in originalOrientation.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            }
        });
        // Edits the LayoutParams the button already holds, so it can run only after the button has
        // been added to the holder; setup calls it right after addView.
        final Runnable buttonLayoutUpdater = new Runnable() {
            public void run() {
                FrameLayout.LayoutParams fullscreenButtonParams =
                        (FrameLayout.LayoutParams) fullscreenButton.getLayoutParams();

                int screenWidth = DimenUtils.getScreenWidth(ChromeActivity.this);
                boolean isPortrait = DimenUtils.getScreenHeight(ChromeActivity.this) >= screenWidth;

                // Portrait puts the button in the bottom-right corner with X and Y margins;
                // landscape centres it on the right edge with only a right margin.
                if (isPortrait) {
                    fullscreenButton.setBackgroundResource(2131232089);
                    fullscreenButton.setImageResource(2131232091);
                    fullscreenButtonParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                    fullscreenButtonParams.setMargins(0, 0, portraitXMargin, portraitYMargin);
                } else {
                    fullscreenButton.setBackgroundResource(2131232088);
                    fullscreenButton.setImageResource(2131232090);
                    fullscreenButtonParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                    fullscreenButtonParams.setMargins(0, 0, landscapeMargin, 0);
                }

                // Reassigning the params is what makes the button lay out again with the new
                // gravity and margins.
                fullscreenButton.setLayoutParams(fullscreenButtonParams);
            }
        };

        // The visibility guard stops a second tap from restarting the fade-in on a button that is
        // already showing.
        final Runnable show = new Runnable() {
            public void run() {
                if (fullscreenButton.getVisibility() == View.VISIBLE) {
                    return; // already shown
                }

                fullscreenButton.startAnimation(AnimationUtils.loadAnimation(ChromeActivity.this,
                        android.R.anim.fade_in));
                fullscreenButton.setVisibility(View.VISIBLE);
            }
        };

        // The guard also makes the delayed hide posted at setup harmless when the user has already
        // hidden the button by tapping.
        final Runnable hide = new Runnable() {
            public void run() {
                if (fullscreenButton.getVisibility() != View.VISIBLE) {
                    return; // already hidden
                }

                fullscreenButton.startAnimation(AnimationUtils.loadAnimation(ChromeActivity.this,
                        android.R.anim.fade_out));
                fullscreenButton.setVisibility(View.INVISIBLE);
            }
        };

        // Seeded with the current orientation so the overlay's first configuration callback reacts
        // only to a real rotation, not to the orientation it started in.
        lastOrientation = getResources().getConfiguration().orientation;
        // A bare view whose only jobs are receiving configuration callbacks and taps.
        // Configuration changes that leave the orientation value unchanged, such as a locale or
        // size change, do not re-lay out the button.
        View overlay = new View(ChromeActivity.this) {
            @Override
            protected void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);

                if (lastOrientation != newConfig.orientation) {
                    lastOrientation = newConfig.orientation;
                    buttonLayoutUpdater.run();
                }
            }
        };
        // 设置全屏容器
        fullscreenLayout.addView(overlay, fullscreenLayoutParams);
        // Only ACTION_DOWN is acted on. Returning false leaves the event unconsumed here, so it
        // falls through to FullscreenHolder, which absorbs it.
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // toggle visibility
                    if (fullscreenButton.getVisibility() == View.VISIBLE) {
                        hide.run();
                    } else {
                        show.run();

                        // Removing any pending hide before posting a new one measures the 3000 ms
                        // from this tap. For example, a tap at t=2500 ms moves the hide from
                        // t=3000 to t=5500.
                        getWindow().getDecorView().removeCallbacks(hide);
                        getWindow().getDecorView().postDelayed(hide, 3000);
                    }
                }
                return false;
            }
        });
        fullscreenLayout.addView(fullscreenButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        buttonLayoutUpdater.run();
        // The button starts visible (the default for a new view) and hides itself after 3000 ms
        // unless a tap intervenes.
        getWindow().getDecorView().postDelayed(hide, 3000);
    }

    // Ignores further fullscreen requests for two seconds after one is accepted.
    private boolean allowFullscreenRequest() {
        if (!fullscreenAllowed) {
            return false;
        }
        // Cleared before the re-enable is posted, so a second request arriving before that
        // runnable runs is turned away.
        fullscreenAllowed = false;
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                fullscreenAllowed = true;
            }
        }, 2000);
        return true;
    }

    /**
     * A throttled request has its callback fired on a later pass of the decor view's queue. A
     * request made while already fullscreen has its callback fired at once. In both cases the page
     * is told its view was not kept.
     */
    @Override
    public void showCustomView(View view, int orientation, final WebChromeClient.CustomViewCallback callback) {
        if (!allowFullscreenRequest()) {
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    callback.onCustomViewHidden();
                }
            });
            return;
        }
        // This check comes after allowFullscreenRequest, so a request rejected here has still
        // started a new two-second throttle window.
        if (isFullscreen()) {
            callback.onCustomViewHidden();
            return;
        }
        // Saved so hideCustomView can restore the orientation the activity had before the page
        // forced one.
        originalOrientation = getRequestedOrientation();
        // The holder goes on the decor view, above the whole content tree, so the toolbar and
        // bottom bar are covered without being hidden one by one.
        FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
        fullscreenContainer = new FullscreenHolder(this);
        fullscreenContainer.addView(view, fullscreenLayoutParams);
        setupFullscreenControls(fullscreenContainer);
        decorView.addView(fullscreenContainer, fullscreenLayoutParams);
        // customView is set only after the holder is attached, which is the point at which
        // isFullscreen starts returning true.
        customView = view;
        setFullscreen(true);
        ((View) getCurrentTab().getCurrentView()).setVisibility(View.INVISIBLE);
        customViewCallback = callback;
        // The page's requested orientation replaces the one saved above until hideCustomView puts
        // the saved one back.
        setRequestedOrientation(orientation);
        setKeepScreenOn(true);
    }

    /**
     * Written on each setFullscreen(true) and restored on setFullscreen(false).
     */
    private boolean savedFitsSystemWindows;

    @Override
    public void hideCustomView() {
        if (isFullscreen()) {
            ((View) getCurrentTab().getCurrentView()).setVisibility(View.VISIBLE);
            if (customView == null) {
                // already hidden
                return;
            }

            setFullscreen(false);
            FrameLayout frameLayout = (FrameLayout) getWindow().getDecorView();
            frameLayout.removeView(fullscreenContainer);

            fullscreenContainer = null;
            customView = null;
            customViewCallback.onCustomViewHidden();

            // Restores the orientation captured before the page forced its own, and releases the
            // keep-screen-on flag set on entry.
            setRequestedOrientation(originalOrientation);
            setKeepScreenOn(false);
        }
    }

    /**
     * -1 means nothing is saved. Only the first setFullscreen(true) after a restore captures the
     * value, so a repeated entry does not save the immersive flags as if they were the original
     * ones.
     */
    private int savedSystemUiVisibility = -1;

    public void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            // Example: a decor visibility of 0 is saved on the first entry; a second entry leaves
            // 0 in place, and exit restores 0 and resets the field to -1.
            if (savedSystemUiVisibility == -1) {
                savedSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            }
            savedFitsSystemWindows = getWindow().getDecorView().getFitsSystemWindows();
            getWindow().getDecorView().setFitsSystemWindows(true);
            // Sticky immersive mode hides the status and navigation bars and lets them reappear
            // only briefly after a swipe from the edge.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            // The window-level FLAG_FULLSCREEN is set as well as the view flags, and exit clears
            // it before the saved view flags are restored.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (savedSystemUiVisibility != -1) {
                getWindow().getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
            }
            savedSystemUiVisibility = -1;
            getWindow().getDecorView().setFitsSystemWindows(savedFitsSystemWindows);
        }
    }

    /**
     * Skipped once the activity is finishing or destroyed, since the snackbar attaches to this
     * window's content frame.
     */
    private void showDownloadSnackbar(final String downloadId) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        final FrameLayout contentFrame = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        // The message string and the screen opened from the snackbar action both depend on whether
        // the finished file lies in the private folder.
        final boolean isPrivate = PrivateFolderUtils.isPrivateFile(downloadId);
        int strId = isPrivate ? 2131820858 : 2131820859;
        // Html.fromHtml turns markup inside the string resource into styled spans for the snackbar
        // text.
        Spanned message = Html.fromHtml(getString(strId));

        SnackbarUtils.showSnackbar(contentFrame, message, view -> {
            // Posted rather than started directly, so the launch happens after the snackbar's
            // click handling has returned.
            ThreadUtils.post(new ActivityLauncherTask(ChromeActivity.this, isPrivate));
        });
    }

    /**
     * Converts the download item's position from the web bottom bar's own coordinates into those
     * of the bottom bar layout's parent by adding both views' offsets. Example: item at (40, 10),
     * web bar at (0, 0) inside a layout at (0, 1800) gives (40, 1810). Returns null when there is
     * no web bar or no item position.
     */
    private float[] getDownloadMenuAnchor() {
        if (webBottomBar == null)
            return null;

        float[] menuAnchor = webBottomBar.getDownloadMenuPosition();
        if (menuAnchor == null)
            return null;

        menuAnchor[0] +=  webBottomBar.getX() + bottomBarLayout.getX();
        menuAnchor[1] += webBottomBar.getY() + bottomBarLayout.getY();
        return menuAnchor;
    }

    /**
     * Flies the floating download button into the bottom-bar download item while shrinking it.
     * Returns false when the anchor or item size is unavailable, which makes the caller use its
     * slide-down animation instead.
     */
    private boolean animateDownloadToMenu() {
        float[] anchor = getDownloadMenuAnchor();
        int[] menuSize = getDownloadMenuSize();
        if (anchor == null || menuSize == null) {
            return false;
        }

        float fromX = downloadView.getX();
        float fromY = downloadView.getY();

        // px and py centre the button on the item. Example: a 96x96 item and a 48x48 button give
        // px = py = 24; with the anchor at (40, 1810) and the button at (500, 1500), deltaX = 40 -
        // 500 + 24 = -436 and deltaY = 1810 - 1500 + 24 = 334.
        int px = (menuSize[0] - downloadView.getWidth()) / 2;
        int py = (menuSize[1] - downloadView.getHeight()) / 2;
        float deltaX = anchor[0] - fromX + px;
        float deltaY = anchor[1] - fromY + py;
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0F, deltaX, 0.0F, deltaY);

        // Shrinks to 10% around the button's own centre while it translates, so it appears to
        // collapse into the item.
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                1.0f, 0.1f,
                1.0f, 0.1f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );

        // Passing true shares the set's interpolator, so the accelerate curve and the 300 ms
        // duration apply to both the scale and the translation.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(translateAnimation);
        animationSet.setDuration(300);
        animationSet.setInterpolator(new AccelerateInterpolator());

        ViewGroup.LayoutParams layoutParams = downloadView.getLayoutParams();
        animationHelper.startAnimation(this, downloadView, layoutParams, animationSet, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                downloadView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The button ends GONE, and its scale properties are reset to 1 so the next
                // slide-in shows it at full size.
                downloadView.setVisibility(View.GONE);
                downloadView.setScaleX(1.0F);
                downloadView.setScaleY(1.0F);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return true;
    }

    private int[] getDownloadMenuSize() {
        return webBottomBar != null ? webBottomBar.getDownloadMenuSize() : null;
    }

    private View downloadView;
    private Runnable hideDownloadRunnable;
    private BroadcastReceiver downloadReceiver;
    /**
     * Wires the floating download button: local broadcasts show it when a download starts and show
     * a snackbar when one finishes, and it hides itself 3000 ms after the last start.
     * downloadMargin, the sum of two dimensions, is the distance the button slides to sit below
     * its resting place.
     */
    private void setupDownloadButton() {
        Resources resources = getResources();
        final int downloadMargin = resources.getDimensionPixelSize(2131165462) +
                resources.getDimensionPixelSize(2131165463);
        downloadView = findViewById(R.id.download_button);
        downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the download list cancels the pending animated hide and instead hides
                // the button plainly 500 ms later.
                DownloadUtils.startDownloadListActivity(ChromeActivity.this);
                handler.removeCallbacks(hideDownloadRunnable);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        downloadView.setVisibility(View.GONE);
                    }
                }, 500);
            }
        });
        // In portrait with the overview hidden, the button flies into the bottom-bar download menu.
        // Otherwise, or when that fails, it slides down by downloadMargin over 500 ms and then
        // becomes GONE.
        hideDownloadRunnable = new Runnable() {
            @Override
            public void run() {
                // Portrait here comes from the configuration, unlike the fullscreen controls,
                // which compare screen width and height.
                boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                if (isPortrait && !isOverviewVisible()) {
                    if (animateDownloadToMenu())
                        return;
                }

                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(downloadView, "translationY", 0, downloadMargin);
                objectAnimator.setDuration(500);
                objectAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        downloadView.setVisibility(View.GONE);
                    }
                });
                objectAnimator.start();
            }
        };

        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("action_download_start".equals(action)) {
                    // Every start removes any pending hide and posts a fresh one, so several
                    // downloads started close together keep the button up until 3000 ms after the
                    // last.
                    handler.removeCallbacks(hideDownloadRunnable);
                    handler.postDelayed(hideDownloadRunnable, 3000);

                    downloadView.setVisibility(View.VISIBLE);
                    // Slides the button up from downloadMargin to its resting place over 500 ms.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(downloadView, "translationY", downloadMargin, 0);
                    objectAnimator.setDuration(500);
                    objectAnimator.start();
                } else {
                    // Only the finish action can reach this branch, because the filter registers
                    // just the two actions; the extra carries the path of the finished file.
                    String downloadId = intent.getStringExtra("browser.download.extra_file_path");
                    showDownloadSnackbar(downloadId);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter("action_download_start");
        intentFilter.addAction("action_download_finish");
        // Registered with the local broadcast manager, so only broadcasts sent inside this app
        // arrive; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, intentFilter);
    }


    private WebViewHelper webViewHelper;
    private BottomBarSwitcher bottomBarController;
    private AnimationHelper animationHelper;
    public WebViewHelper getWebViewHelper() {
        return webViewHelper;
    }
    protected HomeView homeView;
    private View backgroundView;
    private BottomBarLayout bottomBarLayout;
    private WebBottomBar webBottomBar;
    private HomeBottomBar homeBottomBar;
    /**
     * Creates the home container with callbacks that route its window requests, URL clicks and
     * toolbar toggles back into this activity and the current tab. The container gets the saved
     * state after the HomeView wrapper exists. setupBottomBar later reads the bottom bar from it.
     */
    private void setupHomeView() {
        HomeCallback homeCallback = new HomeCallback() {
            @Override
            public boolean onCreateWindow(WebView webView, boolean dialog,
                                          boolean isUserGesture, Message resultMsg) {
                // The current tab is passed along so the new window can be tied to the page that
                // asked for it.
                return WindowHelper.createWindow(ChromeActivity.this,
                        getCurrentTab(), webView, dialog, resultMsg);
            }

            @Override
            public void onCloseWindow(WebView wv) {
                WindowHelper.closeWindow(wv);
            }

            @Override
            public void onRequestFocus(WebView wv) {
                WindowHelper.requestFocus(wv);
            }

            @Override
            public void onUrlSelected(String url) {
                openUrlWithHeaders(url, null);
            }

            // Hiding the toolbar outside night-read mode switches to dark status-bar icons and a
            // transparent strip behind them. The content background becomes black only when the
            // toolbar is hidden in night-read mode, and is white otherwise.
            @Override
            public void setToolbarVisible(boolean toolbarVisible) {
                controlContainer.setVisibility(toolbarVisible ? View.VISIBLE : View.GONE);
                if (!toolbarVisible && !BrowserPreferences.getInstance().isNightReadMode()) {
                    StatusBarUtils.setStatusBarDarkMode(ChromeActivity.this, true);
                    backgroundView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    StatusBarUtils.setStatusBarDarkMode(ChromeActivity.this, false);
                }

                if (!toolbarVisible && BrowserPreferences.getInstance().isNightReadMode()) {
                    contentContainer.setBackgroundColor(Color.BLACK);
                } else {
                    contentContainer.setBackgroundColor(Color.WHITE);
                }
            }

            @Override
            public void showServerSites(Context context, ArrayList<ServerSite> list) {
                // Sites that are null, have no site item or have an empty link are skipped.
                // Example: three sites, one with an empty link, yield a two-URL array.
                List<String> url_List = new ArrayList<>();
                if (list != null) {
                    for (ServerSite serverSite : list) {
                        if (serverSite != null) {
                            ServerSite.SiteItem site = serverSite.site;
                            if (site != null && !TextUtils.isEmpty(site.linkUrl)) {
                                url_List.add(QuicklinkUtils.validateUrl(context, serverSite.site.linkUrl));
                            }
                        }
                    }
                }
                String[] url_Array = new String[url_List.size()];
                Intent intent = new Intent(context, AddQuickLinkMoreActivity.class);
                intent.putExtra("quicklink_added", true);
                intent.putExtra("only_show_bookmark_part", true);
                intent.putExtra("key_sites", url_List.toArray(url_Array));
                // NEW_TASK lets the start work from any context passed in, not just an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

                LogUtil.d("ChromeActivity", "handleQuickLinkAddButton");
            }

            // A null URL, an empty URL or a missing tab is ignored. A real navigation sets
            // AnalyticsConfig.openedFromQuickLink, which updateToolbarForTab reads and then clears.
            @Override
            public void openUrlWithHeaders(String url, Map<String, String> map) {
                LogUtil.d("ChromeActivity", "MiuiHomeActivity.loadUrlFromMiuiHome()" + url);
                if (url == null) {
                    return;
                }
                // An empty URL with a tab present is dropped without setting the quick-link
                // marker.
                final Tab tab = getCurrentTab();
                if (tab != null && !url.isEmpty()) {
                    AnalyticsConfig.openedFromQuickLink = true;
                    LoadUrlParams params = new LoadUrlParams(url);
                    params.setExtraHeaders(map);
                    // The flag value and the quick-link referrer go with the navigation unchanged;
                    // updateToolbarForTab later looks at the tab's referrer.
                    params.setFlags(33554437);
                    tab.setReferrer("quicklink");
                    tab.navigate(params);
                }
            }
        };

        HomeContainer miuiHome = HomeContainerFactory.createContainer(this, homeCallback);
        homeView = new HomeView(ChromeActivity.this, miuiHome);
        // onCreate runs after HomeView is built around the container, and receives the activity's
        // saved state.
        miuiHome.onCreate(getSavedState());
    }

    /**
     * Makes the toolbar tall enough to extend under the status bar. Example: 168 px without shadow
     * plus a 72 px status bar gives 240 px. The background strip behind the status bar is sized to
     * exactly the status-bar height.
     */
    private void applyStatusBarPadding() {
        int statusBarHeight = StatusBarUtils.getStatusBarHeight(AppContextHolder.getAppContext());
        ToolbarPhone toolbarPhone = (ToolbarPhone) findViewById(2131297275);
        if (toolbarPhone != null) {
            StatusBarUtils.adjustForStatusBar(toolbarPhone);
            toolbarPhone.getLayoutParams().height = toolbarPhone.getToolbarHeightWithoutShadow() + statusBarHeight;
        }
        findViewById(R.id.control_container_background).getLayoutParams().height = statusBarHeight;
    }

    private ToolbarManager toolbarManager;
    protected ToolbarController toolbarController;
    private ToolbarControlContainer controlContainer;

    /**
     * Also true until onFirstDraw creates the controller.
     */
    public boolean isToolbarInNormalMode() {
        return toolbarController != null ? toolbarController.isNormalMode() : true;
    }

    protected ChromeMenu menuController;

    private WebBarAnimator webBarAnimator;
    @Override
    protected final void initLayout() {
        long startMS = SystemClock.elapsedRealtime();

        applyWindowFlags();
        onPreCreate();

        int layoutId = getToolbarLayoutId();
        int layoutContainerId = getToolbarContainerLayoutId();
        // If the theme found by reflection is not the default, the default is set before
        // setContentView. readThemeResId returns 0 on failure, which also leads to setTheme here.
        int themeResId = readThemeResId();
        int chromeDefaultTheme = 2131886352;
        if (themeResId != chromeDefaultTheme) {
            setTheme(chromeDefaultTheme);
        }

        try {
            setContentView(2131493061);
        } catch (IllegalStateException e) {
            // Only the AppCompat-theme failure is rethrown with theme and configuration details
            // appended; any other IllegalStateException is rethrown unchanged.
            if (e.getMessage().contains("use a Theme.AppCompat theme")) {
                String themeDebugInfo = getThemeDebugInfo();
                throw new IllegalStateException(e.getMessage() + " | " + themeDebugInfo);
            } else {
                throw e;
            }
        }

        // The default -1 skips both stubs. A subclass that supplies a toolbar layout must also
        // supply a container layout, because both stubs are inflated together.
        if (layoutId != -1) {
            ViewStub stub = (ViewStub) findViewById(R.id.control_container_stub);
            stub.setLayoutResource(layoutId);
            controlContainer = (ToolbarControlContainer) stub.inflate();

            ViewStub bottomStub = (ViewStub) findViewById(R.id.bottom_container_stub);
            bottomStub.setLayoutResource(layoutContainerId);
            bottomStub.inflate();
        }

        long delta = SystemClock.elapsedRealtime() - startMS;

        // Runs after the stubs so the toolbar can be found. A missing toolbar is tolerated, but
        // the control container background view must exist.
        applyStatusBarPadding();
    }

    /**
     * The base class never reports an overview. Subclasses that override it change the
     * download-button animation and what onProvideAssistContent reports.
     */
    public boolean isOverviewVisible() {
        return false;
    }

    /**
     * Best effort: any exception is printed and whatever text was built up to that point is
     * returned, so building the error message cannot itself throw.
     */
    private String getThemeDebugInfo() {
        StringBuilder strBuilder = new StringBuilder();
        try {
            strBuilder.append("themeResId: " + readThemeResId());

            TypedArray typedArray = obtainStyledAttributes(androidx.appcompat.R.styleable.AppCompatTheme);
            strBuilder.append(" | AppCompatTheme: " + typedArray.toString());
            int actionBarIdx = 115;
            strBuilder.append(" | windowActionBarAttrIdx: " + actionBarIdx);

            Configuration configuration = getResources().getConfiguration();
            strBuilder.append(" | Configuration: " + configuration.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strBuilder.toString();
    }

    /**
     * Looks up getThemeResId on the runtime class through ReflectUtil and calls it. Any exception,
     * including a missing method, leaves the result at 0.
     */
    private int readThemeResId() {
        int themeResId = 0;
        try {
            Method method = ReflectUtil.getMethod(getClass(), "getThemeResId");
            if (method != null) {
                method.setAccessible(true);
            }
            themeResId = (Integer) ReflectUtil.invoke(method, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return themeResId;
    }

    /**
     * Read by initLayout only when getToolbarLayoutId returns something other than -1.
     */
    protected int getToolbarContainerLayoutId() {
        return -1;
    }

    private void onPreCreate() {
    }
    @Override
    protected void onPreInit() {
        super.onPreInit();
        updateInputLocale();
    }

    /**
     * Inflates the stub on first use and caches the result. Inflating removes the stub from the
     * view tree, so later calls depend on the cached field. This returns null if the stub is
     * missing and nothing was inflated before.
     */
    public QuickInputView getQuickInputView() {
        if (quickInputView == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.quick_input_layout);
            if (stub != null) {
                quickInputView = (QuickInputView) stub.inflate().findViewById(R.id.quick_input);
            }
        }
        return quickInputView;
    }
    public ToolbarController getToolbarController() {
        return toolbarController;
    }

    /**
     * Paired by showCustomView and hideCustomView so the screen stays on only while a page's
     * fullscreen view is up.
     */
    private void setKeepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private QuickInputView quickInputView;
    /**
     * Collects the language part of every enabled keyboard subtype, keeping the first occurrence
     * of each. Example: subtypes en_US, en_GB and hi give [en, hi]. It then compares the current
     * subtype's language with the app locale, ignoring case.
     */
    private void updateInputLocale() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        List<InputMethodInfo> inputMethodInfoList = inputMethodManager.getEnabledInputMethodList();
        List<String> keyboardLanguageList = new ArrayList<String>();
        for (InputMethodInfo imi : inputMethodInfoList) {
            List<InputMethodSubtype> inputMethodSubTypes = inputMethodManager.getEnabledInputMethodSubtypeList(imi, true);
            for (InputMethodSubtype ims : inputMethodSubTypes) {
                if (ims.getMode().equals("keyboard")) {
                    String language = ims.getLocale();
                    // The language is the text before the first underscore of the subtype's locale
                    // tag.
                    String[] tokens = language.split("_");
                    if (!keyboardLanguageList.contains(tokens[0])) {
                        keyboardLanguageList.add(tokens[0]);
                    }
                }
            }
        }
        InputMethodSubtype imSubType = inputMethodManager.getCurrentInputMethodSubtype();
        Locale appLocale = Locale.getDefault();
        if (imSubType != null) {
            String tag = imSubType.getLocale();
            if (tag != null && appLocale != null) {
                String[] tokens = tag.split("_");
                if (appLocale.getLanguage().equalsIgnoreCase(tokens[0])) {
                    // Same language for input method and application
                }
            }
        }
    }

    @Override
    public void onRotationChanged(int orientation) {
        if (toolbarManager != null) {
            toolbarManager.onConfigurationChanged(getResources().getConfiguration());
        }
    }

    public ViewGroup getContentContainer() {
        return contentContainer;
    }

    @Override
    public void onLayoutReady() {
        super.onLayoutReady();
    }

    private int lastOrientation;

    @Override
    public void onSecondaryInit() {
        super.onSecondaryInit();
        // handleNewIntent relies on this handler, so new intents are expected only after secondary
        // init has run.
        intentHandler = new LauncherHelper(createBrowserCallback(),
                getPackageName());
    }

    protected LauncherHelper intentHandler;
    public boolean onInterceptKey(KeyEvent event) {
        return false;
    }
    /**
     * The base onOpenLink ignores links. onSearch hands the query to whichever app handles a web
     * search intent.
     */
    protected LauncherHelper.Callbacks createBrowserCallback() {
        return new LauncherHelper.Callbacks() {
            @Override
            public void onOpenLink(
                    String url,
                    String packageName,
                    String originalUrl,
                    LauncherHelper.LaunchTarget launchTarget,
                    String searchWord,
                    int searchCode,
                    boolean isWebshortcuts,
                    Intent intent) {
            }

            @Override
            public void onSearch(String query, String packageName) {
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, query);
                startActivity(intent);
            }
        };
    }
    @Override
    public void onPostStart() {
        super.onPostStart();
        DefaultBrowserSettingHelper.checkOnResume(ChromeActivity.this);
        onBeforeResume();
        Tab tab = getCurrentTab();
        if (tab != null) {
            tab.showFromUser();
        }
        signInSilently(
                new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        LogUtil.w("Sign_In", "in resume，succeed to silent sign in......");
                    }

                    @Override
                    public void onFailure() {
                        LogUtil.w("Sign_In", "in resume，fail to silent sign in......");
                    }
                });
        // Null until setupBottomBar has created the toolbar manager.
        if (getToolbarManager() != null)
            getToolbarManager().onResume();
    }

    /**
     * setupHomeView must come before setupBottomBar, which reads homeView's bottom bar.
     * setupBottomBar also dereferences toolbarController, webBarAnimator and backgroundView,
     * which onFirstDraw assigns, so that must have run first.
     */
    @Override
    public void onCoreInit() {
        super.onCoreInit();
        setupHomeView();
        setupBottomBar();
        setupDownloadButton();
        animationHelper = new AnimationHelper();
    }

    @Override
    public void onBrowserReady() {
        onBeforePause();
        Tab tab = getCurrentTab();
        if (tab != null) {
            tab.hide();
        }
        super.onBrowserReady();
        if (isFullscreen()) {
            hideCustomView();
        }
        if (getToolbarManager() != null) {
            getToolbarManager().onPause();
        }
    }

    @Override
    public void onSettled() {
        Tab tab = getCurrentTab();
        if (tab != null && !hasWindowFocus()) {
            tab.hide();
        }
        super.onSettled();
    }

    public PermissionRequester getPermissionStatus() {
        return permissionHelper;
    }
    private boolean pendingWindowFlagsUpdate;
    /**
     * The hardware-acceleration flag is added before setContentView, and the pending flag tells
     * onAttachedToWindow to rebind the window manager once with hardware acceleration on.
     */
    private void applyWindowFlags() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        pendingWindowFlagsUpdate = true;
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag is cleared first, so the window manager is rebound only once per
        // applyWindowFlags call, even if the window is attached again later.
        if (pendingWindowFlagsUpdate) {
            pendingWindowFlagsUpdate = false;

            // Rebinds with the window's current token and the component name, passing true for
            // hardware acceleration.
            getWindow().setWindowManager(getWindow().getWindowManager(), getWindow().getAttributes().token,
                    getComponentName().flattenToString(), true);
        }
    }

    /**
     * Teardown order: tab observers and page-info provider first, then toolbar, tab selector and
     * permissions, then fullscreen exit while the decor view still exists. After that come the
     * listeners added in onFirstDraw and the registry entries, and super.onDestroy last.
     * hideCustomView is called unconditionally and does nothing when not fullscreen.
     */
    @Override
    @SuppressLint("NewApi")
    protected final void onDestroy() {
        // Observers are detached before the selector is destroyed, so no tab event can reach this
        // activity during teardown.
        if (tabModelObserver != null) {
            tabModelObserver.detachObservers();
            tabModelObserver = null;
        }
        unregisterTabInfoProvider();

        if (toolbarManager != null) {
            toolbarManager.destroy();
            toolbarManager = null;
        }

        SlotHolder incognitoTabModelSelector = getTabModelSelector();
        if (incognitoTabModelSelector != null) {
            incognitoTabModelSelector.destroy();
        }

        if (permissionManager != null) {
            permissionManager.destroy();
            permissionManager = null;
        }

        hideCustomView();
        AccessibilityManager accessibilityManager =
                (AccessibilityManager) getBaseContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        accessibilityManager.removeAccessibilityStateChangeListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            accessibilityManager.removeTouchExplorationStateChangeListener(touchExplorationListener);
        }

        if (homeView != null) {
            homeView.destroy();
        }
        if (quickInputView != null) {
            quickInputView.unregisterListeners();
        }
        DefaultBrowserSettingHelper.dismissDialog(true);
        ObserverManager.unregister(NightModeListener.class, this);
        ObserverManager.unregister(StatusBarListener.class, this);
        ServiceManager.unregisterService(CustomViewHandler.class);
        ServiceManager.unregisterService(SettingsListener.class);
        if (webBarAnimator != null) {
            webBarAnimator.unregister();
        }
        if (toolbarController != null) {
            toolbarController.unregisterListener();
        }
        if (bottomBarController != null) {
            bottomBarController.reset();
        }
        SingletonHelper.warmUp();
        TranslatePopup.getInstance().release();
        if (downloadReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    /**
     * The last chance for a subclass to consume a back press before the default action.
     */
    public abstract boolean shouldInterceptBack();

    /**
     * Returns true only when a prompt exists and was showing, so onBackPressed stops there.
     */
    public boolean dismissGeolocationPrompt() {
        if (geolocationPrompt != null && geolocationPrompt.isShowing()) {
            geolocationPrompt.hide();
            return true;
        }

        return false;
    }

    @Override
    public final void onBackPressed() {
        if (isFullscreen()) {
            hideCustomView();
            return;
        }

        // This check runs only once homeView has been created in onCoreInit.
        if (homeView != null && homeView.getMiuiHome().canGoBack()) {
            return;
        }

        if (menuController != null) {
            if (menuController.handleBackPress()) {
                return;
            }
        }

        if (dismissGeolocationPrompt()) {
            return;
        }

        if (shouldInterceptBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onAccessibilityStateChanged(boolean b) {
        updateAccessibility();
    }

    private GeolocationPermissionsPrompt geolocationPrompt;
    protected ToolbarManager getToolbarManager(){
        return toolbarManager;
    }

    public ToolbarPhone getToolbarPhone() {
        // Expects the toolbar manager to exist, that is, setupBottomBar has run.
        return (ToolbarPhone) getToolbarManager().getToolbarLayout();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onProvideAssistContent(AssistContent outContent) {//do not save url while the overview shows
        // With no current tab, or while an overview is visible, nothing is set and the assist
        // content carries no web URI.
        Tab currentTab = getCurrentTab();
        if (currentTab != null && !isOverviewVisible()) {
            outContent.setWebUri(Uri.parse(currentTab.getUrl()));
        }
    }

    /**
     * Handles the --restart-- action by finishing, starting ChromeTabbedActivity in a new task and
     * then killing this process. The start request is sent before the kill so the relaunch still
     * happens. Returns false for every other action.
     */
    private boolean handleRestartIntent(Intent intent) {
        String action = intent.getAction();
        if ("--restart--".equals(action)) {
            finish();
            Intent relauncher = new Intent(this.getApplicationContext(), ChromeTabbedActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(relauncher);
            LogUtil.i("Browser", "browser restart");
            android.os.Process.killProcess(android.os.Process.myPid());
            return true;
        }
        return false;
    }

    @Override
    public void handleNewIntent(Intent intent) {
        // Order: restart check, then the launcher helper's intercept, then its general handling;
        // each earlier step can end processing.
        super.handleNewIntent(intent);
        if (handleRestartIntent(intent)) {
            return;
        }
        if (intentHandler.interceptIntent(this, intent)) {
            return;
        }
        intentHandler.handleIntent(this, intent);
    }

    private void onBeforeResume() {
    }

    private void onBeforePause() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (toolbarManager != null) {
            toolbarManager.onConfigurationChanged(newConfig);
        }

        if (toolbarController != null && getCurrentTab() != null) {
            toolbarController.onConfigurationChanged(newConfig, getCurrentTab().getCurrentView());
        }
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        Tab currentTab = getCurrentTab();
        // Returns early without a tab; nothing else is done with the menu here.
        if (currentTab == null) return;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && onMenuItemSelected(item.getItemId(), true)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMultiWindowModeChanged(boolean active, Configuration newConfig) {
        super.onMultiWindowModeChanged(active, newConfig);
        // Passes the multi-window change to every listener registered through ObserverManager.
        ObserverManager.getCallBackInterface(IMultiWindowModeChanged.class).onMultiWindowModeChanged(active);
    }

    /**
     * Default claims every item; subclasses override to handle real ids and return false for the
     * rest.
     */
    public boolean onMenuItemSelected(int id, boolean fromMenu) {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateAccessibility();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private BaseActivityHelper permissionManager;

    @Override
    protected void onRestart() {
        super.onRestart();
        DefaultBrowserSettingHelper.closeSettingActivity();
    }

    /**
     * Null until onLateInit creates the helper.
     */
    public WindowAndroid getPermissionDispatcher() {
        return permissionManager;
    }

    @Override
    public PermissionHandler getPermissionHandler() {
        WindowAndroid coordinator = permissionManager;
        return coordinator != null ? coordinator.getPermissionHandler() : null;
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleHelper.resume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        WindowAndroid coordinator = permissionManager;
        if (coordinator != null && coordinator.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Falls back to permissionManager without a null check, so results must arrive after
        // onLateInit.
        if (super.handleActivityResult(requestCode, resultCode, data)) {
            return true;
        }
        return permissionManager.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Like handleActivityResult, this expects the permission helper from onLateInit to exist.
        permissionManager.saveState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // lifecycleHelper is created in onFirstDraw; onResume and onPause rely on it being there.
        lifecycleHelper.pause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        Tab tab = getCurrentTab();
        if (tab == null) {
            return;
        }
        if (hasFocus) {
            tab.showFromUser();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                DefaultBrowserSettingActivity.sendCloseBroadcast();
                MiuiChooserCancelCoverActivity.closeCover();
            }
        }
    }

    @Override
    public void onResumeDelayed() {
        super.onResumeDelayed();
    }

    @Override
    public TabCreatorManager.TabCreator getTabCreator(boolean isIncognito) {
        if (SlotManager.getInstance().isEnabled()) {
            return normalTabCreator;
        }
        return isIncognito ? incognitoTabCreator : normalTabCreator;
    }

    private LifecycleHelper lifecycleHelper;
    @Override
    public void onLateInit() {
        super.onLateInit();
        getWindow().setBackgroundDrawable(createWindowBackground());

        permissionManager = new ActivityHelper(this);
        permissionManager.initialize(getSavedState());
        SingletonHelper.getInstance().getSelf();
    }

    /**
     * Inflates the bottom bar from the subclass's layout id, which must be a real layout; the
     * default -1 is not one. It then connects web and home bars through BottomBarSwitcher, hooks
     * the progress bar to the control-container background, and creates the menu and toolbar
     * manager. Finally it hands views to the toolbar controller and bar animator that onFirstDraw
     * created.
     */
    protected void setupBottomBar() {
        ToolbarControlContainer container = (ToolbarControlContainer) findViewById(R.id.content_root);
        ViewStub stub = (ViewStub) findViewById(2131296427);
        stub.setLayoutResource(getBottomBarLayoutId());
        stub.inflate();
        bottomBarLayout = (BottomBarLayout) findViewById(2131296428);
        webBottomBar = bottomBarLayout.getWebBottomBar();
        homeBottomBar = homeView.getMiuiHome().getBottomBar();
        bottomBarController = new BottomBarSwitcher(bottomBarLayout, webBottomBar, homeBottomBar);
        bottomBarLayout.setHomeBottomBar(homeBottomBar);
        // The initial bar selection follows the mode the layout already reports, before any tab
        // event arrives.
        bottomBarController.setHomeSelected(bottomBarLayout.isHomeMode());
        FlexibleProgressBar progressBar = (FlexibleProgressBar) findViewById(2131296715);
        progressBar.setControlContainer((ViewGroup) findViewById(R.id.control_container_background));
        progressBar.setController(new ProgressBarController());
        menuController = new ChromeMenu(this);
        toolbarManager = new ToolbarManager(this, bottomBarLayout, container, menuController, progressBar, null);
        // The toolbar manager is given the current configuration at once, since it receives no
        // change callback for the state it starts in.
        toolbarManager.onConfigurationChanged(getResources().getConfiguration());
        toolbarController.init(webBottomBar, container, backgroundView);
        webBarAnimator.bindViews(container, webBottomBar, progressBar);
    }

    private SlotHolder tabModelSelector;

    public SlotHolder getTabModelSelector() {
        return tabModelSelector;
    }

    /**
     * Before setTabModelSelector runs, the shared empty model stands in, so getCurrentTab and
     * closeTabIfBlank work without null checks.
     */
    public TabModel getTabModel() {
        SlotHolder tabModelSelector = getTabModelSelector();
        if (tabModelSelector == null) {
            return EmptyTabModel.getInstance();
        }
        return tabModelSelector.getCurrentModel();
    }

    public boolean onMenuKeyDown(KeyEvent event) {
        return true;
    }

    protected Drawable createWindowBackground() {
        return new ColorDrawable(CompatUtils.getColorCompat(getResources(), 2131100125));
    }

    @Override
    public void onNightModeChanged(boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setNavigationBarColor(dark ? 0xFF000000 : 0xFFFFFFFF);
            NavigationBarUtils.setLightNavigationBar(getWindow(), !dark);
        }
    }

    @Override
    public void setSecureMode(boolean secure) {
        if (secure) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public void onStatusBarChanged(int value) {
    }

    @Override
    protected View getContentView() {
        View contentView = findViewById(R.id.content_root);
        if (contentView == null) {
            contentView = super.getContentView();
        }
        return contentView;
    }

    /**
     * Inflated once against contentContainer for its layout params without attaching it; the
     * prompt gets the container through setContainer. contentContainer comes from onFirstDraw.
     */
    public GeolocationPermissionsPrompt getGeolocationPrompt() {
        if (geolocationPrompt == null) {
            geolocationPrompt = (GeolocationPermissionsPrompt) LayoutInflater.from(this)
                    .inflate(2131493017, contentContainer, false);
            geolocationPrompt.setContainer(contentContainer);
        }
        return geolocationPrompt;
    }


    public HomeView getHomeView() {
        return homeView;
    }

    public View getBottomBarLayout() {
        return bottomBarLayout;
    }

    public void hideMaskView() {
        // Detaches the overlay from whatever parent holds it; the view is kept for the next
        // showMaskView.
        View maskView = this.placeholderView;
        if (maskView != null && maskView.getParent() != null) {
            ((ViewGroup) this.placeholderView.getParent()).removeView(this.placeholderView);
        }
    }

    /**
     * Adds a translucent black layer (alpha 0x70, about 44%) as the last child of the content
     * container, so it draws over that container's other children.
     */
    public void showMaskView() {
        if (placeholderView == null) {
            placeholderView = new View(this);
        }
        placeholderView.setY(0.0F);
        placeholderView.setBackgroundColor(0x70000000);
        // Detaching first lets repeated calls move the same view without addView failing because
        // the view already has a parent.
        if (placeholderView.getParent() != null) {
            ((ViewGroup) placeholderView.getParent()).removeView(placeholderView);
        }
        contentContainer.addView(placeholderView);
    }

    public void clearWebViewFocus() {
        Tab tab = getCurrentTab();
        if (tab != null) {
            MiView webView = tab.getCurrentView();
            // The tab's view type is only known to be a MiView, so it is checked to be a View
            // before focus is read.
            if (webView != null && webView instanceof View) {
                View view = (View) webView;
                if (view.hasFocus()) {
                    view.clearFocus();
                }
            }
        }
    }

    public void onWebViewScroll(WebView webView, boolean hideBars) {
        // Scroll events before onFirstDraw has created the animator are ignored.
        WebBarAnimator animator = webBarAnimator;
        if (animator != null) {
            animator.onWebViewScroll(webView, hideBars);
        }
    }

    private AccessibilityManager.TouchExplorationStateChangeListener touchExplorationListener;

    @Override
    @SuppressLint("NewApi")
    public void onFirstDraw() {
        super.onFirstDraw();
        CurrentPageHelper.register(tabInfoProvider);

        AccessibilityManager am = (AccessibilityManager) getBaseContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        am.addAccessibilityStateChangeListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Touch exploration changes go to the same handler as accessibility state changes;
            // onDestroy removes this listener again.
            touchExplorationListener = new AccessibilityManager.TouchExplorationStateChangeListener() {
                public void onTouchExplorationStateChanged(boolean enabled) {
                    updateAccessibility();
                }
            };
            am.addTouchExplorationStateChangeListener(touchExplorationListener);
        }
        toolbarController = new ToolbarController(this);
        webBarAnimator = new WebBarAnimator(this, toolbarController);
        contentContainer = (ViewGroup) findViewById(R.id.content_container);
        backgroundView = findViewById(R.id.control_container_background);
        webBarAnimator.setBackgroundView(backgroundView);
        webViewHelper = new WebViewHelper(this);
        permissionHelper = new PermissionRequester(this);
        lifecycleHelper = new LifecycleHelper(this);
        ObserverManager.register(NightModeListener.class, this);
        ObserverManager.register(StatusBarListener.class, this);
        // The current night setting is applied now instead of waiting for a change notification.
        onNightModeChanged(BrowserPreferences.getInstance().isNightReadMode());
        BrowserPreferences.getInstance().recordBootTime();
        BookmarkSyncManager.getInstance().sync();
        BookmarkSyncManager.getInstance().startSchedule();
        HistorySyncManager.getInstance().fullSync();
        HistorySyncManager.getInstance().registerObserver();

        ServiceManager.registerService(CustomViewHandler.class, this);
        ServiceManager.registerService(SettingsListener.class, this);
    }

    protected void unregisterTabInfoProvider() {
        CurrentPageHelper.unregister(tabInfoProvider);
    }

    public void switchIncognito(boolean incognito) {
        // XOR is true only when the requested mode differs from the one selected; switching to the
        // mode already selected does nothing.
        if (incognito ^ tabModelSelector.isIncognitoSelected()) {
            onOverviewHidden();
        }
    }

    protected ViewGroup contentContainer;
    private TabListWatcher tabModelObserver;

    protected void setTabModelSelector(SlotHolder slotHolder) {
        tabModelSelector = slotHolder;
        if (tabModelObserver != null) {
            tabModelObserver.detachObservers();
        }
        // Watches the selector's tabs to drive home visibility, toolbar mode and the bottom bar. A
        // tab that shows the home view is treated as the home tab.
        tabModelObserver = new TabListWatcher(slotHolder) {
            @Override
            public void onLoadStopped(Tab tab, boolean wasLoading) {
                // Both load-end events go through scheduleDeferredInit, whose own flag keeps the
                // deferred work to one run.
                scheduleDeferredInit();
            }

            @Override
            public void onPageFinished(Tab tab) {
                scheduleDeferredInit();
            }

            @Override
            public void onShown(Tab tab) {
                // The last-home-tab preference is updated first, and only then are the toolbar,
                // mode and bottom bar brought in line with this tab.
                KvPrefs.setHomeTabInLast(tab.isHomeViewShown());
                updateToolbarForTab(tab);
                toolbarController.setMode(tab.getTabType(), tab.getCurrentView(), tab);
                // Showing a tab only turns the home view on. A non-home tab does not hide it here,
                // because onHidden of the previous tab does that.
                if (tab.isHomeViewShown()) {
                    setHomeVisible(true);
                }
                bottomBarController.setHomeSelected(tab.isHomeViewShown());
            }

            // Fullscreen mode is looked up from the URL about to load here, but from the tab's URL
            // in onContentViewChanged.
            @Override
            public void onUrlLoading(Tab tab, String url) {
                FullscreenUrlChecker fullscreenUrlChecker = FullscreenUrlChecker.getInstance();
                int mode = fullscreenUrlChecker.getFullscreenMode(url);
                // Only mode 3 changes the toolbar here, and without a content view since the page
                // has not loaded yet; other modes wait for onContentViewChanged.
                if (mode == 3) {
                    toolbarController.setMode(3, null, tab);
                }
            }

            @Override
            public void onContentViewChanged(Tab tab) {
                super.onContentViewChanged(tab);
                KvPrefs.setHomeTabInLast(tab.isHomeViewShown());
                updateToolbarForTab(tab);
                FullscreenUrlChecker fullscreenUrlChecker = FullscreenUrlChecker.getInstance();
                int mode = fullscreenUrlChecker.getFullscreenMode(tab.getUrl());
                if (mode == 3) {
                    toolbarController.setMode(3, tab.getCurrentView(), tab);
                } else {
                    toolbarController.setMode(tab.getTabType(), tab.getCurrentView(), tab);
                }
                // Unlike onShown, this sets home visibility both ways, because one tab's content
                // can switch between home and a page.
                setHomeVisible(tab.isHomeViewShown());
                bottomBarController.setHomeSelected(tab.isHomeViewShown());
            }

            @Override
            public void onHidden(Tab tab) {
                // Only a tab that was showing home turns the home view off when hidden.
                if (tab.isHomeViewShown()) {
                    setHomeVisible(false);
                }
            }

            @Override
            public void onNavigationRequested(Tab tab, LoadUrlParams params, int navigationType) {
                // Any navigation closes a showing geolocation prompt, since it belonged to the
                // page being left.
                dismissGeolocationPrompt();
            }
        };
    }

    private boolean deferredStartupPosted;

    /**
     * Runs the deferred init at most once per activity. The flag is checked again inside the
     * runnable because many page and load events can each post one within the 1000 ms window
     * before the first sets it. Returning false from the idle handler removes it after one run, so
     * onPreInit and updateInputLocale run one more time when the queue is next idle.
     */
    private void scheduleDeferredInit() {
        if (!deferredStartupPosted) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Repeats the outer check because several posted runnables may be waiting, and
                    // also skips the work if the activity finished during the delay.
                    if (!deferredStartupPosted && !(isFinishing() || isActivityDestroyed())) {
                        deferredStartupPosted = true;
                        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                            @Override
                            public boolean queueIdle() {
                                onPreInit();
                                return false;
                            }
                        });
                    }
                }
            }, 1000);
        }
    }

    private void setHomeVisible(boolean show) {
        // Showing home also clears the strip behind the status bar to transparent; hiding calls
        // hideAll and leaves that colour alone.
        if (show) {
            homeView.getMiuiHome().show();
            backgroundView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            homeView.getMiuiHome().hideAll();
        }
    }

    /**
     * Only the home tab, marked by isHomeViewShown, runs the prompt logic. The score dialog
     * goes first. If it is not shown, the first unshown default-browser placement wins in this
     * order: 3 on first open (a one-shot that clears its pref), 1 after a full-score click, 2 when
     * a quick-link navigation (openedFromQuickLink set by openUrlWithHeaders) comes back through a redirect
     * with a referrer, and 4 for the download guide. placeType stays 0 when none applies and is
     * still passed on.
     */
    private void updateToolbarForTab(Tab tab) {
        if (tab.isHomeViewShown()) {
            boolean clickSport = ScoreDialog.isFullPlaceClicked();
            boolean show = maybeShowScoreDialog(tab);
            if (!show && !DefaultBrowserHelper.isLegacySettingsNeeded(ChromeActivity.this)) {
                boolean firstOpenForDefaultBrowser = KvPrefs.isFirstOpenForDefaultBrowser();
                int placeType = 0;
                String referrer = "";
                // isPlaceShown keeps each placement to its own showing; the first-open flag is
                // cleared as soon as placement 3 is chosen.
                if (firstOpenForDefaultBrowser && !DefaultBrowserSettingHelper.isPlaceShown(3)) {
                    KvPrefs.setFirstOpenForDefaultBrowser(false);
                    placeType = 3;
                    referrer = "window_first";
                    tab.setReferrer("");
                } else if (clickSport && !DefaultBrowserSettingHelper.isPlaceShown(1)) {
                    placeType = 1;
                    referrer = "window_5star";
                } else if (AnalyticsConfig.openedFromQuickLink && !TextUtils.isEmpty(tab.getReferrer()) && tab.isRedirecting() && !DefaultBrowserSettingHelper.isPlaceShown(2)) {
                    placeType = 2;
                    referrer = "window_back";
                } else if (KvPrefs.isShowDefaultBrowserGuideForDownload() && !DefaultBrowserSettingHelper.isPlaceShown(4)) {
                    placeType = 4;
                    referrer = "download_click";
                }
                // The analytics referrer is set only when a placement was chosen;
                // showDialogIfNeeded is called in every case.
                if (placeType > 0) {
                    AnalyticsConfig.setReferrer(referrer);
                }
                boolean isShowDialog = DefaultBrowserSettingHelper.showDialogIfNeeded(ChromeActivity.this, placeType);
                // The full-score click is cleared only when placement 1 actually showed, so a
                // dialog that did not appear is tried again on the next home update.
                if (placeType == 1 && isShowDialog) {
                    ScoreDialog.setFullPlaceClicked(false);
                }
            }
            // On the home tab the floating download button is cancelled and hidden at once, with
            // no animation.
            handler.removeCallbacks(hideDownloadRunnable);
            downloadView.setVisibility(View.GONE);
            trackVoiceSearch();
            // Cleared here so the openedFromQuickLink set by openUrlWithHeaders only influences the first
            // home-tab update after that navigation.
            AnalyticsConfig.openedFromQuickLink = false;
        }
        // Non-home tabs always show the toolbar; a home tab shows it only when the home container
        // reports isHomeTab.
        controlContainer.setVisibility(!tab.isHomeViewShown() || homeView.getMiuiHome().isHomeTab() ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false when the home container already shows a dialog. It also returns false for a
     * tab that is neither redirecting nor opened from an external app; a null tab skips that
     * check. Otherwise the time and score gate decides.
     */
    private boolean maybeShowScoreDialog(Tab tab) {
        if (homeView.getMiuiHome().isShowingDialog()) {
            return false;
        }
        if (tab != null && !tab.isRedirecting() && tab.getOpenType() != TabModel.OpenReason.FROM_EXTERNAL_APP) {
            return false;
        }
        if (!shouldShowScoreDialog()) {
            return false;
        }
        ScoreDialog.showDialog("home_page", this);
        return true;
    }

    // The score dialog is offered at most once every 30 days and not after a five-star score.
    private boolean shouldShowScoreDialog() {
        // Only ModeConfig mode 1 allows the dialog, and a stored score of 5 blocks it for good.
        if (ModeConfig.getMode() != 1) {
            return false;
        }
        if (ScoreDialog.getExplorerScore() == 5) {
            return false;
        }
        // 2592000000 ms is 30 x 24 x 3600 x 1000. Example: a dialog last shown 31 days ago passes,
        // while one shown 29 days ago does not.
        return System.currentTimeMillis() - ScoreDialog.getLastShowTime() > 2592000000L;
    }

    /**
     * Uses the same gate as the home prompt. Returns false when the dialog is not shown, so the
     * caller must then run its own exit path, because onDismiss will not be called.
     */
    public boolean showScoreDialogOnExit(Runnable onDismiss) {
        if (!shouldShowScoreDialog()) {
            return false;
        }
        ScoreDialog.showDialogWithListener("close_app", this, onDismiss);
        return true;
    }

    public void onInitSecondary() {
    }

    public void onOverviewHidden() {
    }

    public void onTabChanged(Tab tab) {
    }

    private TabCreatorManager.TabCreator normalTabCreator;
    private GoogleSignInPresenter signInManager;

    /**
     * The presenter is created on first use. A silent sign-in is attempted only when the last
     * sign-in type is 1 and no account is signed in; otherwise the callback is never called.
     */
    public void signInSilently(ResultCallback callback) {
        if (signInManager == null)
            signInManager = new GoogleSignInPresenter(this, null);
        if (BrowserPreferences.getInstance().getLastSignInType() == 1) {
            if (!AccountUtils.isSignedIn(this)) {
                signInManager.silentSignIn(callback);
            }
        }
    }

    private void trackVoiceSearch() {
        Analytics.track("imp_voice_search");
    }

    public void closeTabIfBlank(Tab t) {
        // Closes the tab through the current model only when it is a blank page; a null tab is
        // ignored.
        if (t != null && t.isBlankPage()) {
            getTabModel().closeTab(t);
        }
    }

    /**
     * A list, not a set: adding a view twice needs two removes, and each remove takes out one
     * occurrence.
     */
    private List<View> viewsObscuringAllTabs = new ArrayList<>();

    public void addViewObscuringAllTabs(View view) {
        viewsObscuringAllTabs.add(view);
    }

    public void removeViewObscuringAllTabs(View view) {
        viewsObscuringAllTabs.remove(view);
    }

    protected int getToolbarLayoutId() {
        return -1;
    }
    protected int getBottomBarLayoutId() {
        return -1;
    }
    /**
     * Expects setTabModelSelector to have run; the tab info provider below uses a null-guarded
     * form of this check.
     */
    public boolean isIncognito() {
        return tabModelSelector.isIncognitoSelected();
    }

    protected boolean shouldHandleSwipe() {
        return false;
    }

    /**
     * Picks the creator for the selector's current mode, subject to getTabCreator's SlotManager
     * override.
     */
    public TabCreatorManager.TabCreator getCurrentTabCreator() {
        return getTabCreator(getTabModelSelector().isIncognitoSelected());
    }

    /**
     * Page info exposed through CurrentPageHelper; registered in onFirstDraw and removed by
     * unregisterTabInfoProvider during onDestroy. It always reports unavailable, builds search
     * URLs from the selected search engine, and returns empty strings when there is no tab.
     */
    private CurrentPageHelper.PageInfoSource tabInfoProvider = new CurrentPageHelper.PageInfoSource() {
        @Override
        public boolean isIncognito() {
            return tabModelSelector != null ? tabModelSelector.isIncognitoSelected() : false;
        }

        @Override
        public String evaluate(String text) {
            return BrowserPreferences.getInstance().getSearchEngineInstance().getSearchUrl(text);
        }

        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public String getTitle() {
            return getCurrentTab() != null ? getCurrentTab().getTitle() : "";
        }

        @Override
        public String getUrl() {
            return getCurrentTab() != null ? getCurrentTab().getUrl() : "";
        }
    };

    /**
     * Resolves through getTabModel, so before a selector is set this asks the empty model.
     */
    public Tab getCurrentTab() {
        return TabUtils.getCurrentTab(getTabModel());
    }

    public void setNormalAndIncognitoTabs(TabCreatorManager.TabCreator mainCreator,
                                          TabCreatorManager.TabCreator incogCreator) {
        // Both creators are stored as given; getTabCreator chooses between them on each call.
        normalTabCreator = mainCreator;
        incognitoTabCreator = incogCreator;
    }

    private void updateAccessibility() {
    }
}
