/*
 * Builds and drives the browser home page's grid of quick links as a fragment. onCreate inflates a
 * scroll view, adds a TopQuickLinksPanel to it and posts message 2, so the main-thread handler
 * fills the grid from QuickLinksDataProvider; the provider's data observer later posts reloads
 * unless the grid is being edited. A long press enters edit mode, where items can be dragged
 * through a floating copy or removed with their close buttons. Leaving edit mode either drops
 * those edits by reloading or writes the new order and deletions back through syncSiteOrder.
 * Clicks open a site, a single-item folder's site or a FolderView overlay, and exposure trackers
 * report impressions, while an optional download guide is laid over the grid with the fifth and
 * later items animated aside. Flags such as editMode, dragging, childTouchEnabled and nightMode
 * are shared by the page and its inner panels.
 */
package miui.globalbrowser.homepage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import miui.globalbrowser.common.system.DeviceFlags;
import miui.globalbrowser.common.system.MiuiSdkUtil;
import miui.globalbrowser.common.util.ActivityUtils;
import miui.globalbrowser.common.util.GlobalContext;
import miui.globalbrowser.common.util.LocaleUtils;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.StatusBarUtils;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.fragment.BaseFragment;
import miui.globalbrowser.common_business.intent.BrowserLauncher;
import miui.globalbrowser.common_business.intent.DeviceInfo;
import miui.globalbrowser.common_business.intent.IoThreadHelper;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.event.listener.NightModeListener;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;
import miui.globalbrowser.common_business.theme.night.NightModeManager;
import miui.globalbrowser.homepage.animation.CubicBezierInterpolator;
import miui.globalbrowser.homepage.provider.QuickLinksDataProvider;
import miui.globalbrowser.homepage.provider.ServerGrid;
import miui.globalbrowser.homepage.provider.ServerSite;
import miui.globalbrowser.homepage.quicklinks.QuickLinksDataCrudHelper;
import miui.globalbrowser.homepage.link.SiteLinkResolver;
import miui.globalbrowser.homepage.util.ViewExposureTracker;
import miui.globalbrowser.homepage.view.EditModeBarView;
import miui.globalbrowser.homepage.view.FolderView;
import miui.globalbrowser.homepage.view.QuickLinkView;
import miui.globalbrowser.homepage.view.quicklink.QuickLinkContainerView;
import miui.globalbrowser.homepage.view.quicklink.QuickLinkDragHelper;
import miui.globalbrowser.homepage.view.quicklink.QuickLinkScrollView;

/**
 * The fragment is its own click, long-click, scroll, drag-touch and night-mode handler, so every
 * quick link view, close button and the panel itself route their events back into onClick,
 * onLongClick and the touch overrides of TopQuickLinksPanel. It is built with a HomeController and
 * keeps the controller's activity, which the guide, the visible-frame measurement and link
 * launching use.
 */
@SuppressLint("ValidFragment")
public class BrowserQuickLinksPage extends BaseFragment implements View.OnClickListener, View.OnLongClickListener, QuickLinkScrollView.ScrollViewListener, QuickLinkDragHelper.IQuickLinkTouchHandler, NightModeListener {
    private FrameLayout folderContainer;
    private TopQuickLinksPanel topPanel;
    private BottomQuickLinksPanel bottomPanel;
    private QuickLinkScrollView scrollView;
    private QuickLinkContainerView containerView;
    private EditModeBarView editModeBar;
    private FolderView folderView;
    private DownloadGuideView downloadGuide;
    /**
     * Title bar height in pixels, read in onCreate. Touch handlers subtract it from raw screen Y,
     * together with the panel's and scroll view's tops, and add the scroll offset to map a finger
     * position into panel coordinates.
     */
    int titleBarHeight;
    private int webViewTop;
    /**
     * Set when a drag moves an item or a close button removes one, and cleared on entering edit
     * mode. exitEditMode(true) reloads stored sites only when it is set, so a cancel with no
     * changes leaves the grid alone.
     */
    private boolean needsRefresh;
    /**
     * While true the data observer posts no reloads, clicks on plain sites open nothing, and
     * loadSites builds views with close buttons.
     */
    private boolean editMode;
    /**
     * True from the long press that creates the floating copy until the finger lifts. onLongClick
     * starts no new drag while it is set, and placeDraggedView acts only while it is set.
     */
    private boolean dragging;
    private boolean nightMode;
    /**
     * When false the top panel intercepts every event and handles it in its own onTouchEvent, and
     * the bottom panel intercepts too while editing. onLongClick clears it to start a drag;
     * ACTION_UP and ACTION_CANCEL restore it.
     */
    private boolean childTouchEnabled;
    private boolean landscape;
    private boolean homeCardEnabled;
    /**
     * True only on API level 21. There over-scroll is switched off for good in onCreate; on other
     * levels it is switched off during a drag and back to always when the drag ends.
     */
    private boolean isLollipop;
    private boolean resumed;
    /**
     * Ids removed in edit mode, in two forms: a plain site's siteId, or a folder id and an item's
     * siteId joined by an underscore. syncSiteOrder consumes them and the cancel path clears them.
     */
    private ArrayList<String> removedIds;
    private ArrayList<ServerSite> sites;
    private boolean shown;
    private boolean reservedFlag;
    /**
     * Reused by the top panel's onMeasure to receive the decor view's visible display frame, whose
     * width becomes the measured panel width.
     */
    private final Rect visibleFrame;
    /**
     * Each view removed with its close button, mapped to its child index at the moment of removal.
     * The linked map keeps removal order, which reportMove relies on when it restores them.
     */
    private Map<QuickLinkView, Integer> removedViews;
    /**
     * Snapshot of the panel's children taken on entering edit mode, compared by reportMove with
     * the order at exit.
     */
    private List<QuickLinkView> originalOrder;
    private Runnable showGuideRunnable;
    /**
     * Main-looper handler with these message codes: 1 reloads the top grid, 2 reloads it and then
     * falls into 4, 3 runs one auto-scroll step, 4 refreshes the bottom grid, 5 loads the bottom
     * grid when the bottom panel is enabled.
     */
    private Handler handler;
    private DataSetObserver dataObserver;
    private HomeController homeController;
    private Activity activity;

    private void onEditStateChanged(boolean z) {
    }
    /**
     * Attached here means the guide exists and currently has a parent; the public guide methods
     * and the alpha handling in loadSites check this first.
     */
    private boolean isDownloadGuideAttached() {
        FrameLayout guide = this.downloadGuide;
        return (guide != null) && (guide.getParent() != null);
    }
    /**
     * The guide is prepared at once but animated in 1000 ms later. shouldHandleBack and onDestroy
     * drop the pending runnable, so a guide dismissed before then never animates in.
     */
    private void showDownloadGuide() {
        DownloadGuideView guide = getDownloadGuide();
        this.downloadGuide = guide;
        if (guide == null) {
            return;
        }
        // When the guide declines to show it is still kept in the field but never attached, so
        // isDownloadGuideAttached stays false.
        if (!guide.shouldShowGuide()) {
            return;
        }
        // Attaching happens before the delay, so the guide already counts as attached and
        // loadSites creates items from index 8 on at zero alpha.
        this.downloadGuide.attachToWindow();
        this.handler.postDelayed(this.showGuideRunnable, 1000L);
    }
    /**
     * Unlike the back path, this dismisses at once without animation, first putting every panel
     * child back at full alpha because onVisibilityChanged may have faded those from index 8 on.
     * It runs after a site inside the guide is clicked.
     */
    private void hideDownloadGuide() {
        if (isDownloadGuideAttached()) {
            int i2 = 0;
            while (i2 < this.topPanel.getChildCount()) {
                this.topPanel.getChildAt(i2).setAlpha(1.0f);
                i2++;
            }
            this.downloadGuide.dismiss();
        }
    }
    /**
     * Leaves the guide attached and only tells it that it may not show; updateDownloadGuide and
     * refreshVipState flip the same switch.
     */
    public void dismissDownloadGuide() {
        if (isDownloadGuideAttached()) {
            this.downloadGuide.setCanShow(false);
        }
    }
    public void updateDownloadGuide(boolean canShow) {
        if (isDownloadGuideAttached()) {
            this.downloadGuide.setCanShow(canShow);
        }
    }
    /**
     * Creates the guide once on the host activity and wires its callbacks: Got it animates it
     * away, visibility changes fade the panel items under it, and a site click inside it is
     * handled like a grid click before the guide is removed.
     */
    private DownloadGuideView getDownloadGuide() {
        if (this.downloadGuide == null) {
            this.downloadGuide = new DownloadGuideView(this.activity);
            this.downloadGuide.setOnQuickLinkClickListener(new DownloadGuideView.QuickLinkListener() {
                @Override
                public void onGotItClick(DownloadGuideView view) {
                    animateDownloadGuide(view, false);
                }

                @Override
                public void onVisibilityChanged(boolean visible) {
                    if (!isDownloadGuideAttached()) {
                        return;
                    }
                    // Only the items below the first two rows are covered by the guide
                    for (int i = 8; i < topPanel.getChildCount(); i++) {
                        topPanel.getChildAt(i).setAlpha(visible ? 0.0f : 1.0f);
                    }
                }

                @Override
                public void onSiteClick(View view) {
                    BrowserQuickLinksPage.this.onClick(view);
                    BrowserQuickLinksPage.this.hideDownloadGuide();
                }
            });
        }
        return this.downloadGuide;
    }
    /**
     * When show is true the guide appears: the panel items fade or scale out while the guide's own
     * show animators run. When show is false it is the reverse. All animators are added to the set to
     * play at the same moment.
     */
    private void animateDownloadGuide(final DownloadGuideView downloadGuideView, final boolean show) {
        AnimatorSet animatorSet = new AnimatorSet();
        ArrayList<ObjectAnimator> arrayList = new ArrayList<>();
        // The page-side animators are picked opposite to the guide's: showing the guide uses the
        // panel's hide animators, and hiding it uses the panel's show animators.
        arrayList.addAll(show ? createHideAnimators() : createShowAnimators());
        arrayList.addAll(show ? downloadGuideView.getShowAnimators() : downloadGuideView.getHideAnimators());
        // Each playTogether call adds its animator to the same set with no ordering between them,
        // so each animator's own start delay does the staggering, for example 100 ms for the scale
        // and 175 ms for the fade when the grid comes back.
        for (ObjectAnimator playTogether : arrayList) {
            animatorSet.playTogether(playTogether);
        }
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                // The shown report waits for the show animation to end; the real-show event goes
                // out here only if the fragment is resumed at that moment, and onResume sends it
                // otherwise.
                if (show) {
                    downloadGuideView.reportShown();
                    if (BrowserQuickLinksPage.this.isResumed()) {
                        DownloadGuideView.reportClick("show_real");
                    }
                } else {
                    // The guide is dismissed only once the hide animation ends, and then a
                    // default-browser check runs if an AppConfig service is registered.
                    downloadGuideView.dismiss();
                    AppConfig config = ServiceManager.getService(AppConfig.class);
                    if (config != null) {
                        config.checkDefaultBrowser(BrowserQuickLinksPage.this.getActivity(), 3);
                    }
                }
            }
        });
        animatorSet.start();
    }
    /**
     * Undoes createHideAnimators for the items from index 4 on: indices 4 to 7 scale back from
     * 1.008 to 1 over 200 ms after a 100 ms delay, and index 8 and later fade from 0 to 1 over 200
     * ms after 175 ms. With 10 children that makes four scale animators and two fades; with fewer
     * than 4 children the list is empty.
     */
    private List<ObjectAnimator> createShowAnimators() {
        List<ObjectAnimator> arrayList = new ArrayList<>();
        int childCount = this.topPanel.getChildCount();
        if (childCount < 4) {
            return arrayList;
        }
        int i = 4;
        while (i < childCount) {
            View childAt = this.topPanel.getChildAt(i);
            if (i < 8) {
                ObjectAnimator ofPropertyValuesHolder = ObjectAnimator.ofPropertyValuesHolder(childAt, PropertyValuesHolder.ofFloat("scaleX", 1.008f, 1.0f), PropertyValuesHolder.ofFloat("scaleY", 1.008f, 1.0f));
                ofPropertyValuesHolder.setDuration(200L);
                ofPropertyValuesHolder.setStartDelay(100L);
                ofPropertyValuesHolder.setInterpolator(new FastOutLinearInInterpolator());
                arrayList.add(ofPropertyValuesHolder);
            } else {
                ObjectAnimator ofFloat = ObjectAnimator.ofFloat(childAt, "alpha", new float[]{0.0f, 1.0f});
                ofFloat.setDuration(200L);
                ofFloat.setStartDelay(175L);
                ofFloat.setInterpolator(new LinearOutSlowInInterpolator());
                arrayList.add(ofFloat);
            }
            i++;
        }
        return arrayList;
    }
    /**
     * Indices 0 to 3 are left untouched. Indices 4 to 7 grow to 1.008 over 200 ms and index 8 on
     * fade to 0 over 75 ms, each with its own cubic curve and no delay, so hiding is quicker than
     * the matching show.
     */
    private List<ObjectAnimator> createHideAnimators() {
        List<ObjectAnimator> arrayList = new ArrayList<>();
        int childCount = this.topPanel.getChildCount();
        if (childCount < 4) {
            return arrayList;
        }
        int i = 4;
        while (i < childCount) {
            View childAt = this.topPanel.getChildAt(i);
            if (i < 8) {
                ObjectAnimator ofPropertyValuesHolder = ObjectAnimator.ofPropertyValuesHolder(childAt, PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.008f), PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.008f));
                ofPropertyValuesHolder.setDuration(200L);
                ofPropertyValuesHolder.setInterpolator(new CubicBezierInterpolator(0.27d, 0.5d, 0.51d, 0.85d));
                arrayList.add(ofPropertyValuesHolder);
            } else {
                ObjectAnimator ofFloat = ObjectAnimator.ofFloat(childAt, "alpha", new float[]{1.0f, 0.0f});
                ofFloat.setDuration(75L);
                ofFloat.setInterpolator(new CubicBezierInterpolator(0.32d, 0.25d, 0.63d, 0.84d));
                arrayList.add(ofFloat);
            }
            i++;
        }
        return arrayList;
    }
    /**
     * The bar is created or reused and brought to the front before it is shown, and originalOrder
     * and removedViews are reset before the snapshot so reportMove compares only this session.
     * Each child, the more button included, gets a close button and this page as its listener.
     * needsRefresh starts false, so a cancel without changes reloads nothing.
     */
    public void enterEditMode() {
        EditModeBarView editBar = getEditModeBar();
        editBar.bringToFront();
        updateHeadCard(editBar);
        editBar.setVisibility(View.VISIBLE);
        updateEditBar(editBar);
        onEditStateChanged(false);
        this.originalOrder.clear();
        this.removedViews.clear();
        for (int i2 = 0; i2 < this.topPanel.getChildCount(); i2++) {
            QuickLinkView urlIcon = (QuickLinkView) this.topPanel.getChildAt(i2);
            urlIcon.showCloseButton();
            urlIcon.setCloseBtnListener(this);
            this.originalOrder.add(urlIcon);
        }
        this.editMode = true;
        this.needsRefresh = false;
        Analytics.trackHomepageOp("click_set_icon");
    }
    private void updateHeadCard(EditModeBarView editModeBarView) {
        // The head card flag is true only in portrait, while the scroll view has scrolled less
        // than webViewTop, and when the home card is enabled.
        editModeBarView.setHasHeadCard(!isLandscape() && this.scrollView.getScrollY() < this.webViewTop && this.homeCardEnabled);
    }
    private void updateEditBar(EditModeBarView editModeBarView) {
        setTopBarVisible(false);
        editModeBarView.updateNightMode(this.nightMode);
    }
    /**
     * Lazily creates the edit bar, taking its height from the edit_bar_height dimension and
     * pinning it to the top of the activity's content frame. Button 1 leaves edit mode through the
     * cancel path and button 2 keeps the edits. The status bar height is applied as top inset only
     * after the bar has been added.
     */
    public EditModeBarView getEditModeBar() {
        if (this.editModeBar == null) {
            FrameLayout frameLayout = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
            int dimensionPixelSize = getResourcesSafe().getDimensionPixelSize(R.dimen.edit_bar_height);
            // The bar is added over the whole activity content once and reused afterwards.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dimensionPixelSize);
            layoutParams.gravity = Gravity.TOP;
            this.editModeBar = new EditModeBarView(getActivity());
            this.editModeBar.setTitleBarHeight(dimensionPixelSize);
            ViewGroup editBarGroup = this.editModeBar.getEditModeBar();
            editBarGroup.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BrowserQuickLinksPage.this.exitEditMode(true);
                }
            });
            editBarGroup.findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BrowserQuickLinksPage.this.exitEditMode(false);
                }
            });
            frameLayout.addView(this.editModeBar, layoutParams);
            this.editModeBar.setTopInset(StatusBarUtils.getStatusBarHeight(GlobalContext.getContext()));
        }
        return this.editModeBar;
    }
    /**
     * False when no folder view has been created yet.
     */
    public boolean isFolderShowing() {
        FolderView folder = this.folderView;
        return (folder != null) && folder.isShowing();
    }
    public void dismissFolder() {
        if (this.folderView != null) {
            this.folderView.hide();
        }
    }
    /**
     * Creates the folder view on first use with the current night mode and a reference to this
     * page; later night mode changes reach it through onNightModeChanged.
     */
    private FolderView getFolderView() {
        if (this.folderView == null) {
            this.folderContainer = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
            // The container is only stored here. The folder is attached to it when it is opened.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            this.folderView = new FolderView(getActivity());
            this.folderView.applyNightMode(this.nightMode);
            this.folderView.setQuickLinksPage(this);
        }
        return this.folderView;
    }
    /**
     * The collections, guide runnable, handler and data observer are all created here, before
     * onCreate, because onCreate registers the observer and posts message 2 right away. The
     * activity is read from the controller once and kept in a field.
     */
    public BrowserQuickLinksPage(HomeController hostController) {
        this.resumed = false;
        this.removedIds = new ArrayList<>();
        this.sites = new ArrayList<>();
        this.shown = false;
        this.reservedFlag = false;
        this.visibleFrame = new Rect();
        this.removedViews = new LinkedHashMap<>();
        this.originalOrder = new ArrayList<>();
        this.showGuideRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs 1000 ms after showDownloadGuide attaches the guide; back removes it from
                // the handler, and onDestroy clears all handler callbacks.
                animateDownloadGuide(downloadGuide, true);
            }
        };
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Each case null-checks its panel because onCreate registers the data observer
                // before the top panel exists, and the bottom panel exists only when it is
                // enabled.
                switch (message.what) {
                    case 1:
                        if (topPanel != null) {
                            topPanel.loadSites();
                        }
                        break;
                    case 2:
                        if (topPanel != null) {
                            topPanel.reloadAll();
                        }
                        // falls through: the bottom panel is refreshed as well
                    case 4:
                        if (bottomPanel != null) {
                            bottomPanel.refreshTopPanel();
                        }
                        break;
                    case 3:
                        if (topPanel != null) {
                            topPanel.getScrollRunnable().run();
                        }
                        break;
                    case 5:
                        if (isBottomPanelEnabled() && bottomPanel != null) {
                            bottomPanel.loadBottomGrid();
                        }
                        break;
                    default:
                        break;
                }
                super.handleMessage(message);
            }
        };
        this.dataObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Provider changes during edit mode are dropped rather than queued, so the user's
                // unsaved order is not overwritten; exitEditMode brings the grid back in line,
                // through message 1 on cancel or through syncSiteOrder otherwise.
                if (handler != null && !editMode) {
                    handler.sendEmptyMessage(1);
                    handler.sendEmptyMessage(5);
                }
            }
        };
        this.homeController = hostController;
        this.activity = hostController.getActivity();
    }
    public void setNeedsRefresh(boolean z) {
        this.needsRefresh = z;
    }
    public void updateLayoutMode(boolean isHome, boolean z2) {
    }
    /**
     * Multi-window always counts as portrait here, whatever the window shape. Otherwise the
     * default display's size decides: 2340 by 1080 is landscape, 1080 by 2340 is not, and a square
     * display is not.
     */
    private boolean isLandscape() {
        if (ActivityUtils.isInMultiWindow(getActivity())) {
            return false;
        }
        WindowManager windowManager = (WindowManager) getActivity().getSystemService("window");
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        return point.x > point.y;
    }
    public HomeController getHomeController() {
        return this.homeController;
    }
    @Override
    public void onScrollStarted(int i2) {
    }
    @Override
    public void onScrollStopped(int i2) {
    }
    @Override
    public void onScrolled(int i2) {
        // Scrolling registers trackers without a reset, so an item that was already reported stays
        // reported until its tracker's onHidden clears the flag.
        if (this.shown) {
            reportImpressions(false);
        }
    }

    /**
     * Called at the end of every click, so focus returns to the scroll view, for example after a
     * close button is pressed.
     */
    public void focusScrollView() {
        FrameLayout frameLayout = this.scrollView;
        if (frameLayout != null) {
            frameLayout.requestFocus();
        }
    }
    /**
     * The early return skips repeated calls. Before the scroll view exists only the flag changes,
     * and the panels and background built later in onCreate read it then. The top panel is taken
     * to exist whenever the scroll view does, since onCreate creates both.
     */
    @Override
    public void onNightModeChanged(boolean nightMode) {
        if (this.nightMode == nightMode) {
            return;
        }
        this.nightMode = nightMode;
        if (this.scrollView != null) {
            this.topPanel.applyNightMode(nightMode);
            if (this.folderView != null) {
                this.folderView.applyNightMode(this.nightMode);
            }
            if (this.bottomPanel != null) {
                this.bottomPanel.applyNightMode(nightMode);
            }
            this.scrollView.setBackgroundColor(this.nightMode ? getResourcesSafe().getColor(R.color.homepage_bg_color_night) : getResourcesSafe().getColor(R.color.homepage_bg_color));
        }
    }
    public void setTopBarVisible(boolean z) {
    }
    private void showAds() {
    }
    @Override
    public boolean isEditBarShowing() {
        EditModeBarView editBar = this.editModeBar;
        if (editBar == null) {
            return false;
        }
        return editBar.isShowing();
    }
    /**
     * Back is consumed by the first open layer in this order: an open folder, then edit mode,
     * which is left through the cancel path, then an attached guide. For the guide the pending
     * show is removed first, so a guide still waiting out its 1000 ms animates straight out.
     * Returning false lets the host handle back.
     */
    @Override
    public boolean shouldHandleBack() {
        if (isFolderShowing()) {
            dismissFolder();
            return true;
        } else if (isEditing()) {
            exitEditMode(true);
            return true;
        } else if (!isDownloadGuideAttached()) {
            return false;
        } else {
            this.handler.removeCallbacks(this.showGuideRunnable);
            animateDownloadGuide(this.downloadGuide, false);
            DownloadGuideView.reportClick("disappear_back");
            return true;
        }
    }
    @Override
    public boolean isTouchLocked() {
        return false;
    }
    @Override
    public boolean isEditing() {
        return isEditMode();
    }
    public boolean isEditMode() {
        return this.editMode;
    }
    @Override
    public int getWebViewTop() {
        return this.webViewTop;
    }
    @Override
    public boolean isHomeCardEnabled() {
        return this.homeCardEnabled;
    }
    public boolean isBottomPanelEnabled() {
        return false;
    }
    /**
     * Reports only when the top panel has children; the position is the icon's child index, or -1
     * when the icon is not a direct child of the top panel.
     */
    private void reportFolderClick(QuickLinkView quickLinkView, ServerSite urlIconInfo) {
        ViewGroup panel = this.topPanel;
        if ((panel != null) && panel.getChildCount() > 0) {
            int position = this.topPanel.indexOfView(quickLinkView);
            Map<String, String> params = new HashMap<>();
            params.put("folder_name", urlIconInfo.folder.folderName);
            params.put("position", String.valueOf(position));
            params.put("dial_source", "folder");
            params.put("dial_type", "1");
            Analytics.trackWithParams("click_speed_dial", params);
        }
    }
    /**
     * Re-reads the home card flag into homeCardEnabled. The scroll view's header is reset only
     * when the caller passes true and the flag now reads disabled; an attached guide is always
     * allowed to show again.
     */
    public void refreshVipState(boolean z) {
        boolean enabled = this.homeCardEnabled = HomeFlags.isEnabled();
        QuickLinkScrollView view = this.scrollView;
        if (view != null && z && !enabled) {
            view.resetHeader();
        }
        if (isDownloadGuideAttached()) {
            this.downloadGuide.setCanShow(true);
        }
    }
    /**
     * False if either side is null; otherwise true when both are folders or both are plain sites,
     * so a folder and a site that share a site_id are never matched.
     */
    private boolean isSameKind(ServerSite dataSource, ServerSite dataSource2) {
        return (dataSource != null) && (dataSource2 != null) && ((dataSource.isFolder() && dataSource2.isFolder()) || (!dataSource.isFolder() && !dataSource2.isFolder()));
    }
    /**
     * Adds one folder item in the same form the close button uses, for example folder f1 with item
     * s7 gives f1_s7, so syncSiteOrder can flag that item deleted inside its folder.
     */
    public void addRemovedItem(String str, ServerSite.SiteItem siteItem) {
        this.removedIds.add(str + "_" + siteItem.siteId);
    }
    /**
     * Works in three steps on the provider's current top grids. First each removed id is applied:
     * a folder entry is split on the underscore into a folder id and a site id and flags the
     * matching item deleted, and a plain entry flags the site with that siteId deleted. Then each
     * grid whose site_id and kind match a panel child takes that child's index as
     * location_position. Finally the list is sorted by that position.
     */
    private void syncSiteOrder() {
        boolean updated = false;
        final ArrayList<ServerSite> newList = QuickLinksDataProvider.getInstance(getActivity()).getTopGrids();
        if (newList == null) {
            return;
        }
        // removedIds is cleared once it has been applied, whether or not any entry matched.
        if (!this.removedIds.isEmpty()) {
            for (int i2 = 0; i2 < newList.size(); i2++) {
                ServerSite urlIconInfo = newList.get(i2);
                Iterator<String> it = this.removedIds.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    String next = it.next();
                    if (urlIconInfo.isFolder()) {
                        // For a folder only an entry that splits into exactly two parts is used,
                        // and at most one item is flagged per entry because the item loop stops at
                        // the first match.
                        String[] split = next.split("_");
                        if ((split.length == 2) && TextUtils.equals(split[0], urlIconInfo.folder.folderId)) {
                            Iterator<ServerSite.SiteItem> it2 = urlIconInfo.folder.sites.iterator();
                            while (true) {
                                if (it2.hasNext()) {
                                    ServerSite.SiteItem siteItem = it2.next();
                                    if (TextUtils.equals(siteItem.siteId, split[1])) {
                                        siteItem.isDeleted = true;
                                        updated = true;
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                    } else if (TextUtils.equals(urlIconInfo.site.siteId, next)) {
                        urlIconInfo.site.isDeleted = true;
                        updated = true;
                        break;
                    }
                }
            }
            this.removedIds.clear();
        }
        // Positions come from the live view order, not from the drag history, and the more button
        // has no site, so the null check skips it. Example: stored A at 0, B at 1, C at 2; after A
        // is dragged to the third slot the panel reads B, C, A, so A gets 2, B 0 and C 1, and the
        // sort gives B, C, A.
        for (int i3 = 0; i3 < newList.size(); i3++) {
            ServerSite urlIconInfo2 = newList.get(i3);
            for (int i4 = 0; i4 < this.topPanel.getChildCount(); i4++) {
                ServerSite urlIconInfo3 = ((QuickLinkView) this.topPanel.getChildAt(i4)).getSite();
                if ((urlIconInfo3 != null) && TextUtils.equals(urlIconInfo2.site_id, urlIconInfo3.site_id) && isSameKind(urlIconInfo2, urlIconInfo3) && (urlIconInfo2.location_position != i4)) {
                    urlIconInfo2.location_position = i4;
                    updated = true;
                }
            }
        }
        // Collections.sort is stable, so grids that share a location_position keep their list
        // order.
        Collections.sort(newList, new Comparator<ServerSite>() {
            @Override
            public int compare(ServerSite dataSource, ServerSite dataSource2) {
                if (dataSource.location_position < dataSource2.location_position) {
                    return -1;
                }
                return dataSource.location_position > dataSource2.location_position ? 1 : 0;
            }
        });
        // With no deletion and no position change nothing is stored and no move is reported.
        if (!updated) {
            return;
        }
        // The provider gets a copy of the list at once, so the screen and the provider agree
        // before the database write on the IO thread finishes; that write is followed by a
        // database reload.
        ArrayList<ServerSite> siteList = new ArrayList<>(newList);
        QuickLinksDataProvider.getInstance(getActivity()).setTopGrids(siteList);
        LogUtil.i("QuickLink", "user update data");
        IoThreadHelper.postToIoThread(new Runnable() {
            @Override
            public void run() {
                QuickLinksDataCrudHelper.updateSites(BrowserQuickLinksPage.this.getActivity(), newList);
                QuickLinksDataProvider.getInstance(BrowserQuickLinksPage.this.getActivity()).reloadDatabase();
            }
        });
        reportMove();
    }
    /**
     * Rebuilds the order the panel would have without this session's removals and compares it with
     * originalOrder, so deleting items alone is not reported as a move. Removed views are
     * re-inserted newest first. Example: from A, B, C, D, remove B at 1 and then D at 2, leaving
     * A, C; inserting D at 2 and then B at 1 gives A, B, C, D, equal to the snapshot, so nothing
     * is sent. A length mismatch ends without a report.
     */
    private void reportMove() {
        boolean changed = false;
        List<QuickLinkView> arrayList = new ArrayList<>();
        for (int i2 = 0; i2 < this.topPanel.getChildCount(); i2++) {
            arrayList.add((QuickLinkView) this.topPanel.getChildAt(i2));
        }
        // Put the removed views back at their old positions before comparing
        ListIterator<Map.Entry<QuickLinkView, Integer>> listIterator = new ArrayList<>(this.removedViews.entrySet()).listIterator(this.removedViews.size());
        while (listIterator.hasPrevious()) {
            Map.Entry<QuickLinkView, Integer> entry = listIterator.previous();
            arrayList.add(entry.getValue().intValue(), entry.getKey());
        }
        if (this.originalOrder.size() != arrayList.size()) {
            return;
        }
        int i3 = 0;
        while (true) {
            if (i3 >= this.originalOrder.size()) {
                break;
            } else if (!this.originalOrder.get(i3).equals(arrayList.get(i3))) {
                changed = true;
                break;
            } else {
                i3++;
            }
        }
        if (changed) {
            Analytics.trackWithParam("edit_speed_dial", "editMode", "move");
        }
    }

    /**
     * The edit bar is hidden, editMode is cleared, the floating copy is removed from the content
     * frame and the scroll view is told edit mode ended before the close buttons are hidden, so
     * the reload message and the sync below see a page no longer in edit mode. The top bar is
     * shown again only when the DeviceInfo feature flag is off.
     */
    public void exitEditMode(boolean cancel) {
        if (!DeviceInfo.isFeatureEnabled()) {
            setTopBarVisible(true);
        }
        getEditModeBar().setVisibility(View.GONE);
        this.editMode = false;
        this.topPanel.removePlaceholder();
        this.scrollView.onEditModeExited();
        onEditStateChanged(true);
        for (int i2 = 0; i2 < this.topPanel.getChildCount(); i2++) {
            QuickLinkView urlIcon = (QuickLinkView) this.topPanel.getChildAt(i2);
            urlIcon.hideCloseButton();
        }
        // Two exit paths. With cancel set and pending changes, a reorder or removal is discarded by
        // reloading the stored sites (message 1). Otherwise the on-screen order and the collected
        // removals are written back through syncSiteOrder. Buttons 1 and 2 of the edit bar pass
        // true and false respectively.
        if (cancel && this.needsRefresh) {
            if (this.topPanel.reordered || !this.removedIds.isEmpty()) {
                this.handler.sendEmptyMessage(1);
                this.topPanel.reordered = false;
                this.removedIds.clear();
                this.topPanel.clearFixedCount();
            }
        } else {
            this.topPanel.reordered = false;
            // A failing sync sets needsRefresh and calls this method again with cancel true,
            // falling back to the reload branch.
            try {
                syncSiteOrder();
            } catch (Exception e) {
                this.needsRefresh = true;
                exitEditMode(true);
            }
        }
        // The folder view is reset with the same cancel flag, after the grid itself has been
        // handled.
        if (this.folderView != null) {
            this.folderView.reset(cancel);
        }
    }
    /**
     * A hand-laid grid: onMeasure sizes every child to itemWidth by itemHeight and derives the
     * gap, and onLayout places child i at row i / columns and column i % columns, mirrored for
     * right-to-left layouts. After loadSites the children are the site views in stored order
     * followed by the more button as the last child, which the drag code keeps last. The bottom
     * panel uses a second instance for its own grid.
     */
    private class TopQuickLinksPanel extends ViewGroup {
        private int itemWidth;
        private int itemHeight;
        private int horizontalGap;
        private int verticalGap;
        private int sidePadding;
        private int bottomPadding;
        private int topPadding;
        private int columns;
        /**
         * Children with an index below this count cannot be dragged or displaced; clearFixedCount
         * and resetFixedCount both set it to zero.
         */
        private int fixedCount;
        /**
         * Raw coordinates of the last processed event; ACTION_MOVE measures its delta from these
         * and then replaces them.
         */
        private float downX;
        private float downY;
        /**
         * The slot the dragged view occupies now, updated after each moveChild; downIndex is the
         * slot under the finger at ACTION_DOWN.
         */
        private int currentIndex;
        private int downIndex;
        private QuickLinkView draggedView;
        private QuickLinkView placeholderView;
        private QuickLinkView moreButton;
        /**
         * Set from the layout direction on every onLayout and read by indexAt and animateChildren.
         */
        private boolean reversed;
        /**
         * True once a drag has moved the view; when no move happened the drop uses downIndex
         * instead of currentIndex.
         */
        private boolean moved = false;
        /**
         * Holds views taken off the panel by recycleChildren for reuse by the next fill; it is
         * emptied after each fill.
         */
        private LinkViewPool viewPool = new LinkViewPool();
        private ScrollRunnable scrollRunnable = new ScrollRunnable();
        /**
         * Set by moveChild and read by exitEditMode to decide whether a cancel must reload.
         */
        public boolean reordered = false;

        /**
         * Sizes come from the given context's resources, and children accept touches from the
         * start.
         */
        public TopQuickLinksPanel(Context context) {
            super(context);
            initSizes(context);
            BrowserQuickLinksPage.this.childTouchEnabled = true;
        }
        /**
         * Only views with a site go into the pool, so the more button, whose site is null, is
         * never reused as a site view; removeAllViews still detaches it, and loadSites adds it
         * back at the end.
         */
        private void recycleChildren() {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child instanceof QuickLinkView) {
                    QuickLinkView view = (QuickLinkView) child;
                    if (view.getSite() != null) {
                        viewPool.recycle(view);
                    }
                }
            }
            removeAllViews();
        }
        /**
         * Drops a queued message 4 first, so the same refresh does not run twice.
         */
        private void reloadBottomGrid() {
            handler.removeMessages(4);
            refreshBottomGrid();
        }
        private void setTopPadding(int i) {
            this.topPadding = i;
        }
        /**
         * Item height is scaled by 1.1 in large-scale mode, for example 200 px becomes 220. In
         * landscape tablets get 6 columns and other devices 7; every other case gets 4. Only
         * tablets derive gaps and side padding from the screen width here; phones compute their
         * gap in onMeasure.
         */
        private void initSizes(Context context) {
            Resources resources = context.getResources();
            itemWidth = resources.getDimensionPixelSize(R.dimen.quicklink_width_style);
            boolean largeScale = MiuiSdkUtil.isLargeScaleMode();
            itemHeight = (int) (((float) resources.getDimensionPixelSize(R.dimen.quicklink_height_style)) * (largeScale ? 1.1f : 1.0f));
            setOnLongClickListener(BrowserQuickLinksPage.this);
            int orientation = resources.getConfiguration().orientation;
            boolean landscapeLayout = false;
            // Multi-window keeps the portrait grid even in landscape.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE && !ActivityUtils.isInMultiWindow(BrowserQuickLinksPage.this.getActivity())) {
                if (DeviceInfo.isTablet()) {
                    columns = 6;
                } else {
                    columns = 7;
                }
                sidePadding = resources.getDimensionPixelOffset(R.dimen.spacing_margin_quicklinks_item_land);
                landscapeLayout = true;
            } else {
                if (DeviceInfo.isTablet()) {
                    columns = 4;
                } else {
                    columns = 4;
                }
                sidePadding = resources.getDimensionPixelOffset(R.dimen.spacing_margin_quicklinks_item_port);
            }
            verticalGap = resources.getDimensionPixelOffset(R.dimen.spacing_between_quicklinks_item_vertical);
            resources.getDimensionPixelOffset(R.dimen.spacing_margin_quicklinks_top);
            this.bottomPadding = resources.getDimensionPixelOffset(R.dimen.spacing_margin_quicklinks_bottom);
            this.topPadding = resources.getDimensionPixelOffset(R.dimen.spacing_margin_quicklinks_top_init);
            WindowManager windowManager = (WindowManager) BrowserQuickLinksPage.this.getActivity().getSystemService("window");
            Point point = new Point();
            windowManager.getDefaultDisplay().getSize(point);
            if (DeviceInfo.isTablet()) {
                computeItemSizes(point.x, landscapeLayout);
            }
        }
        /**
         * Splits the free width into columns - 1 inner gaps plus two side paddings of ratio gaps
         * each. Example: width 1200, itemWidth 100, 6 columns and landscape ratio 2.16 give gap =
         * 600 / 9.32 = 64, side padding = (int)(64 * 2.16) = 138 and vertical gap = (int)(64 *
         * 0.68) = 43, filling 1196 of the 1200 px.
         */
        private void computeItemSizes(int width, boolean landscapeLayout) {
            float ratio;
            if (landscapeLayout) {
                ratio = 2.16f;
            } else {
                ratio = 2.12f;
            }
            int gap = (int) ((width - this.itemWidth * this.columns) / (2.0f * ratio + this.columns - 1.0f));
            this.horizontalGap = gap;
            this.sidePadding = (int) (gap * ratio);
            double verticalRatio = landscapeLayout ? 0.68 : 0.71;
            this.verticalGap = (int) (((double) gap) * verticalRatio);
        }
        /**
         * Repeats the column and padding choice of initSizes for the new orientation, but decides
         * landscape through isLandscape, which treats multi-window as portrait. In edit mode the
         * top bar stays hidden and the edit bar's head card and status bar inset are refreshed.
         * Item height is not recomputed here.
         */
        protected void updateForConfiguration(Configuration configuration) {
            if (editMode) {
                setTopBarVisible(false);
            }
            this.itemWidth = getContext().getResources().getDimensionPixelSize(R.dimen.quicklink_width_style);
            boolean landscapeLayout = false;
            if (BrowserQuickLinksPage.this.isLandscape()) {
                if (DeviceInfo.isTablet()) {
                    columns = 6;
                } else {
                    columns = 7;
                }
                if (editMode) {
                    EditModeBarView editBar = getEditModeBar();
                    updateHeadCard(editBar);
                    editBar.setTopInset(StatusBarUtils.getStatusBarHeight(GlobalContext.getContext()));
                }
                this.sidePadding = getContext().getResources().getDimensionPixelOffset(R.dimen.spacing_margin_quicklinks_item_land);
                landscapeLayout = true;
            } else {
                if (DeviceInfo.isTablet()) {
                    columns = 4;
                } else {
                    columns = 4;
                }
                if (editMode) {
                    EditModeBarView editBar = getEditModeBar();
                    updateHeadCard(editBar);
                    editBar.setTopInset(StatusBarUtils.getStatusBarHeight(GlobalContext.getContext()));
                }
                this.sidePadding = getContext().getResources().getDimensionPixelOffset(R.dimen.spacing_margin_quicklinks_item_port);
            }
            WindowManager windowManager = (WindowManager) BrowserQuickLinksPage.this.getActivity().getSystemService("window");
            Point point = new Point();
            windowManager.getDefaultDisplay().getSize(point);
            if (DeviceInfo.isTablet()) {
                BrowserQuickLinksPage.this.getActivity().getResources().getDimensionPixelOffset(R.dimen.spacing_margin_quicklinks_top);
                computeItemSizes(point.x, landscapeLayout);
            }
        }
        /**
         * Rebuilds the grid from the provider's display grids: current site views go to the pool,
         * the shared sites list is replaced, each grid gets a pooled or new view with click,
         * long-click, edit and night state, and the more button goes last. Items from index 8
         * start at zero alpha while the guide is attached. The pool is then emptied, so leftover
         * views are dropped, and the folder view's cache is cleared. If the provider returns null
         * the panel stays empty, without the more button.
         */
        private void loadSites() {
            if (BrowserQuickLinksPage.this.getActivity() == null) {
                return;
            }
            recycleChildren();
            BrowserQuickLinksPage.this.sites = QuickLinksDataProvider.getInstance(BrowserQuickLinksPage.this.getActivity()).getDisplayTopGrids();
            if (BrowserQuickLinksPage.this.sites == null) {
                return;
            }
            for (int i = 0; i < BrowserQuickLinksPage.this.sites.size(); i++) {
                QuickLinkView quickLinkView = obtainView();
                quickLinkView.setSite(BrowserQuickLinksPage.this.sites.get(i));
                quickLinkView.setOnClickListener(BrowserQuickLinksPage.this);
                quickLinkView.setOnLongClickListener(BrowserQuickLinksPage.this);
                if (editMode) {
                    quickLinkView.setEditMode(true);
                    quickLinkView.setCloseBtnListener(BrowserQuickLinksPage.this);
                }
                if (nightMode) {
                    quickLinkView.setNightMode(true);
                }
                if (isDownloadGuideAttached() && (i >= 8)) {
                    quickLinkView.setAlpha(0.0f);
                }
                addView(quickLinkView);
            }
            addMoreButton();
            viewPool.clear();
            if (BrowserQuickLinksPage.this.folderView != null) {
                BrowserQuickLinksPage.this.folderView.clearCache();
            }
        }

        /**
         * Made once on the application context; its null site marks it as the more button, which
         * onClick uses to open the add-sites list. Here night mode is only switched on, never off;
         * applyNightMode swaps its logo both ways.
         */
        public QuickLinkView getMoreButton() {
            if (this.moreButton == null) {
                QuickLinkView view = new QuickLinkView(getContext().getApplicationContext());
                this.moreButton = view;
                view.setLogoResource(view.getLogo(), nightMode ? R.drawable.add_quicklink_btn_night : R.drawable.add_quicklink_btn);
                String string = BrowserQuickLinksPage.this.getActivity().getResources().getString(R.string.common_more);
                this.moreButton.getTitle().setText(string);
                this.moreButton.setOnClickListener(BrowserQuickLinksPage.this);
            }
            if (nightMode) {
                this.moreButton.setNightMode(true);
            }
            return this.moreButton;
        }
        /**
         * The count is checked before the button is added, so with eight or more site views under
         * an attached guide the button, at index 8 or later, starts hidden like the items before
         * it.
         */
        private void addMoreButton() {
            RelativeLayout moreButton2 = getMoreButton();
            if (isDownloadGuideAttached() && BrowserQuickLinksPage.this.topPanel.getChildCount() >= 8) {
                moreButton2.setAlpha(0.0f);
            }
            addView(moreButton2);
        }
        /**
         * Falls back to a new view on this panel's context when the pool is empty.
         */
        private QuickLinkView obtainView() {
            QuickLinkView quickLinkView = this.viewPool.obtain();
            if (quickLinkView == null) {
                return new QuickLinkView(getContext());
            }
            return quickLinkView;
        }
        /**
         * Drops a queued message 2 before loading, then notifies the load monitor.
         */
        public void reloadAll() {
            handler.removeMessages(2);
            loadSites();
            QuickLinksLoadMonitor.onQuickLinksLoaded();
        }
        public void clearFixedCount() {
            this.fixedCount = 0;
        }
        public void resetFixedCount() {
            this.fixedCount = 0;
        }
        /**
         * A previous floating copy is detached from whatever parent holds it before the new one is
         * stored, so only one copy floats at a time.
         */
        public void setPlaceholder(QuickLinkView quickLinkView) {
            RelativeLayout current = this.placeholderView;
            if ((current != null) && (current.getParent() instanceof ViewGroup)) {
                ((ViewGroup) this.placeholderView.getParent()).removeView(this.placeholderView);
                this.placeholderView = null;
            }
            this.placeholderView = quickLinkView;
        }
        /**
         * currentIndex comes from indexOfChild, which is -1 for a view outside this panel;
         * onLongClick returns before calling this in that case.
         */
        public void setDraggedView(QuickLinkView quickLinkView) {
            this.draggedView = quickLinkView;
            this.currentIndex = indexOfChild(quickLinkView);
        }
        public void setChildTouchEnabled(boolean enabled) {
            BrowserQuickLinksPage.this.childTouchEnabled = enabled;
        }
        /**
         * Matches by identity and returns -1 when the view is not a child.
         */
        public int indexOfView(QuickLinkView quickLinkView) {
            for (int i = 0; i < getChildCount(); i++) {
                if (quickLinkView == getChildAt(i)) {
                    return i;
                }
            }
            return -1;
        }
        /**
         * Acts only when the server grid asks for a bottom update. The bottom panel shows its
         * title and stays visible when there are bottom sites or a valid ad, and is gone
         * otherwise; site views are rebuilt using the pool, which is emptied afterwards.
         */
        private void refreshBottomGrid() {
            if (BrowserQuickLinksPage.this.getActivity() == null) {
                return;
            }
            ServerGrid serverGrid = QuickLinksDataProvider.getInstance(BrowserQuickLinksPage.this.getActivity()).getGrid();
            if ((serverGrid != null) && serverGrid.needUpdateBottomGrids) {
                recycleChildren();
                ArrayList<ServerSite> bottomSites = QuickLinksDataProvider.getInstance(BrowserQuickLinksPage.this.getActivity()).getBottomGrids();
                if (((bottomSites != null) && bottomSites.size() > 0) || serverGrid.isAdValid()) {
                    String bottomTitle = serverGrid.bottomTitle;
                    BrowserQuickLinksPage.this.bottomPanel.setTitle(bottomTitle);
                    BrowserQuickLinksPage.this.bottomPanel.setVisibility(View.VISIBLE);
                } else {
                    BrowserQuickLinksPage.this.bottomPanel.setVisibility(View.GONE);
                }
                if ((bottomSites != null) && bottomSites.size() > 0) {
                    addSitesToPanel(bottomSites);
                }
                if (serverGrid.isAdValid()) {
                    BrowserQuickLinksPage.this.showAds();
                }
                viewPool.clear();
            }
        }
        /**
         * Unlike loadSites, these views get no edit state and no more button is appended.
         */
        private void addSitesToPanel(ArrayList<ServerSite> dataSources) {
            int size = dataSources.size();
            for (int i = 0; i < size; i++) {
                ServerSite urlIconInfo = dataSources.get(i);
                QuickLinkView quickLinkView = obtainView();
                quickLinkView.setSite(urlIconInfo);
                quickLinkView.setOnClickListener(BrowserQuickLinksPage.this);
                quickLinkView.setOnLongClickListener(BrowserQuickLinksPage.this);
                if (nightMode) {
                    quickLinkView.setNightMode(true);
                }
                addView(quickLinkView);
            }
        }
        private void applyNightMode(boolean nightMode) {
            for (int i = 0; i < getChildCount(); i++) {
                View childAt = getChildAt(i);
                if (childAt instanceof QuickLinkView) {
                    ((QuickLinkView) childAt).setNightMode(nightMode);
                }
            }
            QuickLinkView more = this.moreButton;
            if (more != null) {
                more.setLogoResource(more.getLogo(), nightMode ? R.drawable.add_quicklink_btn_night : R.drawable.add_quicklink_btn);
            }
        }
        public Runnable getScrollRunnable() {
            return this.scrollRunnable;
        }
        @Override
        protected void onConfigurationChanged(Configuration configuration) {
            super.onConfigurationChanged(configuration);
        }
        /**
         * Marks the panel reordered and moves the child between the two indices, then waits for
         * the next pre-draw so the new layout is in place before the neighbours are animated from
         * their old slots; the listener removes itself after one use.
         */
        private void moveChild(final int from, final int to) {
            this.reordered = true;
            QuickLinkView child = (QuickLinkView) BrowserQuickLinksPage.this.topPanel.getChildAt(from);
            BrowserQuickLinksPage.this.topPanel.removeViewAt(from);
            BrowserQuickLinksPage.this.topPanel.addView(child, to);
            final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
            viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    viewTreeObserver.removeOnPreDrawListener(this);
                    TopQuickLinksPanel.this.animateChildren(from, to);
                    return true;
                }
            });
        }
        /**
         * Every child between the two indices has shifted by one slot, so each starts translated
         * back to its old place and slides to zero over 250 ms; offsets use child width and height
         * only, without the gaps. Moving forward, children from..to-1 each moved one slot back and
         * start one width to the right, except one now ending a row, which came from the next
         * row's start and starts (columns - 1) widths left and one row down. With 4 columns the
         * child now at index 3 came from index 4 and starts at -3 widths and +1 height.
         */
        private void animateChildren(int from, int to) {
            boolean forward = reversed ? to < from : to > from;
            List<Animator> animatorList = new LinkedList<>();
            if (forward) {
                for (int index = from; index < to; index++) {
                    View childAt = getChildAt(index);
                    if (childAt != null) {
                        if ((index + 1) % columns == 0) {
                            animatorList.add(createMoveAnimator(childAt, (float) (-childAt.getWidth() * (columns - 1)), 0.0f, (float) childAt.getHeight(), 0.0f));
                        } else {
                            animatorList.add(createMoveAnimator(childAt, (float) childAt.getWidth(), 0.0f, 0.0f, 0.0f));
                        }
                    }
                }
            } else {
                // Moving backward, children to+1..from each moved one slot on: a child now opening
                // a row came from the previous row's end and starts (columns - 1) widths right and
                // one row up, and the others start one width left.
                for (int index = from; index > to; index--) {
                    View childAt2 = getChildAt(index);
                    if (childAt2 != null) {
                        if ((index + columns) % columns == 0) {
                            animatorList.add(createMoveAnimator(childAt2, (float) (childAt2.getWidth() * (columns - 1)), 0.0f, (float) (-childAt2.getHeight()), 0.0f));
                        } else {
                            animatorList.add(createMoveAnimator(childAt2, (float) (-childAt2.getWidth()), 0.0f, 0.0f, 0.0f));
                        }
                    }
                }
            }
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animatorList);
            animatorSet.setDuration(250L);
            animatorSet.setInterpolator(new DecelerateInterpolator(1.6f));
            animatorSet.start();
        }
        /**
         * After a removal at index i, the children from i on each moved one slot back, so the
         * forward case of animateChildren runs up to the new child count. Example: removing index
         * 2 of 10 leaves 9 and animates indices 2 to 8. When i equals the new count nothing is
         * animated.
         */
        private void animateAfterRemoval(final int i) {
            final int childCount = BrowserQuickLinksPage.this.topPanel.getChildCount();
            if (i < childCount) {
                final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
                viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        viewTreeObserver.removeOnPreDrawListener(this);
                        TopQuickLinksPanel.this.animateChildren(i, childCount);
                        return true;
                    }
                });
            }
        }
        /**
         * The two translations run together; duration and interpolator come from the enclosing set
         * in animateChildren.
         */
        private AnimatorSet createMoveAnimator(View view, float fromX, float toX, float fromY, float toY) {
            ObjectAnimator ofFloat = ObjectAnimator.ofFloat(view, "translationX", new float[]{fromX, toX});
            ObjectAnimator ofFloat2 = ObjectAnimator.ofFloat(view, "translationY", new float[]{fromY, toY});
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(ofFloat, ofFloat2);
            return animatorSet;
        }
        public int getFixedCount() {
            return this.fixedCount;
        }
        public void clearDraggedView() {
            this.draggedView = null;
        }
        /**
         * Removes the floating copy from the activity's content frame, where onLongClick added it.
         */
        public void removePlaceholder() {
            ((FrameLayout) BrowserQuickLinksPage.this.getActivity().getWindow().getDecorView().findViewById(android.R.id.content)).removeView(this.placeholderView);
            this.placeholderView = null;
        }
        /**
         * Maps panel coordinates to a child index. The X offset is truncated to an int before
         * dividing, and anything right of the last column gives -1. Example: side padding 40, item
         * 200 and gap 66 make x = 320 give (320 - 40) / 266 = 1; with y in the second row and 4
         * columns the index is 5, and right to left column 1 becomes 3 - 1 = 2, giving 6.
         */
        private int indexAt(float x, float y) {
            int columnCount = columns;
            if (x > (float) ((itemWidth + horizontalGap) * columnCount + sidePadding)) {
                return -1;
            }
            int column = (int) (x - sidePadding) / (itemWidth + horizontalGap);
            int row = (int) (y - topPadding) / (itemHeight + verticalGap);
            if (reversed) {
                return row * columnCount + ((columnCount - 1) - column);
            }
            return row * columnCount + column;
        }
        /**
         * Drops the dragged view at index i when that differs from its current slot and lies
         * before the more button; otherwise it stays where it is. Either way it becomes visible
         * again, gets a close button in edit mode, and a new layout is requested.
         */
        private void placeDraggedView(int i) {
            if (BrowserQuickLinksPage.this.dragging && this.draggedView != null) {
                if (i != indexOfChild(this.draggedView) && i < getChildCount() - 1) {
                    removeView(this.draggedView);
                    addView(this.draggedView, i);
                }
                this.draggedView.setAlpha(1.0f);
                if (editMode) {
                    this.draggedView.showCloseButton();
                }
                this.draggedView.setCloseBtnListener(BrowserQuickLinksPage.this);
                requestLayout();
                invalidate();
            }
        }
        /**
         * On ACTION_DOWN the raw Y is turned into panel coordinates by removing the title bar and
         * the panel's and scroll view's tops and adding the scroll offset, and downIndex is the
         * slot found there. On ACTION_UP or ACTION_CANCEL any drag is finished and the scroll view
         * may intercept again.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.downX = motionEvent.getRawX();
                    this.downY = motionEvent.getRawY();
                    scrollView.getScrollY();
                    float rawX = motionEvent.getRawX();
                    float rawY = motionEvent.getRawY();
                    this.downIndex = indexAt(rawX, rawY - titleBarHeight - BrowserQuickLinksPage.this.topPanel.getTop() - scrollView.getTop() + scrollView.getScrollY());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    placeDraggedView(this.downIndex);
                    BrowserQuickLinksPage.this.childTouchEnabled = true;
                    clearDraggedView();
                    if (this.placeholderView != null) {
                        this.placeholderView.setVisibility(View.GONE);
                    }
                    BrowserQuickLinksPage.this.dragging = false;
                    scrollView.requestDisallowInterceptTouchEvent(false);
                    if (!isLollipop) {
                        scrollView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
                    }
                    break;
                default:
                    break;
            }
            // Once onLongClick has switched child touch off, every later event of the gesture is
            // taken from the children and goes to onTouchEvent.
            if (BrowserQuickLinksPage.this.childTouchEnabled) {
                return super.onInterceptTouchEvent(motionEvent);
            }
            return true;
        }
        @Override
        public boolean onTouchEvent(MotionEvent motionEvent) {
            // With child touch on, the panel handles touches as an ordinary view group.
            if (BrowserQuickLinksPage.this.childTouchEnabled) {
                return super.onTouchEvent(motionEvent);
            }
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    if ((draggedView != null) && (placeholderView != null)) {
                        float deltaX = motionEvent.getRawX() - this.downX;
                        float deltaY = motionEvent.getRawY() - this.downY;
                        // A view in a fixed slot never moves, though the event is still consumed.
                        if (this.currentIndex < getFixedCount()) {
                            return true;
                        }
                        this.downX = motionEvent.getRawX();
                        this.downY = motionEvent.getRawY();
                        float rawX = motionEvent.getRawX();
                        float rawY = motionEvent.getRawY();
                        // Deltas are taken per event, so adding them to the copy's translation
                        // makes the copy follow the finger.
                        float panelY = rawY - titleBarHeight - BrowserQuickLinksPage.this.topPanel.getTop() - scrollView.getTop() + scrollView.getScrollY();
                        this.placeholderView.setTranslationX(this.placeholderView.getTranslationX() + deltaX);
                        this.placeholderView.setTranslationY(this.placeholderView.getTranslationY() + deltaY);
                        // Adding back the scroll offset and the tops leaves raw Y minus the title
                        // bar height, so auto-scroll starts when the finger is within 50 px below
                        // the title bar: the first step comes 300 ms later, and moving out of that
                        // band removes the queued step.
                        float screenY = panelY - scrollView.getScrollY() + scrollView.getTop() + BrowserQuickLinksPage.this.topPanel.getTop();
                        // Auto-scroll upwards while the dragged item is near the top edge
                        if (screenY > 50.0f && handler.hasMessages(3)) {
                            handler.removeMessages(3);
                        }
                        if (screenY < 50.0f) {
                            this.scrollRunnable.setDirection(1);
                            if (!handler.hasMessages(3)) {
                                handler.sendEmptyMessageDelayed(3, 300L);
                            }
                        }
                        // A target on or after the more button is pulled back to the slot just
                        // before it: with 9 sites and the button, target 9 becomes 8. Slots below
                        // the fixed count are never targets. needsRefresh is set so that a cancel
                        // reloads.
                        int target = indexAt(rawX, panelY);
                        if (target != this.currentIndex && target >= getFixedCount()) {
                            if (target >= getChildCount() - 1) {
                                target = getChildCount() - 2;
                            }
                            moveChild(this.currentIndex, target);
                            this.currentIndex = target;
                            this.moved = true;
                            BrowserQuickLinksPage.this.needsRefresh = true;
                            return true;
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (handler.hasMessages(3)) {
                        handler.removeMessages(3);
                    }
                    // On release within the movable range the view is dropped at currentIndex, or
                    // at downIndex if the drag never moved it; then the floating copy is hidden,
                    // child touch is restored and the scroll view may intercept again.
                    if (this.currentIndex >= getFixedCount() && !BrowserQuickLinksPage.this.childTouchEnabled && this.draggedView != null) {
                        if (!this.moved) {
                            this.currentIndex = this.downIndex;
                        }
                        placeDraggedView(this.currentIndex);
                        this.moved = false;
                    }
                    if (this.placeholderView != null) {
                        this.placeholderView.setVisibility(View.GONE);
                        clearDraggedView();
                    }
                    BrowserQuickLinksPage.this.childTouchEnabled = true;
                    BrowserQuickLinksPage.this.dragging = false;
                    scrollView.requestDisallowInterceptTouchEvent(false);
                    if (!isLollipop) {
                        scrollView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
                    }
                    return true;
                default:
                    return true;
            }
        }

        /**
         * Width comes from the window's visible frame, not the measure specs. On phones the gap is
         * what remains after side paddings and items, spread over columns - 1 slots: 1080 wide,
         * padding 40, item 200 and 4 columns give (1080 - 80 - 800) / 3 = 66. If items do not fit
         * the gap becomes 0 and items shrink: item 260 yields a negative gap, so itemWidth = 1000
         * / 4 = 250.
         */
        @Override
        protected void onMeasure(int i, int i2) {
            BrowserQuickLinksPage.this.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(BrowserQuickLinksPage.this.visibleFrame);
            int width = BrowserQuickLinksPage.this.visibleFrame.width();
            if (!DeviceInfo.isTablet()) {
                this.horizontalGap = (width - this.sidePadding * 2 - this.itemWidth * this.columns) / (this.columns - 1);
            }
            if (this.horizontalGap < 0) {
                this.horizontalGap = 0;
                this.itemWidth = (width - this.sidePadding * 2) / this.columns;
            }
            int childCount = getChildCount();
            for (int i3 = 0; i3 < childCount; i3++) {
                getChildAt(i3).measure(MeasureSpec.makeMeasureSpec(this.itemWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(this.itemHeight, MeasureSpec.EXACTLY));
            }
            // Height covers ceil(children / columns) rows plus both paddings, with no trailing
            // vertical gap; 9 children in 4 columns make 3 rows.
            int rows = (int) Math.ceil(((double) getChildCount()) / ((double) this.columns));
            setMeasuredDimension(width, this.topPadding + rows * (this.itemHeight + this.verticalGap) - this.verticalGap + this.bottomPadding);
        }
        @Override
        protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
            // Child 5 with 4 columns sits in row 1, column 1: left = padding + (width + gap) and
            // top = topPadding + (height + verticalGap). Right to left the column is counted from
            // the right edge, so left = panel width - padding - (width + gap) - width.
            this.reversed = LocaleUtils.isLayoutRtl(this);
            int childCount = getChildCount();
            int padding = this.sidePadding;
            int top = this.topPadding;
            for (int i6 = 0; i6 < childCount; i6++) {
                View childAt = getChildAt(i6);
                int childTop = ((int) Math.floor(i6 / this.columns)) * (childAt.getMeasuredHeight() + this.verticalGap) + top;
                if (this.reversed) {
                    int left = getWidth() - padding - (i6 % this.columns) * (childAt.getMeasuredWidth() + this.horizontalGap) - childAt.getMeasuredWidth();
                    childAt.layout(left, childTop, childAt.getMeasuredWidth() + left, childAt.getMeasuredHeight() + childTop);
                } else {
                    int left = (i6 % this.columns) * (childAt.getMeasuredWidth() + this.horizontalGap) + padding;
                    childAt.layout(left, childTop, childAt.getMeasuredWidth() + left, childAt.getMeasuredHeight() + childTop);
                }
            }
        }
    }
    /**
     * A list used first in, first out: obtain hands back the oldest recycled view, or null when it
     * is empty. It holds only views with a site, because recycleChildren filters them.
     */
    private class LinkViewPool {
        private ArrayList<QuickLinkView> views = new ArrayList<>();

        public LinkViewPool() {
        }

        void recycle(QuickLinkView quickLinkView) {
            this.views.add(quickLinkView);
        }

        void clear() {
            this.views.clear();
        }

        QuickLinkView obtain() {
            if (this.views.size() > 0) {
                return this.views.remove(0);
            }
            return null;
        }
    }
    /**
     * One auto-scroll step, run on message 3. Direction 1 scrolls by -800 and direction 2 by 800,
     * each re-posting itself every 100 ms until the scroll view can go no further that way, when
     * queued steps are removed. Any other direction does nothing.
     */
    private class ScrollRunnable implements Runnable {
        private int direction = 0;

        public void setDirection(int i) {
            this.direction = i;
        }

        @Override
        public void run() {
            if (this.direction != 1) {
                if (this.direction == 2) {
                    if (!scrollView.canScrollVertically(1)) {
                        handler.removeMessages(3);
                    } else {
                        scrollView.autoScroll(800);
                        handler.sendEmptyMessageDelayed(3, 100L);
                    }
                }
            } else if (!scrollView.canScrollVertically(-1)) {
                handler.removeMessages(3);
            } else {
                scrollView.autoScroll(-800);
                handler.sendEmptyMessageDelayed(3, 100L);
            }
        }
    }

    /**
     * Hands the host callback the site list last loaded by loadSites.
     */
    private void onAddIconClicked() {
        this.homeController.getCallback().showServerSites(this.activity, this.sites);
        Analytics.trackHomepageOp("click_add_icon");
    }
    /**
     * The badge is hidden at once, and the stored flag is cleared on the IO thread using an id
     * from the site: a plain site's site_id or, for a single-item folder, that item's id.
     */
    private void clearSiteRedDot(QuickLinkView quickLinkView) {
        if (quickLinkView != null && quickLinkView.getSite() != null) {
            quickLinkView.setRecommended(false);
            ServerSite site = quickLinkView.getSite();
            final String siteId = site.isFolder() ? (site.onlyOneItem() ? site.getFirstItemId() : "") : site.site_id;
            IoThreadHelper.postToIoThread(new Runnable() {
                @Override
                public void run() {
                    QuickLinksDataCrudHelper.clearRedPoint(BrowserQuickLinksPage.this.getActivity(), siteId);
                }
            });
        }
    }
    @Override
    public void onResume() {
        // A page coming back to the foreground never stays in edit mode. Edits are closed through
        // the cancel path.
        this.resumed = true;
        // An attached guide counts as really shown each time the page resumes.
        if (isDownloadGuideAttached()) {
            DownloadGuideView.reportClick("show_real");
        }
        if (isEditMode()) {
            exitEditMode(true);
        }
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
        this.resumed = false;
        // An open folder is closed whenever the page pauses.
        if (this.folderView != null) {
            this.folderView.hide();
        }
    }
    @Override
    public void onTabDeselected() {
        // Leaving the tab cancels edits through the same path as onResume.
        if (isEditing()) {
            exitEditMode(true);
        }
    }
    /**
     * Impressions are reported with a reset 200 ms after the page becomes visible, but only while
     * resumed. shown stays true afterwards and lets scrolling and onStart report as well.
     */
    @Override
    protected void onVisible() {
        this.shown = true;
        if (this.resumed) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BrowserQuickLinksPage.this.reportImpressions(true);
                }
            }, 200L);
        }
    }
    @Override
    protected void onInvisible() {
    }

    /**
     * Skipped unless the home page is visible. Each top-panel child with a site gets a new
     * exposure tracker; its report flag makes an exposure count once until onHidden clears it, and
     * reset clears it first so a fresh visit counts again. Plain sites report position, source
     * (server when from_type is 0, self_add otherwise) and third-party URLs; folders report name
     * and position.
     */
    private void reportImpressions(final boolean reset) {
        if (!this.homeController.isHomeVisible()) {
            return;
        }
        ViewGroup panels = this.topPanel;
        if ((panels != null) && (panels.getChildCount() > 0)) {
            for (int i2 = 0; i2 < this.topPanel.getChildCount(); i2++) {
                final QuickLinkView urlIcon = (QuickLinkView) this.topPanel.getChildAt(i2);
                if (urlIcon.getSite() != null) {
                    final int position = i2;
                    new ViewExposureTracker(urlIcon, 1.0d, 0L).start(new ViewExposureTracker.ExposureListener() {
                        @Override
                        public void onExposed() {
                            if (reset) {
                                urlIcon.setReport(false);
                            }
                            if (!urlIcon.isReport()) {
                                ServerSite urlIconInfo = urlIcon.getSite();
                                urlIcon.setReport(true);
                                Map<String, String> params = new HashMap<>();
                                if (!urlIconInfo.isFolder() && urlIconInfo.site != null) {
                                    params.put("position", String.valueOf(position));
                                    params.put("dial_source", urlIconInfo.from_type == 0 ? "server" : "self_add");
                                    params.put("dial_type", "1");
                                    Analytics.trackWithParams("imp_speed_dial", params);
                                    Analytics.trackThirdPartyUrls(urlIconInfo.site.impTrackUrls);
                                } else if (urlIconInfo.isFolder()) {
                                    ServerSite.Folder folder = urlIconInfo.folder;
                                    if (folder != null) {
                                        params.put("folder_name", folder.folderName);
                                        params.put("position", String.valueOf(position));
                                        params.put("dial_source", "folder");
                                        params.put("dial_type", "1");
                                        Analytics.trackWithParams("imp_speed_dial", params);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onHidden() {
                            urlIcon.setReport(false);
                        }
                    });
                }
            }
        }
        // Bottom panel views report dial_type 2 and always server as source; folders there are not
        // reported.
        if ((this.bottomPanel != null) && this.bottomPanel.getTopQuickLinksPanel() != null) {
            final ViewGroup groupPanels = this.bottomPanel.getTopQuickLinksPanel();
            for (int i3 = 0; i3 < groupPanels.getChildCount(); i3++) {
                View view = groupPanels.getChildAt(i3);
                if (view instanceof QuickLinkView) {
                    final QuickLinkView quickLinkView = (QuickLinkView) view;
                    if (quickLinkView.getSite() != null) {
                        final int finalI3 = i3;
                        new ViewExposureTracker(quickLinkView, 1.0d, 0L).start(new ViewExposureTracker.ExposureListener() {
                            @Override
                            public void onExposed() {
                                if (reset) {
                                    quickLinkView.setReport(false);
                                }
                                if (!quickLinkView.isReport()) {
                                    ServerSite urlIconInfo = quickLinkView.getSite();
                                    quickLinkView.setReport(true);
                                    Map<String, String> params = new HashMap<>();
                                    if (!urlIconInfo.isFolder() && urlIconInfo.site != null) {
                                        params.put("position", String.valueOf(finalI3));
                                        params.put("dial_source", "server");
                                        params.put("dial_type", "2");
                                        Analytics.trackWithParams("imp_speed_dial", params);
                                        Analytics.trackThirdPartyUrls(urlIconInfo.site.impTrackUrls);
                                    }
                                }
                            }

                            @Override
                            public void onHidden() {
                                quickLinkView.setReport(false);
                            }
                        });
                    }
                }
            }
        }
    }
    /**
     * Undoes the setup: guide observers, then the provider observer from onCreate, then every
     * queued message and callback, including the guide runnable and auto-scroll steps.
     */
    @Override
    public void onDestroy() {
        if (this.downloadGuide != null) {
            this.downloadGuide.unregisterObservers();
        }
        QuickLinksDataProvider.getInstance(getActivity()).unregisterObserver(this.dataObserver);
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onCreateView.
        ObserverManager.unregister(NightModeListener.class, this);
    }

    /**
     * Returning to started re-reports visible items with a reset, but only once the page has been
     * shown and while the scroll view is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (this.shown) {
            FrameLayout frameLayout = this.scrollView;
            if ((frameLayout != null) && (frameLayout.getVisibility() == View.VISIBLE)) {
                reportImpressions(true);
            }
        }
    }
    public void resetScrollPosition() {
        if (this.scrollView != null) {
            this.scrollView.scrollTo(0, 0);
        }
        if (this.containerView != null) {
            this.containerView.setTranslationY(0.0f);
        }
    }
    /**
     * The views are built here, not in onCreateView, which only returns the scroll view. The
     * provider observer is registered before the top panel exists, which is why the handler cases
     * check for null. Message 2 is posted after the panel is added, so the first fill runs on a
     * later turn of the main loop.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = getResources();
        QuickLinksDataProvider.getInstance(getActivity()).registerObserver(this.dataObserver);
        this.titleBarHeight = resources.getDimensionPixelSize(R.dimen.title_bar_height);
        this.nightMode = NightModeManager.getInstance().isNightMode();
        this.landscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        this.homeCardEnabled = HomeFlags.isEnabled();
        this.scrollView = (QuickLinkScrollView) View.inflate(getActivity(), R.layout.miui_quicklinks_page, null);
        this.scrollView.setScrollViewListener(this);
        this.scrollView.setFocusable(true);
        this.scrollView.setVerticalScrollBarEnabled(false);
        this.scrollView.setIQuickLinkTouchHandler(this);
        this.scrollView.setBackgroundColor(resources.getColor(this.nightMode ? R.color.homepage_bg_color_night : R.color.homepage_bg_color));

        // Level 21 alone gets over-scroll switched off for good; other levels toggle it around
        // each drag.
        this.isLollipop = Build.VERSION.SDK_INT == 21;

        if (this.isLollipop) {
            this.scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        if (DeviceFlags.isMinine) {
            this.scrollView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        this.containerView = this.scrollView.findViewById(R.id.quicklink_linearlayout);
        // The container receives webViewTop before the panel is added to it.
        updateLayoutMode(this.homeCardEnabled, this.landscape);
        this.containerView.setWebViewTop(this.webViewTop);
        this.topPanel = new TopQuickLinksPanel(getActivity().getApplicationContext());
        this.containerView.addView(this.topPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (this.handler != null) {
            this.handler.sendEmptyMessage(2);
        }
        // The bottom panel and its own grid exist only when isBottomPanelEnabled returns true.
        if (isBottomPanelEnabled()) {
            this.bottomPanel = new BottomQuickLinksPanel(getActivity());
            this.containerView.addView(this.bottomPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
    /**
     * Registers for night mode and starts the guide each time the view is created, returning the
     * scroll view made in onCreate.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        ObserverManager.register(NightModeListener.class, this);
        showDownloadGuide();
        return this.scrollView;
    }
    /**
     * Edit mode starts from a long press on an empty panel or on a site view; the more button has
     * no site and does not start it. In edit mode, with no drag running, a long press on a
     * top-panel view starts one: child touch is switched off so the panel takes the gesture, and
     * unless the view sits in a fixed slot a floating copy scaled to 1.2 is added over the content
     * frame at the view's spot while the original turns invisible. Views outside the top panel are
     * consumed without a drag.
     */
    @Override
    public boolean onLongClick(View view) {
        if (!this.editMode) {
            ViewGroup panel = this.topPanel;
            if (((view == panel) && (panel.getChildCount() == 0)) || ((view instanceof QuickLinkView) && ((QuickLinkView) view).getSite() != null)) {
                enterEditMode();
            }
        }
        if (this.editMode && (view instanceof QuickLinkView) && !this.dragging) {
            if (this.topPanel.indexOfChild(view) == -1) {
                return true;
            }
            this.scrollView.requestDisallowInterceptTouchEvent(true);
            QuickLinkView quickLinkView = (QuickLinkView) view;
            this.topPanel.setDraggedView(quickLinkView);
            this.topPanel.setChildTouchEnabled(false);
            if (this.topPanel.indexOfChild(view) < this.topPanel.getFixedCount()) {
                return true;
            }
            FrameLayout frameLayout = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(view.getMeasuredWidth(), view.getMeasuredHeight());
            Rect rect = new Rect();
            // With an empty rect, offsetDescendantRectToMyCoords yields the view's top-left corner
            // in the content frame's coordinates.
            frameLayout.offsetDescendantRectToMyCoords(view, rect);
            QuickLinkView urlIcon = new QuickLinkView(getActivity());
            urlIcon.setSite(quickLinkView.getSite());
            if (this.nightMode) {
                urlIcon.setNightMode(this.nightMode);
            }
            this.topPanel.setPlaceholder(urlIcon);
            layoutParams.topMargin = rect.top;

            // In right-to-left locales the start margin counts from the right edge: panel width
            // 1080, view width 200 at left 100 gives 780.
            if (LocaleUtils.isRtlLocale()) {
                layoutParams.setMarginStart(this.topPanel.getWidth() - view.getWidth() - rect.left);
            } else {
                layoutParams.leftMargin = rect.left;
            }
            frameLayout.addView(urlIcon, layoutParams);
            urlIcon.setScaleX(1.2f);
            urlIcon.setScaleY(1.2f);
            view.setAlpha(0.0f);
            if (!this.isLollipop) {
                this.scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }
            this.dragging = true;
        }
        // Returns false even after a drag has started.
        return false;
    }
    /**
     * Handles site views and close buttons. A site view without a site is the more button. Plain
     * sites open by linkType, a single-item folder opens its first item, and other folders open
     * the folder overlay, in edit mode as well. A close button carries its QuickLinkView as tag.
     */
    @Override
    public void onClick(View view) {
        if (view instanceof QuickLinkView) {
            QuickLinkView urlIcon = (QuickLinkView) view;
            ServerSite urlIconInfo = urlIcon.getSite();
            if (urlIconInfo == null) {
                if (!this.editMode) {
                    onAddIconClicked();
                }
                return;
            }
            // A recommended plain site loses its red dot on its first click outside edit mode.
            if (!urlIconInfo.isFolder() && !this.editMode && urlIconInfo.site != null && urlIconInfo.site.rec) {
                urlIcon.setRecommended(false);
                clearSiteRedDot(urlIcon);
            }
            if (!urlIconInfo.isFolder()) {
                if ((urlIconInfo.site == null) || this.editMode) {
                    return;
                }
                String str = SiteLinkResolver.resolve(urlIconInfo.site.linkUrl, this.activity);
                // linkType 1 opens the URL in-app through the home controller, and 2 hands it to
                // BrowserLauncher. Other values open nothing, but the click is still reported.
                if (urlIconInfo.site.linkType == 1) {
                    HomeNavigator.openUrl(this.homeController, str);
                } else if (urlIconInfo.site.linkType == 2) {
                    BrowserLauncher.launch(str, this.activity);
                }
                // Recommended apps are reported with their bottom panel position and dial_type 2,
                // other sites with their top panel position and dial_type 1.
                if (urlIconInfo.recommend_app) {
                    if ((this.bottomPanel != null) && this.bottomPanel.getTopQuickLinksPanel().getChildCount() > 0) {
                        int position = this.bottomPanel.indexInTopPanel(urlIcon);
                        Map<String, String> params = new HashMap<>();
                        params.put("position", String.valueOf(position));
                        params.put("dial_source", urlIconInfo.from_type == 0 ? "server" : "self_add");
                        params.put("dial_type", "2");
                        Analytics.trackWithParams("click_speed_dial", params);
                        Analytics.trackThirdPartyUrls(urlIconInfo.site.clickTrackUrls);
                    }
                } else if ((this.topPanel != null) && this.topPanel.getChildCount() > 0) {
                    int position = this.topPanel.indexOfView(urlIcon);
                    Map<String, String> params = new HashMap<>();
                    params.put("position", String.valueOf(position));
                    params.put("dial_source", urlIconInfo.from_type == 0 ? "server" : "self_add");
                    params.put("dial_type", "1");
                    Analytics.trackWithParams("click_speed_dial", params);
                    Analytics.trackThirdPartyUrls(urlIconInfo.site.clickTrackUrls);
                }
            } else if (urlIcon.isSingleSite()) {
                if (this.editMode) {
                    return;
                }
                try {
                    ServerSite.SiteItem siteItem = urlIconInfo.folder.sites.get(0);
                    String str = SiteLinkResolver.resolve(siteItem.linkUrl, this.activity);
                    if (siteItem.linkType == 1) {
                        HomeNavigator.openUrl(this.homeController, str);
                    } else if (siteItem.linkType == 2) {
                        BrowserLauncher.launch(str, this.activity);
                    }
                    if (urlIconInfo.isFolderRec()) {
                        urlIcon.setRecommended(false);
                        clearSiteRedDot(urlIcon);
                    }
                    reportFolderClick(urlIcon, urlIconInfo);
                } catch (Exception e) {
                    // Folders without a usable first item are ignored
                }
            } else {
                // The folder view is made on first use, which also sets folderContainer; it gets
                // the current edit mode and the clicked icon and is shown over the content frame.
                if (this.folderView == null) {
                    getFolderView();
                }
                this.folderView.setFolderData(this.editMode, urlIcon, urlIconInfo);
                this.folderView.setClickLocation(view);
                this.folderView.show(this.folderContainer);
                reportFolderClick(urlIcon, urlIconInfo);
            }
            Analytics.trackHomepageOp("click_icon");
        } else if (view.getId() == R.id.ib_close) {
            // Every item of a removed folder is recorded as folder id, underscore, site id, and a
            // plain site by its siteId. The view's index is stored before removal so reportMove
            // can restore it; then the neighbours slide into the gap and needsRefresh is set.
            Object tag = view.getTag();
            if ((tag != null) && (tag instanceof QuickLinkView)) {
                QuickLinkView urlIcon2 = (QuickLinkView) tag;
                ServerSite siteInfo = urlIcon2.getSite();
                if (siteInfo.isFolder()) {
                    for (ServerSite.SiteItem siteInfo2 : siteInfo.folder.sites) {
                        this.removedIds.add(siteInfo.folder.folderId + "_" + siteInfo2.siteId);
                    }
                } else {
                    this.removedIds.add(siteInfo.site.siteId);
                }
                int indexOfChild = this.topPanel.indexOfChild(urlIcon2);
                this.removedViews.put(urlIcon2, indexOfChild);
                this.topPanel.removeView(urlIcon2);
                this.topPanel.animateAfterRemoval(indexOfChild);
                this.needsRefresh = true;
                if (isEditing() && this.removedIds != null) {
                    this.topPanel.resetFixedCount();
                }
            }
        }
        focusScrollView();
    }
    /**
     * A switch between portrait and landscape requests a new layout of the top panel; then both
     * panels recompute columns and padding, an attached guide gets the new configuration, and
     * scrolling returns to the top with the container's translation cleared.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean wasLandscape = this.landscape;
        this.landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (wasLandscape ^ this.landscape) {
            this.topPanel.requestLayout();
        }
        updateLayoutMode(this.homeCardEnabled, this.landscape);
        if (this.topPanel != null) {
            this.topPanel.updateForConfiguration(newConfig);
        }
        if (this.bottomPanel != null) {
            this.bottomPanel.applyConfiguration(newConfig);
        }
        if (isDownloadGuideAttached()) {
            this.downloadGuide.onConfigChanged(newConfig);
        }
        resetScrollPosition();
    }
    /**
     * A frame holding a title and a second TopQuickLinksPanel, which is filled through messages 4
     * and 5 from the bottom grids. Its content padding follows the display's shape, and it shares
     * the page's edit and touch flags.
     */
    public class BottomQuickLinksPanel extends FrameLayout {
        private TopQuickLinksPanel topPanel;
        private TextView titleView;
        private View contentView;
        private int landscapePadding;
        private int portraitPadding;

        public BottomQuickLinksPanel(Context context) {
            super(context);
            initViews();
        }
        /**
         * Picks content padding from the display's shape as initViews does, then passes the
         * configuration to the inner grid.
         */
        private void applyConfiguration(Configuration configuration) {
            WindowManager windowManager = (WindowManager) BrowserQuickLinksPage.this.getActivity().getSystemService("window");
            Point point = new Point();
            windowManager.getDefaultDisplay().getSize(point);
            if (point.x > point.y) {
                this.contentView.setPaddingRelative(this.landscapePadding, 0, this.landscapePadding, 0);
            } else {
                this.contentView.setPaddingRelative(this.portraitPadding, 0, this.portraitPadding, 0);
            }
            if (this.topPanel != null) {
                this.topPanel.updateForConfiguration(configuration);
            }
        }
        /**
         * Inflates the layout, colours the title for the current mode and creates the inner grid
         * once, with no top padding when the DeviceInfo feature flag is off, then posts message 4
         * to fill it. The grid is pinned to the top with a fixed top margin.
         */
        private void initViews() {
            LayoutInflater.from(getContext()).inflate(R.layout.app_quicklinks_panel, this);
            Resources resources = getContext().getResources();
            this.contentView = findViewById(R.id.app_quicklinks_panel);
            this.titleView = findViewById(R.id.quicklinks_folder);
            this.titleView.setTextColor(BrowserQuickLinksPage.this.nightMode ? getResources().getColor(R.color.quicklink_panel_title_night)
                    : getResources().getColor(R.color.quicklink_panel_title_normal));
            if (this.topPanel == null) {
                this.topPanel = new TopQuickLinksPanel(BrowserQuickLinksPage.this.getActivity().getApplicationContext());
                if (!DeviceInfo.isFeatureEnabled()) {
                    this.topPanel.setTopPadding(0);
                }
                if (BrowserQuickLinksPage.this.handler != null) {
                    BrowserQuickLinksPage.this.handler.sendEmptyMessage(4);
                }
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutParams.gravity = Gravity.TOP;
            layoutParams.topMargin = resources.getDimensionPixelSize(R.dimen.homepage_app_quicklink_margin_top);
            addView(this.topPanel, layoutParams);
            WindowManager windowManager = (WindowManager) BrowserQuickLinksPage.this.getActivity().getSystemService("window");
            Point point = new Point();
            windowManager.getDefaultDisplay().getSize(point);
            this.landscapePadding = resources.getDimensionPixelSize(R.dimen.homepage_app_quicklink_panel_padding_landscape);
            this.portraitPadding = resources.getDimensionPixelSize(R.dimen.homepage_app_quicklink_panel_padding_portrait);
            if (point.x > point.y) {
                this.contentView.setPaddingRelative(this.landscapePadding, 0, this.landscapePadding, 0);
            } else {
                this.contentView.setPaddingRelative(this.portraitPadding, 0, this.portraitPadding, 0);
            }
        }
        private void refreshTopPanel() {
            this.topPanel.reloadBottomGrid();
        }
        private void loadBottomGrid() {
            this.topPanel.refreshBottomGrid();
        }
        private void applyNightMode(boolean isNightMode) {
            this.titleView.setTextColor(isNightMode ? getResources().getColor(R.color.quicklink_panel_title_night)
                    : getResources().getColor(R.color.quicklink_panel_title_normal));
            if (this.topPanel != null) {
                this.topPanel.applyNightMode(isNightMode);
            }
        }
        /**
         * Returns -1 when the panel is empty or the view is elsewhere, and onClick reports that
         * value as the position.
         */
        public int indexInTopPanel(QuickLinkView quickLinkView) {
            ViewGroup panel = this.topPanel;
            if ((panel != null) && panel.getChildCount() > 0) {
                for (int i = 0; i < this.topPanel.getChildCount(); i++) {
                    if (quickLinkView == this.topPanel.getChildAt(i)) {
                        return i;
                    }
                }
            }
            return -1;
        }
        public TopQuickLinksPanel getTopQuickLinksPanel() {
            return this.topPanel;
        }
        /**
         * While a drag runs in edit mode the bottom panel keeps all events, so its children do not
         * react to a gesture that belongs to the top grid.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
            if (BrowserQuickLinksPage.this.editMode && !BrowserQuickLinksPage.this.childTouchEnabled) {
                return true;
            }
            return super.onInterceptTouchEvent(motionEvent);
        }
        /**
         * A null or empty title hides the title view.
         */
        public void setTitle(String str) {
            if ((this.titleView != null) && (!TextUtils.isEmpty(str))) {
                this.titleView.setVisibility(View.VISIBLE);
                this.titleView.setText(str);
                return;
            }
            this.titleView.setVisibility(View.GONE);
        }
    }
}
