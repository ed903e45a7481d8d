/*
 * Builds the browser home page as one IndicatedViewPager fed by an inner adapter that can hold a
 * quick-links fragment and a news-flow fragment. Show, hide, back, paging and night-mode events
 * are forwarded to whichever fragment they concern. The constructor creates both fragments, the
 * pager and the adapter; as constructed, the adapter's news-flow flag is false, so it reports one
 * page, the quick-links fragment at position 0. onCreate and onDestroy pair up to register and
 * unregister this object with ObserverManager for night-mode changes. Page-view tracking and the
 * adapter's first-drawn refresh run later through a Handler.
 */
package miui.globalbrowser.homepage;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Iterator;
import java.util.List;

import miui.globalbrowser.common.util.Tools;
import miui.globalbrowser.common_business.report.ReportConstants;
import miui.globalbrowser.common_business.transaction.Interface.INightModeChanged;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.homepage.view.base.IndicatedViewPager;
import miui.globalbrowser.ui.widget.FragmentPagerAdapter;

public class NewMiuiHome implements ViewPager.OnPageChangeListener, INightModeChanged, IMiuiHome, IndicatedViewPager.IndicatedViewPagerListener {
    /**
     * -1 for both width and height is MATCH_PARENT, so a view using these params fills its
     * FrameLayout.
     */
    protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(-1, -1);

    /**
     * Created on the constructing thread's Looper; the delayed page-view tracking and the
     * first-drawn refresh run on that thread.
     */
    private Handler mHandler = new Handler();
    private final Activity mActivity;
    private int mBottomBarHeight = 0;
    boolean mIsFullScreenDisplayMode;
    boolean mHasNavBar;
    private HomePageHostApi mHomePageHostApi;
    private boolean mInfoflowInTouch = false;
    private IndicatedViewPager mViewPager;
    private boolean mIsTabShow = true;
    private BrowserQuickLinksPage mQuickLinksPageFragment;
    private BrowserHomeNewsFlowFragment mBrowserHomeNewsFlowFragment;
    private boolean mIsReportStartPage = false;
    private boolean mIsFirstShow = true;
    private boolean mIsPreShowing;
    private HomePagerAdapter mHomePagerAdapter;
    private int mFirstVisiblePage;
    private List<NewMiuiHome.ChangeSitesAndNewsListener> mChangeSitesAndNewsListeners;


    NewMiuiHome(Activity activity, HomePageHostApi homePageHostApi) {
        this.mActivity = activity;
        this.mHomePageHostApi = homePageHostApi;
        FrameLayout mainLayout = (FrameLayout)this.mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
        this.mIsFullScreenDisplayMode = Tools.isFullScreenDisplayMode(this.mActivity.getApplicationContext());
        this.mHasNavBar = Tools.hasNavigationBar(this.mActivity.getApplicationContext());
        this.mViewPager = new IndicatedViewPager(this.mActivity);
        this.mViewPager.setFocusable(true);
        this.mViewPager.setFocusableInTouchMode(true);
        this.mQuickLinksPageFragment = new BrowserQuickLinksPage(this);
        this.mBrowserHomeNewsFlowFragment = new BrowserHomeNewsFlowFragment(this);
        // The pager is given one item, matching the single page the adapter reports while news
        // flow is off.
        this.resetViewPagerItemCount();
        this.mHomePagerAdapter = new HomePagerAdapter(this.mActivity.getFragmentManager());
        this.mViewPager.setAdapter(this.mHomePagerAdapter);
        this.mViewPager.setCurrentItem(0);
        // Records position 0, the page just selected, as the first visible page.
        this.mFirstVisiblePage = this.mViewPager.getCurrentItem();
        // Page events reach the pager through a NewMiuiPageListener built around this instance
        // rather than by registering this directly.
        this.mViewPager.setOnPageChangeListener(new NewMiuiPageListener(this));
        this.mViewPager.setIndicatedViewPagerListener(this);

    }

    public HomePageHostApi getHomePageHostApi() {
        return this.mHomePageHostApi;
    }

    public Activity getActivity() {
        return this.mActivity;
    }

    private void resetViewPagerItemCount() {
        this.mViewPager.setItemCount(1 );
    }

    public void reLayoutHomepages() {

    }



    @Override
    public void onIndicatedViewPagerSearchClick() {

    }

    public void setCurrentItem(int item) {
        // Animates only while the home page is visible; when hidden, the pager jumps straight to
        // the page.
        boolean smoothScroll = this.isShowing();
        this.mViewPager.setCurrentItem(item, smoothScroll);

    }

    public int getCurrentItem() {
        return this.mViewPager == null?0:this.mViewPager.getCurrentItem();
    }

    @Override
    public boolean isQuickLinkPageInEditMode() {
        // True only when both fields are set, the current page is the quick-links fragment and
        // that fragment reports edit mode; otherwise false.
        return this.mQuickLinksPageFragment == null | this.mHomePagerAdapter == null?false:(this.mHomePagerAdapter.getItem(this.mViewPager.getCurrentItem()) == this.mQuickLinksPageFragment?this.mQuickLinksPageFragment.isInEditMode():false);
    }

    public void exitQuickLinksPageEditMode() {
        if(this.mQuickLinksPageFragment != null) {
            this.mQuickLinksPageFragment.exitEditMode(true);
        }

    }

    @Override
    public boolean isFirstShow() {
        return this.mIsFirstShow;
    }

    @Override
    public void show() {

        Log.d("NewMiuiHome", "----show----");
        // Once show has run, isFirstShow stays false.
        this.mIsFirstShow = false;
        this.mViewPager.enableChangePage(true);
        this.mIsPreShowing = false;

        Fragment fragmentTab0 = this.mHomePagerAdapter.getItem(this.mViewPager.getCurrentItem());
        boolean IsShowingTab0;
        if (this.mBrowserHomeNewsFlowFragment != null) {
            // The news-flow fragment is told only if it is the current page; see
            // notifyHomePageShowStatusChanged.
            this.notifyHomePageShowStatusChanged(true);
        }

        if (this.mQuickLinksPageFragment != null) {
            IsShowingTab0 = fragmentTab0 == this.mQuickLinksPageFragment;
            // Quick links learns whether it is the page on screen; with news flow off, position 0
            // is always quick links, so this is true.
            this.mQuickLinksPageFragment.show(IsShowingTab0);
        }

        // Tracking fires 500 ms later and always reports position 0, whatever page is current.
        this.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NewMiuiHome.this.trackPageView(0);

            }
        }, 500L);

    }

    @Override
    public void hide() {
        Log.d("NewMiuiHome", "-------hide---------\'");
        // Does nothing when the pager is detached or not visible, so repeated hides act at most
        // once until shown again.
        if(this.isShowing()) {
            this.reLayoutHomepages();
            this.notifyHomePageShowStatusChanged(false);

            this.mInfoflowInTouch = false;
        }
    }

    /**
     * Only positions 0 and 1 report. Position 0 tracks quick links and sets the speed-dial search
     * position. Position 1 tracks the news-flow fragment and picks the feed or topsite search
     * position depending on info-flow state.
     */
    private void trackPageView(int position) {
        if(position == 0) {
            if(this.mQuickLinksPageFragment != null) {
                this.mQuickLinksPageFragment.trackQuickLinkView();
            }

            ReportConstants.setSearchPosition("searchBar_speed_dail");
        }

        if(position == 1) {
            if(this.mBrowserHomeNewsFlowFragment != null) {
                this.mBrowserHomeNewsFlowFragment.trackSiteView();

            }
            ReportConstants.setSearchPosition(isInInfoFlow() ? "searchBar_feed" : "searchBar_topsite");
        }
    }


    public boolean isShowing() {
        // Visibility 0 is View.VISIBLE, and the pager must also be attached to a parent.
        return this.mViewPager != null && this.mViewPager.getParent() != null && this.mViewPager.getVisibility() == 0;
    }


    @Override
    public void updateNightMode(boolean isNightMode) {
        if(this.mViewPager != null) {
            this.mViewPager.updateNightMode(isNightMode);

        }
    }


    @Override
    public void onFirstDrawn() {
        if(this.mHomePagerAdapter != null) {
            // Posting defers the adapter's notifyDataSetChanged to a later pass of the Handler's
            // loop instead of running it inside the draw callback.
            this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    NewMiuiHome.this.mHomePagerAdapter.notifyFirstDrawn();
                }
            });

        }
    }

    public void onPageScrollStateChanged(int state) {
        // State 0 is the idle state, reached when a scroll or fling settles.
        if(state == 0) {

            int index = NewMiuiHome.this.mViewPager.getCurrentItem();
            switch(index) {
                case 0:
                    break;
                case 1:
                    // Index 1 holds quick links only in the two-page layout (news flow at 0), so
                    // focus is requested there.
                    this.mQuickLinksPageFragment.requesetFocus();
            }

        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if(this.mChangeSitesAndNewsListeners != null) {
            Iterator iterator = this.mChangeSitesAndNewsListeners.iterator();

            while(iterator.hasNext()) {
                NewMiuiHome.ChangeSitesAndNewsListener listener = (NewMiuiHome.ChangeSitesAndNewsListener)iterator.next();
                listener.onPageChanged(position);
            }
        }

        // Runs after all registered listeners have been told of the same position.
        if(this.mQuickLinksPageFragment != null) {
            this.mQuickLinksPageFragment.onPageSelected(position);
        }

        if(position != 1) {
            BrowserHomeNewsFlowFragment newsFlowFragment = this.mBrowserHomeNewsFlowFragment;
        }

    }

    /**
     * Forwards the percentage unchanged; this is a no-op when there is no news-flow fragment.
     */
    public void beginExitInfoFlow(int percent) {
        if(this.mBrowserHomeNewsFlowFragment != null) {
            this.mBrowserHomeNewsFlowFragment.beginExitInfoFlow(percent);
        }

    }

    public boolean isInInfoFlow() {
        return this.mBrowserHomeNewsFlowFragment != null?this.mBrowserHomeNewsFlowFragment.isInInfoFlow():false;
    }

    public boolean goBackInInfoFlow() {
        return this.mBrowserHomeNewsFlowFragment != null?this.mBrowserHomeNewsFlowFragment.goBackInInfoFlow():false;
    }

    /**
     * The flag is stored in every case, but onShow or onHide reach the news-flow fragment only
     * when it is the current page. With news flow off, getItem never returns it, so only the flag
     * changes.
     */
    public void notifyHomePageShowStatusChanged(boolean isTabShow) {
        this.mIsTabShow = isTabShow;
        if(this.mBrowserHomeNewsFlowFragment != null) {
            if(this.mBrowserHomeNewsFlowFragment == this.mHomePagerAdapter.getItem(this.mViewPager.getCurrentItem())) {
                if(isTabShow) {
                    this.mBrowserHomeNewsFlowFragment.onShow();
                } else {
                    this.mBrowserHomeNewsFlowFragment.onHide();
                }
            }
        }

    }

    @Override
    public boolean onBackPressed() {
        // The folder window is closed first, then edit mode is exited, one per back press;
        // returning true means the press was consumed, and false lets the host handle it.
        if(this.mQuickLinksPageFragment != null && this.mQuickLinksPageFragment.isShowFolderWindow()) {
            this.mQuickLinksPageFragment.detachFolderFromWindow();
            return true;
        } else if(this.isQuickLinkPageInEditMode()) {
            this.exitQuickLinksPageEditMode();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate() {
        ObserverManager.register(INightModeChanged.class, this);
    }

    @Override
    public void onDestroy() {
        // After this, getHomePageHostApi returns null, so callers must not use it past
        // destruction.
        this.mHomePageHostApi = null;
        ObserverManager.unregister(INightModeChanged.class, this);
    }

    @Override
    public View getHomePageRootView() {
        return this.mViewPager;
    }
    /**
     * Fixed at 2 regardless of the adapter, which reports 1 page while news flow is off.
     */
    public int getAllItemNum() {
        return 2;
    }

    public class HomePagerAdapter extends FragmentPagerAdapter {
        private boolean mShowNewsFlow;

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
            this.resetHomePageSetting();
        }

        private void resetHomePageSetting() {
            this.mShowNewsFlow =false;
        }

        /**
         * With news flow on, position 0 is news flow and 1 is quick links; with it off, only
         * position 0 exists and holds quick links. Any other position yields null.
         */
        public Fragment getItem(int position) {
            if(this.mShowNewsFlow) {
                if(position == 0) {
                    return NewMiuiHome.this.mBrowserHomeNewsFlowFragment;
                }

                if(position == 1) {
                    return NewMiuiHome.this.mQuickLinksPageFragment;
                }
            } else if(position == 0) {
                return NewMiuiHome.this.mQuickLinksPageFragment;

            }

            return null;
        }

        public int getCount() {
            return this.mShowNewsFlow?2:1;
        }

        /**
         * IDs follow the fragment, not the position: quick links is 0 both at position 0 (flag
         * off) and at position 1 (flag on), and news flow is 1. Positions with no fragment give
         * -1.
         */
        public long getItemId(int position) {
            Fragment fragment = this.getItem(position);
            if(fragment == null) {

                return -1L;

            } else {

                if(fragment == NewMiuiHome.this.mBrowserHomeNewsFlowFragment) {
                    return 1L;
                } else if(fragment == NewMiuiHome.this.mQuickLinksPageFragment) {
                    return 0L;
                } else {
                    return -1L;
                }
            }
        }

        /**
         * With the flag on, news flow maps to 0 and any other object to 1. With it off, quick
         * links maps to 0 and anything else to -1.
         */
        public int getItemPosition(Object object) {
            if(this.mShowNewsFlow) {
                return object == NewMiuiHome.this.mBrowserHomeNewsFlowFragment?0:1;
            } else {
                return object == NewMiuiHome.this.mQuickLinksPageFragment?0:-1;

            }
        }

        public void notifyFirstDrawn() {
            this.notifyDataSetChanged();
        }

    }

    /**
     * Called from onPageSelected with the newly selected position, before quick links is told.
     */
    public interface ChangeSitesAndNewsListener {
        void onPageChanged(int position);
    }

}
