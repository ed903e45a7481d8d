/*
 * Shows a two-page tab strip inside the suggestion list: a quick-link page and a bookmarks page,
 * switched by a TabLayout bound to a ViewPager whose adapter hands out the two prebuilt views.
 * setUp inflates the layout and builds both pages, and setupTabs then wires the titles, pages and
 * analytics. The row sizes itself to fill the height the parent ListView has left below the
 * history row. Touch handlers keep the list from taking over gestures, night mode is applied only
 * when it changes, and bookmark clicks are forwarded to the action listener as a selected query.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.miui.org.chromium.chrome.R;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common_business.analytics.Analytics;

public class SuggestionViewWebsitesAndBookmarks extends BaseSuggestionView implements SuggestionViewBookmarks.BookmarksItemClickListener {
    /** The mode last applied; null until the first. */
    private Boolean appliedNightMode;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private SuggestionViewQuickLink quickLinkView;
    private SuggestionViewBookmarks bookmarksView;
    private List<String> tabTitles;
    private List<View> tabViews;
    private View divider;

    public SuggestionViewWebsitesAndBookmarks(Context context) {
        super(context);
        setupTabs();
    }

    /**
     * Needs tabLayout, viewPager and both page views already assigned by setUp; otherwise the
     * listener and adapter calls below throw, and null pages would be added to tabViews.
     */
    private void setupTabs() {
        tabTitles = new ArrayList<>();
        tabTitles.add(getResources().getString(R.string.website));
        tabTitles.add(getResources().getString(R.string.bookmarks));

        tabViews = new ArrayList<>();
        // Page order must match tabTitles: index 0 is the quick-link page and index 1 is
        // bookmarks, which the tab listener relies on.
        tabViews.add(quickLinkView);
        tabViews.add(bookmarksView);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Position 1 is the bookmarks page, so only switching to it is counted; tapping it
                // again goes to onTabReselected and is not counted.
                if (position == 1) {
                    Analytics.trackSearchPageOp("click_bookmark");
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return tabTitles.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are keyed by the view itself, because instantiateItem returns the view, so
                // an identity test matches them.
                return view == object;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitles.get(position);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The same two view objects come back each time a page is shown; the adapter never
                // creates new ones, so page state survives being detached.
                View view = tabViews.get(position);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Only detaches the view from the pager; tabViews still holds it for the next
                // instantiateItem.
                container.removeView((View) object);  //删除页卡
            }
        });
        // Runs after the adapter is set, so the tabs are built from getPageTitle, one per entry in
        // tabTitles.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void updateHeight() {
        // Sizing only applies inside a ListView, whose rows use AbsListView.LayoutParams;
        // elsewhere the cast below would not hold.
        if (!(getParent() instanceof ListView)) {
            return;
        }
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) getLayoutParams();
        SuggestionViewHistory history = SuggestionViewFactory.getInstance().getHistoryView(context);
        // Fills the list's height minus the history row when that row has content: a 1200 px list
        // with a 300 px history row gives 900, and an empty history gives 1200.
        int height = ((View) getParent()).getMeasuredHeight() - (history.isEmpty() ? 0 : history.getMeasuredHeight());
        // Reassigned only on change: setLayoutParams lays the list out again, which binds this
        // row and comes back here.
        if (params.height != height) {
            params.height = height;
            setLayoutParams(params);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch entry point asks the parent to stop intercepting, so swipes in the pager and
        // its pages stay here instead of scrolling the list; ViewGroup clears this request at
        // every new down event, so it has to be set again for each gesture.
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setNightMode(boolean nightMode) {
        // The adapter sets the mode at every bind, and new tab colours lay the tabs out again:
        // only a change of mode is applied, or each layout asks for the next one.
        if (appliedNightMode != null && appliedNightMode == nightMode) {
            return;
        }
        appliedNightMode = nightMode;
        super.setNightMode(nightMode);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(context, nightMode ? R.color.sw_tab_indicator_color_night : R.color.sw_tab_indicator_color_day));
        // Selected tab text uses the same colour as the indicator, while unselected text takes its
        // own day or night colour.
        tabLayout.setTabTextColors(ContextCompat.getColor(context, nightMode ? R.color.sw_tab_text_color_normal_night : R.color.tab_normal_color_day), ContextCompat.getColor(context, !nightMode ? R.color.sw_tab_indicator_color_day : R.color.sw_tab_indicator_color_night));
        quickLinkView.setNightMode(nightMode);
        divider.setBackgroundColor(ContextCompat.getColor(context, nightMode ? R.color.sw_divider_color_night : R.color.sw_divider_color_day));
    }

    @Override
    public void onBookmarksItemClick(String url) {
        if (actionListener != null) {
            // A bookmark click is handled as choosing that URL as the query, with the other
            // arguments left null.
            actionListener.onQuerySelected(url, null, null);
        }
        Analytics.trackSearchPageOp("click_bookmark_open");
    }

    @Override
    protected void setUp() {
        // Runs before setupTabs reads these fields; both pages are built here once and kept for
        // the life of this row.
        inflate(context, R.layout.view_websites_and_bookmarks, this);
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);
        divider = findViewById(R.id.divider);
        quickLinkView = new SuggestionViewQuickLink(context);
        bookmarksView = new SuggestionViewBookmarks(context);
        bookmarksView.setOnBookmarksItemClickListener(this);
    }

    public void reset() {
        // Detaches the quick-link page from its site observer.
        quickLinkView.unregisterSiteObserver();
    }

    public void refreshLayout(boolean wideLayout) {
        quickLinkView.setWideLayout(wideLayout);
        // The height update is posted twice, so it runs two message-queue turns later and reads
        // measured heights from a layout after the wide-layout change, not the current one.
        post(new Runnable() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        updateHeight();
                    }
                });
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // First sizing happens on attach, once the parent list is known.
        updateHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(event);
    }
}
