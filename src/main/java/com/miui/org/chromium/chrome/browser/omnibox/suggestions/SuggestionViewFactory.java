/*
 * Maps a suggestion's type string, plus an optional secondary tag, to a view and to a matching
 * integer view type. Most types get a new view on each call. History, quick-link and
 * websites-and-bookmarks each reuse one lazily built instance until release drops them.
 * getViewType walks the same sequence of checks as createView, so a change to one needs the same
 * change in the other.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.miui.org.chromium.chrome.browser.qrcode.UrlOperationView;

public class SuggestionViewFactory {
    private static SuggestionViewFactory instance;
    private SuggestionViewHistory historyView;
    private SuggestionViewQuickLink quickLinkView;
    private SuggestionViewWebsitesAndBookmarks websitesView;

    public static SuggestionViewFactory getInstance() {
        if (instance == null) {
            instance = new SuggestionViewFactory();
        }
        return instance;
    }

    /**
     * Cached views keep the Context of the call that built them. Later contexts are ignored until
     * release clears the cache.
     */
    private SuggestionViewQuickLink getQuickLinkView(Context context) {
        if (this.quickLinkView == null) {
            this.quickLinkView = new SuggestionViewQuickLink(context);
        }
        return this.quickLinkView;
    }

    private SuggestionViewWebsitesAndBookmarks getWebsitesAndBookmarksView(Context context) {
        if (this.websitesView == null) {
            this.websitesView = new SuggestionViewWebsitesAndBookmarks(context);
        }
        return this.websitesView;
    }

    /**
     * An empty type returns null. Order matters: the eight exact type names are checked first,
     * then "nav" in either argument, then type "app" with tag "spec", then "official" in either
     * argument, and anything else gets a generic item. For example, ("app","nav") gives a
     * website-nav view because the nav test comes first.
     */
    public View createView(String str, String str2, Context context, BaseSuggestionView.ActionListener listener) {
        return TextUtils.isEmpty(str) ? null : str.equals("hotwords") ? new SuggestionViewHotWords(context) : str.equals("clearrecord") ? new SuggestionViewClearRecord(context) : str.equals("urloperation") ? new UrlOperationView(context) : str.equals("fastsearch") ? new FastSearchView(context) : str.equals("trendingapps") ? new TrendingAppsView(context) : str.equals("history") ? getHistoryView(context) : str.equals("quicklink") ? getQuickLinkView(context) : str.equals("websites_and_bookmarks") ? getWebsitesAndBookmarksView(context) : !(str.equals("nav") || "nav".equals(str2)) ? (str.equals("app") && "spec".equals(str2)) ? new SuggestionViewItemSpec(context) : !(str.equals("official") || "official".equals(str2)) ? new SuggestionViewItem(context) : new SuggestionViewOfficalWebsite(context) : new SuggestionViewWebsiteNav(context);
    }

    public SuggestionViewHistory getHistoryView(Context context) {
        if (this.historyView == null) {
            this.historyView = new SuggestionViewHistory(context);
        }
        return this.historyView;
    }

    /**
     * Returns 1 to 11 in the same order as createView. 0 covers both an empty type and the generic
     * item, so these two cases share one view type.
     */
    public int getViewType(String str, String str2, Context context) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        if (str.equals("hotwords")) {
            return 1;
        }
        if (str.equals("clearrecord")) {
            return 2;
        }
        if (str.equals("urloperation")) {
            return 6;
        }
        if (str.equals("fastsearch")) {
            return 7;
        }
        if (str.equals("trendingapps")) {
            return 8;
        }
        if (str.equals("history")) {
            return 9;
        }
        if (str.equals("quicklink")) {
            return 10;
        }
        if (str.equals("websites_and_bookmarks")) {
            return 11;
        }
        // The tag alone can decide the type. For example, type "foo" with tag "nav" returns 4, and
        // type "foo" with tag "official" returns 5.
        if (str.equals("nav") || "nav".equals(str2)) {
            return 4;
        }
        if (str.equals("app") && "spec".equals(str2)) {
            return 3;
        }
        return (str.equals("official") || "official".equals(str2)) ? 5 : 0;
    }

    /**
     * Unregisters the quick-link view's site observer and resets the websites view, then drops all
     * three cached references. The history view gets no cleanup call here.
     */
    public void release() {
        SuggestionViewQuickLink suggestionViewQuickLink = this.quickLinkView;
        if (suggestionViewQuickLink != null) {
            suggestionViewQuickLink.unregisterSiteObserver();
        }
        SuggestionViewWebsitesAndBookmarks suggestionViewWebsitesAndBookmarks = this.websitesView;
        if (suggestionViewWebsitesAndBookmarks != null) {
            suggestionViewWebsitesAndBookmarks.reset();
        }
        this.historyView = null;
        this.quickLinkView = null;
        this.websitesView = null;
    }
}
