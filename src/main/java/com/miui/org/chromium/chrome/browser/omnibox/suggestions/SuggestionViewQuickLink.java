/*
 * Shows the quick-link sites as a grid inside the suggestion area and opens a site when its logo
 * is tapped. setUp creates the grid, the backing sites list and the adapter, fills the list, then
 * registers a DataSetObserver with QuickLinksDataProvider and a night mode listener. refreshSites,
 * setNightMode and setWideLayout use those fields, so setUp has to run first. Each data change
 * calls refreshSites, which copies the provider's display grids without folders into sites and
 * notifies the adapter; the data observer stays registered until unregisterSiteObserver is called.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.miui.org.chromium.chrome.browser.ChromeActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import miui.globalbrowser.common.util.ActivityUtils2;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.event.listener.NightModeListener;
import miui.globalbrowser.common_business.provider.interfaces.SiteClickService;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;
import miui.globalbrowser.common_business.intent.BrowserLauncher;
import miui.globalbrowser.common_business.intent.IoThreadHelper;
import miui.globalbrowser.homepage.HomeController;
import miui.globalbrowser.homepage.HomeNavigator;
import miui.globalbrowser.homepage.quicklinks.QuickLinksDataCrudHelper;
import miui.globalbrowser.homepage.link.SiteLinkResolver;
import miui.globalbrowser.homepage.provider.QuickLinksDataProvider;
import miui.globalbrowser.homepage.provider.ServerSite;
import miui.globalbrowser.homepage.view.QuickLinkView;

public class SuggestionViewQuickLink extends BaseSuggestionView implements NightModeListener {

    private int verticalSpacing;
    private int topPadding;
    private int bottomPadding;
    /**
     * Selects 7 grid columns when true and 4 otherwise; changed through setWideLayout.
     */
    private boolean sevenColumns = false;

    private DataSetObserver siteObserver;
    /**
     * Backing list of the adapter; refreshSites replaces its contents in place, so the adapter
     * keeps the same list object.
     */
    private List<ServerSite> sites;

    private QuickLinkAdapter adapter;

    private QuickLinkGridView gridView;

    public SuggestionViewQuickLink(Context context) {
        super(context);
    }

    private int getGridViewNum() {
        return sevenColumns ? 7 : 4;
    }

    private void refreshSites() {
        QuickLinksDataProvider dataProvider = QuickLinksDataProvider.getInstance(context);
        // Works on a copy, so removing folder entries leaves the provider's list as it is.
        List<ServerSite> allSites = new ArrayList<>(dataProvider.getDisplayTopGrids());
        for (Iterator<ServerSite> iterator = allSites.iterator(); iterator.hasNext(); ) {
            ServerSite next = iterator.next();
            if (next.isFolder()) {
                iterator.remove();
            }
        }
        sites.clear();
        sites.addAll(allSites);
        adapter.notifyDataSetChanged();
    }


    /**
     * Updates the cells already on screen; cells created or recycled later get the mode in
     * getView. The cast relies on the adapter producing only QuickLinkView children.
     */
    @Override
    public void setNightMode(boolean night) {
        super.setNightMode(night);
        for (int i = 0; i < gridView.getChildCount(); i++) {
            QuickLinkView view = (QuickLinkView) gridView.getChildAt(i);
            view.setNightMode(night);
        }
    }

    @Override
    public void onNightModeChanged(boolean nightMode) {
        setNightMode(nightMode);
    }

    @Override
    protected void setUp() {
        verticalSpacing = getResources().getDimensionPixelSize(2131166099);
        getResources().getDimensionPixelSize(2131166020);
        topPadding = getResources().getDimensionPixelSize(2131166098);
        bottomPadding = getResources().getDimensionPixelSize(2131166095);
        gridView = new QuickLinkGridView(context);
        // A ColorDrawable of 0 is fully transparent, so touched cells show no selector highlight.
        gridView.setSelector(new ColorDrawable(0));
        gridView.setNumColumns(getGridViewNum());
        gridView.setVerticalSpacing(verticalSpacing);
        gridView.setHorizontalSpacing(getResources().getDimensionPixelSize(2131166094));
        // Columns keep the fixed width set below, and spare width goes into the spacing between
        // them.
        gridView.setStretchMode(GridView.STRETCH_SPACING);
        gridView.setColumnWidth(getResources().getDimensionPixelSize(2131166026));
        gridView.setPadding(getResources().getDimensionPixelSize(2131166097),
                topPadding, getResources().getDimensionPixelSize(2131166096), bottomPadding);
        sites = new ArrayList<>();
        adapter = new QuickLinkAdapter();
        gridView.setAdapter(adapter);
        // Touches on empty grid space hide the soft keyboard; this casts context to Activity.
        gridView.setOnTouchBlankPositionListener(new QuickLinkGridView.OnBlankTouchListener() {
            @Override
            public void onBlankTouch(MotionEvent event) {
                ActivityUtils2.hideKeyboard((Activity) context);
            }
        });
        addView(gridView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Fills the grid once before the observer is attached; later changes arrive through
        // onChanged.
        refreshSites();
        siteObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshSites();
            }
        };
        QuickLinksDataProvider.getInstance(context).registerObserver(siteObserver);
        ObserverManager.register(NightModeListener.class, this);
    }

    public void unregisterSiteObserver() {
        QuickLinksDataProvider.getInstance(context).unregisterObserver(siteObserver);
    }

    /**
     * Switches between 4 and 7 columns and notifies the adapter so the grid rebinds its cells.
     */
    public void setWideLayout(boolean isWide) {
        sevenColumns = isWide;
        gridView.setNumColumns(getGridViewNum());
        adapter.notifyDataSetChanged();
    }


    public class QuickLinkAdapter extends BaseAdapter {

        /**
         * Casts context to ChromeActivity to reach the home controller that opens links in the
         * home view.
         */
        private HomeController getHomeView() {
            return (HomeController) ((ChromeActivity) context).getHomeView().getMiuiHome();
        }

        /**
         * Does nothing when the cell has no ServerSite. A recommended site first loses its mark
         * and has its red point cleared. Then, if the site carries link data, the click is counted
         * through SiteClickService when that service exists and the link is resolved. linkType 1
         * opens it through HomeNavigator and 2 through BrowserLauncher; other types open nothing.
         */
        private void onSiteClicked(QuickLinkView quickLinkView) {
            ServerSite serverSite = quickLinkView.getSite();
            if (serverSite == null) {
                return;
            }
            if (serverSite.site != null && serverSite.site.rec) {
                quickLinkView.setRecommended(false);
                recordSiteVisit(quickLinkView);
            }
            if (serverSite.site == null) {
                return;
            }
            SiteClickService siteClickService = ServiceManager.getService(SiteClickService.class);
            if (siteClickService != null) {
                siteClickService.recordClick();
            }
            String resolved = SiteLinkResolver.resolve(serverSite.site.linkUrl, context);
            switch (serverSite.site.linkType) {
                case 1:
                    HomeNavigator.openUrl(getHomeView(), resolved);
                    break;
                case 2:
                    BrowserLauncher.open(resolved, context);
                    break;
                default:
                    break;
            }
        }

        /**
         * For a folder the id is its first item's id when it holds exactly one item and an empty
         * string otherwise; for a site it is site_id. The clear runs on the IO thread.
         */
        private void recordSiteVisit(QuickLinkView quickLinkView) {
            if (quickLinkView == null || quickLinkView.getSite() == null) {
                return;
            }
            quickLinkView.setRecommended(false);
            ServerSite serverSite = quickLinkView.getSite();
            String id = serverSite.isFolder() ? (serverSite.onlyOneItem() ? serverSite.getFirstItemId() : "") : serverSite.site_id;
            final String fId = id;
            IoThreadHelper.postToIoThread(new Runnable() {
                @Override
                public void run() {
                    QuickLinksDataCrudHelper.clearRedPoint(context, fId);
                }
            });
        }

        @Override
        public int getCount() {
            return sites.size();
        }

        @Override
        public Object getItem(int position) {
            return sites.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given. A new click listener is attached on every call, so a
         * recycled cell opens the site it currently shows.
         */
        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                convertView = new QuickLinkView(context);
            }
            QuickLinkView quickLinkView = (QuickLinkView) convertView;
            quickLinkView.setSite(sites.get(position));
            quickLinkView.setNightMode(nightMode);
            quickLinkView.getLogo().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSiteClicked(quickLinkView);
                    Analytics.trackSearchPageOp("click_icon");
                }
            });
            return convertView;
        }
    }
}
