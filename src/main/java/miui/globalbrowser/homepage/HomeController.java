/*
 * Builds the home screen from an inflated root view, a bottom tab bar and a pager of four fixed
 * pages: video (0), a web game page (1), quick links (2) and downloads (3). Quick links is the
 * start page and the home tab. The pager reports each page change to onPageSelected, which syncs
 * the bottom bar, shows the host toolbar only on page 2, tells the tab listeners and toggles the
 * quick links download guide. show and hideAll keep the hidden and inMiuiHome flags and set the
 * visible hint of whichever page is current. onCreate registers for night mode changes, and
 * onDestroy unregisters and drops the callback and listeners.
 */
package miui.globalbrowser.homepage;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common.util.StatusBarUtils;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.event.listener.NightModeListener;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.fragment.BaseFragment;
import miui.globalbrowser.ui.widget.FragmentPageAdapter;

public class HomeController implements ViewPager.OnPageChangeListener, HomeContainer, NightModeListener {
    /**
     * Told of each page selection in onPageSelected, in the order they were added; set to null in
     * onDestroy together with the callback.
     */
    private List<TabListener> tabListeners = new ArrayList<>();
    private HomeViewPager pager;
    private HomePagerAdapter pagerAdapter;
    private HomeVideoFragment videoFragment;
    private BrowserQuickLinksPage quickLinksPage;
    private HomeDownloadFragment downloadFragment;
    private final Activity activity;
    private HomeBottomBar bottomBar;
    private View rootView;
    private HomeCallback callback;
    private HomeGameFragment gameFragment;
    /**
     * Starts true. show clears it and hideAll sets it, whichever page is current.
     */
    private boolean hidden = true;
    private boolean inMiuiHome;

    HomeController(Activity activity, HomeCallback callback) {
        this.activity = activity;
        this.callback = callback;

        StatusBarUtils.init(this.activity.getApplicationContext());

        StatusBarUtils.initDisplayMetrics(this.activity.getApplicationContext());

        // Inflated without a parent; the host places it through getRootView.
        rootView = View.inflate(activity, R.layout.activity_miui_home, null);
        bottomBar = new HomeBottomBar(this.activity);
        // The method reference adapts switchTab(int, boolean) to the bottom bar's tab listener, so
        // tapping a tab moves the pager.
        bottomBar.setOnSwitchHomeTabListener(this::switchTab);
        // The quick links page gets the controller before the pager is assigned below, and
        // getCurrentPosition reports 0 until then.
        quickLinksPage = new BrowserQuickLinksPage(this);
        videoFragment = new HomeVideoFragment();
        videoFragment.setController(this);

        // The game page is a HomeWebFragment that receives its start URL and this controller
        // through createWebFragment.
        gameFragment = createWebFragment("https://h5.app.intl.miui.com/game-channel-ssr/GLOBAL/en/?eh_swiperefresh=0#_miui_fullscreen=2", new HomeGameFragment());
        downloadFragment = new HomeDownloadFragment();
        pagerAdapter = new HomePagerAdapter(this.activity.getFragmentManager());

        pager = rootView.findViewById(R.id.home_view_pager);
        // A limit of 4 with only 4 pages keeps every page instantiated while the user switches
        // tabs, so the web and video pages are not torn down.
        pager.setOffscreenPageLimit(4);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);

        // The bar is set directly as well as through the pager. The page-change listener is
        // already registered when the pager moves to 2.
        bottomBar.setSelectedTab(2);
        pager.setCurrentItem(2);
    }

    /**
     * Puts the URL under the key web_view_url in a fresh arguments bundle and binds the fragment
     * to this controller through setup. The same instance is returned, keeping its own type.
     */
    private <T extends HomeWebFragment> T createWebFragment(String url, T webFragment) {
        Bundle args = new Bundle();
        args.putString("web_view_url", url);
        webFragment.setup(this, args);
        return webFragment;
    }

    /**
     * The home pages open no dialog of their own.
     */
    @Override
    public boolean isShowingDialog() {
        return false;
    }

    /**
     * True from show() until hideAll(): the browser shows these home pages instead of a web page.
     */
    @Override
    public boolean isInMiuiHome() {
        return inMiuiHome;
    }

    @Override
    public boolean isHomeVisible() {
        // Depends only on the selected page, not on the hidden or inMiuiHome flags.
        return isHomeTab();
    }

    @Override
    public void addTabListener(TabListener listener) {
        tabListeners.add(listener);
    }

    @Override
    public HomeBottomBar getBottomBar() {
        return bottomBar;
    }

    @Override
    public boolean isQuickLinksEditing() {
        // True only when the pager shows the quick links page and that page is in edit mode. A
        // null page or adapter counts as not editing.
        return quickLinksPage != null && pagerAdapter != null && pagerAdapter.getItem(getCurrentPosition()) == quickLinksPage && quickLinksPage.isEditMode();
    }

    @Override
    public void onNightModeChanged(boolean active) {
        // The app-wide default is changed only when it differs from the request. For example,
        // active true while the default is MODE_NIGHT_NO sets MODE_NIGHT_YES, and a matching state
        // leaves it alone.
        if (active != (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES)) {
            AppCompatDelegate.setDefaultNightMode(active ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        }
        // Makes the pager ask getItemPosition about each page, which is how the download page gets
        // rebuilt for the new mode.
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void switchTab(int index, boolean force) {
        // Selecting the page already shown does nothing, so its fragment is not deselected.
        if (getCurrentPosition() == index) {
            return;
        }
        // The old fragment is deselected before the jump. The jump is not animated, and
        // onPageSelected then updates the bar, the toolbar and the listeners.
        getCurrentFragment().onTabDeselected();
        pager.setCurrentItem(index, false);
    }

    @Override
    public boolean isHomeTab() {
        // Page 2, the quick links page, is the home tab.
        return pager.getCurrentItem() == 2;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public boolean canGoBack() {
        // Back is consumed only when the current page's fragment reports that it handled it.
        return getCurrentFragment().shouldHandleBack();
    }

    @Override
    public void hideAll() {
        // The flags are cleared first, so the container counts as hidden even when the pager is
        // not attached and visible and the page work below is skipped.
        inMiuiHome = false;
        hidden = true;
        if (!isPagerReady()) {
            return;
        }
        // The download guide is dismissed regardless of which page is current.
        if (quickLinksPage != null) {
            quickLinksPage.dismissDownloadGuide();
        }
        // Only the page now showing loses its visible hint; the other pages are not touched.
        if (videoFragment != null) {
            BaseFragment fragment = getCurrentFragment();
            if (fragment == videoFragment) {
                videoFragment.setUserVisibleHint(false);
            }
        }
        if (gameFragment != null) {
            BaseFragment fragment = getCurrentFragment();
            if (fragment == gameFragment) {
                gameFragment.setUserVisibleHint(false);
            }
        }
        if (downloadFragment != null) {
            BaseFragment fragment = getCurrentFragment();
            if (fragment == downloadFragment) {
                downloadFragment.setUserVisibleHint(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Night mode changes reach onNightModeChanged only after this registration, which
        // onDestroy undoes.
        ObserverManager.register(NightModeListener.class, this);
    }

    @Override
    public void onDestroy() {
        // With the callback null, HomeNavigator.openUrl does nothing.
        callback = null;
        tabListeners = null;
        ObserverManager.unregister(NightModeListener.class, this);
    }

    @Override
    public void onPageSelected(int position) {
        this.bottomBar.setSelectedTab(position);
        // The callback is told to show the toolbar exactly when page 2 is selected.
        this.callback.setToolbarVisible(position == 2);

        // Listeners hear the new position after the bar and the toolbar have been updated.
        for (int i = 0; i < this.tabListeners.size(); i++) {
            (this.tabListeners.get(i)).onTabChanged(position);
        }

        // The download guide is shown only on the home page, 2.
        quickLinksPage.updateDownloadGuide(position == 2);
    }

    public Activity getActivity() {
        return activity;
    }

    public BaseFragment getCurrentFragment() {
        Fragment fragment = pagerAdapter.getItem(getCurrentPosition());
        // Null for a page that is not a BaseFragment, or for a position the adapter does not map.
        return fragment instanceof BaseFragment ? (BaseFragment) fragment : null;
    }

    public int getCurrentPosition() {
        return pager != null ? pager.getCurrentItem() : 0;
    }

    @Override
    public void show() {
        inMiuiHome = true;
        hidden = false;
        if (quickLinksPage != null) {
            // The quick links page is told whether it is the page now showing.
            quickLinksPage.refreshVipState(getCurrentFragment() == quickLinksPage);
        }

        // Mirrors hideAll: only the current page gets its visible hint set back to true.
        if (videoFragment != null) {
            BaseFragment currentFragment = getCurrentFragment();
            if (currentFragment == videoFragment) {
                videoFragment.setUserVisibleHint(true);
            }
        }
        if (gameFragment != null) {
            BaseFragment currentFragment = getCurrentFragment();
            if (currentFragment == gameFragment) {
                gameFragment.setUserVisibleHint(true);
            }
        }
        if (downloadFragment != null) {
            BaseFragment currentFragment = getCurrentFragment();
            if (currentFragment == downloadFragment) {
                downloadFragment.setUserVisibleHint(true);
            }
        }
        // Reported on every show call, even when the container was already showing.
        Analytics.trackHomepageOp("show");
    }

    public HomeCallback getCallback() {
        return callback;
    }

    public boolean isVideoSelected() {
        // Identity comparison with the page at the pager's current position. HomeVideoFragment
        // uses it to hold back its resume work while another page is selected.
        return getCurrentFragment() == videoFragment;
    }

    public boolean isPagerReady() {
        // Ready means the pager exists, has a parent and is VISIBLE. hideAll skips its page work
        // otherwise.
        return pager != null && pager.getParent() != null && pager.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Maps the four fixed pages to positions 0 to 3, with item ids equal to positions.
     */
    public class HomePagerAdapter extends FragmentPageAdapter {
        HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            if (object == videoFragment) {
                return 0;
            }
            if (object == gameFragment) {
                return 1;
            }
            if (object == quickLinksPage) {
                return 2;
            }
            if (object == downloadFragment) {
                // POSITION_NONE makes the ViewPager remove and re-add the download page on each
                // notifyDataSetChanged. The other three pages report their fixed slots and stay
                // where they are.
                return POSITION_NONE;
            }
            return POSITION_UNCHANGED;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return videoFragment;
            }
            if (position == 1) {
                return gameFragment;
            }
            if (position == 2) {
                return quickLinksPage;
            }
            // Any position outside 0 to 3 yields null.
            if (position != 3) {
                return null;
            }
            return downloadFragment;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return 4;
        }
    }
}
