/*
 * Hosts a two-page pager with a bookmark fragment and a history fragment, kept in step with
 * action-bar tabs. Selecting a tab moves the pager, and swiping the pager selects the matching tab
 * and records an analytics event for the page now shown. Opening a url hands it to the tabbed
 * browser activity and closes this screen. Back first leaves the bookmark list's selection mode if
 * it is active, and otherwise finishes.
 */
package com.miui.org.chromium.chrome.browser.bookmark;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.miui.org.chromium.chrome.browser.ChromeTabbedActivity;

import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.ui.BaseActivity;
import miui.globalbrowser.ui.widget.CustomViewPager;
import miui.globalbrowser.ui.widget.FragmentPageAdapter;

public class BookmarkAndHistoryActivity extends BaseActivity implements UrlOpener {

    private CustomViewPager viewPager;

    private BrowserBookmarkFragment bookmarkFragment;

    private BrowserHistoryFragment historyFragment;

    /**
     * Its length sets both the number of tabs and the pager's page count, matching the two cases
     * in getItem.
     */
    private int[] tabTitles = {
            2131820657, 2131821104
    };

    private ActionBar.TabListener tabListener = new ActionBar.TabListener() {

        @Override
        public void onTabSelected(ActionBar.Tab tab,
                FragmentTransaction ft) {
            // Tab to page; the page listener in onCreate handles the reverse direction.
            viewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab,
                FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab,
                FragmentTransaction ft) {
        }
    };

    private void setupTabs() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            // 2: tab navigation mode
            actionBar.setNavigationMode(2);
            actionBar.setDisplayShowHomeEnabled(false);
            ActionBar.Tab tab = null;
            for (int i = 0; i < tabTitles.length; i++) {
                tab = actionBar.newTab();
                tab.setText(tabTitles[i]);
                tab.setTabListener(tabListener);
                actionBar.addTab(tab);
            }
        }
    }

    private class BookmarkPagerAdapter extends FragmentPageAdapter {

        public BookmarkPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragments created in onCreate; any position other than 0 or 1 yields
            // null.
            switch (position) {
                case 0:
                    return bookmarkFragment;
                case 1:
                    return historyFragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }
    }

    /**
     * Read from the launching intent's force_touch extra and passed to both fragments.
     */
    private boolean forceTouch = false;

    public void onPagerScrollChanged(boolean isPageScrolling) {
    }

    @Override
    public void openUrl(String url) {
        // Explicit VIEW intent carrying the url as data, limited to this package, with an
        // application id extra and a reuse flag; this activity then finishes.
        Intent intent = new Intent(this, ChromeTabbedActivity.class);
        intent.setPackage(getPackageName());
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.putExtra("com.android.browser.application_id", "app_id_create_new_tab");
        intent.putExtra("REUSE_URL_MATCHING_TAB_ELSE_NEW_TAB", true);
        startActivity(intent);
        finish();
    }

    private Handler handler;

    /**
     * @param locked true in action mode, where the view pager does not scroll.
     */
    public void setViewPagerLocked(boolean locked) {
        // A locked pager cannot be swiped between pages.
        viewPager.setCanScroll(!locked);
    }

    @Override
    public void onBackPressed() {
        // In selection mode, back only ends the bookmark selection and does not close the screen.
        if (bookmarkFragment.isInSelectionMode()) {
            bookmarkFragment.handleBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492918);

        // Fresh fragment instances are created on every onCreate, including recreation after a
        // configuration change.
        bookmarkFragment = new BrowserBookmarkFragment();
        historyFragment = new BrowserHistoryFragment();
        viewPager = (CustomViewPager) findViewById(2131296520);
        viewPager.setAdapter(new BookmarkPagerAdapter(getFragmentManager()));
        viewPager
                .setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        final ActionBar actionBar = getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.setSelectedNavigationItem(position);
                        }
                        // Page 0 records imp_bookmark; every other page records imp_history.
                        String event = position == 0 ? "imp_bookmark" : "imp_history";
                        Analytics.track(event);
                    }
                });
        setupTabs();
        Intent intent = getIntent();
        // A missing intent or a missing extra both mean false.
        if (intent != null && intent.getBooleanExtra("force_touch", false)) {
            forceTouch = true;
        } else {
            forceTouch = false;
        }
        bookmarkFragment.setForceTouch(forceTouch);
        historyFragment.setForceTouch(forceTouch);
        if (savedInstanceState != null) {
            savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_KEY_CREATE_RESTORE, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops any pending messages with what=1 when a handler has been set.
            handler.removeMessages(1);
        }
    }

    private static final String SAVED_INSTANCE_STATE_KEY_CREATE_RESTORE = "create_restore";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Puts the create_restore flag into the saved bundle, so the next onCreate sees it.
        outState.putBoolean(SAVED_INSTANCE_STATE_KEY_CREATE_RESTORE, true);
    }
}
