/*
 * Backs the address-bar suggestion list and turns typed text into rows. Its Filter either builds a
 * local list for empty input (URL-operation row, history header, websites row) or hands the text
 * to SuggestionWrapper, whose results come back through onSuggestionsResult. Both routes end in
 * SuggestionUpdater.post, which copies into the one shared SuggestionList on the main thread and
 * notifies the list. SuggestionList.copyFrom reorders rows and reports a visited host, and getView
 * builds each row by view type, queuing handler messages for a fade-in while animating. The
 * constructor registers the adapter with ObserverManager and ServiceManager, and onDetach must be
 * called to undo that.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.miui.org.chromium.chrome.browser.qrcode.UrlOperationView;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common.util.ActivityUtils;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.transaction.Interface.IIncognitoChanged;
import miui.globalbrowser.common_business.transaction.Interface.ISuggestionViewState;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;

public class SuggestionAdapter extends BaseAdapter
        implements Filterable, SuggestionWrapper.SuggestionListener, BaseSuggestionView.ActionListener,
        UrlOperationView.OperationListener, SuggestionStatus.ViewListener, ISuggestionViewState, IIncognitoChanged {
    private static final String TAG = "SuggestionAdapter";
    /**
     * Captured when the class is first initialized, so isOnMainThread compares against whichever
     * thread loaded the class.
     */
    private static Thread mainThread = Thread.currentThread();
    protected Context context;
    protected Handler handler;
    protected boolean incognitoMode;
    protected boolean nightMode;
    protected String query;
    final SearchListener searchListener;
    /**
     * While true, getView hides each bound row and schedules its entrance animation; setAnimating
     * clears it together with animationCount.
     */
    private boolean animating;
    /**
     * Rows bound during the current animation pass; createEntranceAnimator uses it to stagger
     * start delays.
     */
    private int animationCount;
    private FastSearchView.FastSearchClickListener fastSearchClickListener;
    private HotWords hotWords;
    /**
     * Set by the filter: true after empty input, false after typed text; onQuerySelected reads it
     * to decide on analytics.
     */
    private boolean queryEmpty;
    private SuggestionConfig.SuggestFromType source;
    private SuggestionUpdater updater;
    private SuggestionList suggestions;
    private boolean showUrlOperation;
    private SuggestionView.WindowVisibleHeightListener windowHeightListener;
    /**
     * Filled from the incoming history list in filterItems, handed to the history row view when
     * that view is created, and emptied by clearHistoryRecord.
     */
    private List<SuggestItem> historyItems;
    private VisibilityListener visibilityListener;
    boolean landscapeMode;

    public SuggestionAdapter(Context context, SearchListener searchListener) {
        this.incognitoMode = false;
        this.source = SuggestionConfig.SuggestFromType.ADDRESS_BAR;
        // Runs on the main looper because the messages carry row views and start animators on
        // them.
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Messages from 1111 upwards carry a row view that should be animated in.
                if (msg.what < 1111) {
                    return;
                }
                // getView puts the row view in obj and its position in arg1.
                createEntranceAnimator((View) msg.obj, msg.arg1).start();
            }
        };
        this.hotWords = null;
        this.showUrlOperation = false;
        this.animating = false;
        this.animationCount = 0;
        this.historyItems = new ArrayList();
        this.context = context;
        this.searchListener = searchListener;
        context.getResources().getInteger(2131361816);
        this.context.getResources().getInteger(2131361815);
        this.updater = new SuggestionUpdater();
        this.suggestions = new SuggestionList();
        // Starting orientation only; onConfigurationChanged later also excludes multi-window mode.
        this.landscapeMode = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        setSource(SuggestionConfig.SuggestFromType.ADDRESS_BAR);
        ObserverManager.register(IIncognitoChanged.class, this);
        // Paired with the unregister calls in onDetach.
        ServiceManager.registerService(ISuggestionViewState.class, this);
    }

    public final boolean isOnMainThread() {
        return Thread.currentThread() == mainThread;
    }

    private boolean isHistoryMode() {
        return true;
    }

    private boolean isWebsitesEnabled() {
        return true;
    }

    private boolean isTrendingAppsEnabled() {
        return SuggestionStatus.getInstance().isActive();
    }

    private boolean isSearchConfigEnabled() {
        return SuggestionStatus.getInstance().isEnabled();
    }

    /**
     * Keeps only the fixed rows and drops history headers, clear-record rows and ordinary
     * suggestions. For example, [urloperation, history, websites_and_bookmarks] becomes
     * [urloperation, websites_and_bookmarks]. If nothing is kept, the list stays cleared with a
     * visible count of 0. Null or empty lists are left alone.
     */
    private void filterSuggestions(SuggestionList list) {
        if (list != null && list.size() > 0) {
            List<SuggestItem> filtered = new ArrayList();
            for (SuggestItem item : list.items) {
                if ("hotwords".equals(item.type) || "urloperation".equals(item.type) || "trendingapps".equals(item.type) || "websites_and_bookmarks".equals(item.type) || "quicklink".equals(item.type)) {
                    filtered.add(item);
                }
            }
            list.clear();
            if (!filtered.isEmpty()) {
                list.setItems(filtered);
            }
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Requires the context to be an Activity, because the cast throws otherwise.
        setLandscapeMode(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !ActivityUtils.isInMultiWindowMode((Activity) this.context));
    }

    public void onDetach() {
        ObserverManager.unregister(IIncognitoChanged.class, this);
        ServiceManager.unregisterService(ISuggestionViewState.class);
        SuggestionViewFactory.getInstance().release();
    }

    public void updateSuggestions(SuggestionList list) {
        // Applied at once on the main thread, otherwise posted to the handler.
        this.updater.post(list);
    }

    public void setLandscapeMode(boolean landscapeMode) {
        LogUtil.i(TAG, "setLandscapeMode, mode: " + landscapeMode);
        this.landscapeMode = landscapeMode;
        notifyDataSetChanged();
    }

    public void setFastSearchClickListener(FastSearchView.FastSearchClickListener listener) {
        this.fastSearchClickListener = listener;
    }

    private void resetUrlOperation(boolean reset) {
        // true hides the URL-operation row in the next buildSuggestions, and false shows it.
        this.showUrlOperation = !reset;
    }

    private Animator createEntranceAnimator(View view, int position) {
        // Start delay in steps: the position minus the index of the first row animated in this
        // pass. Example: getCount 8 and animationCount 3 give a first animated index of 5, so
        // position 6 gets delay 1, a 50 ms start delay.
        int delay = position - (getCount() - this.animationCount);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("alpha", 0.0F, 1.0F),
                PropertyValuesHolder.ofFloat("translationY", 270.0F, 0.0F));
        // Each row fades in while sliding up 270 px over 200 ms.
        animator.setDuration(200L);
        animator.setStartDelay(delay * 50);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The first row to finish clears the flag and count for the whole pass.
                setAnimating(false);
            }
        });
        return animator;
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
        this.animationCount = 0;
    }

    public void setSource(SuggestionConfig.SuggestFromType source) {
        this.source = source;
    }

    public void setWindowHeightListener(SuggestionView.WindowVisibleHeightListener listener) {
        this.windowHeightListener = listener;
    }

    public void clearUrlOperation() {
        resetUrlOperation(true);
    }

    public void setNightMode(boolean night) {
        LogUtil.i(TAG, "updateNightMode, isNightMode: " + night);
        // Skips the redraw when the mode is unchanged.
        if (this.nightMode == night) {
            return;
        }
        this.nightMode = night;
        notifyDataSetChanged();
    }

    @Override
    public void onItemDeleted(Object object) {
        LogUtil.i(TAG, "onClearRecordItem..");
        if (object instanceof SuggestItem) {
            SuggestItem item = (SuggestItem) object;
            // The record leaves the store before either in-memory list is touched.
            HistoryStore.removeRecord(this.context, item);
            // With isHistoryMode returning true, deletion takes the second branch and edits
            // historyItems.
            if (!isHistoryMode()) {
                this.suggestions.removeItem(item);
                // Once the list is down to a few rows (3 when the URL-operation row is shown, else
                // 2), it is reduced to its fixed rows.
                if (this.suggestions.size() <= (this.showUrlOperation ? 3 : 2)) {
                    filterSuggestions(this.suggestions);
                }
                notifyDataSetChanged();
            } else {
                this.historyItems.remove(item);
                // When the last history record goes, filterSuggestions drops the history header
                // row.
                if (this.historyItems.isEmpty()) {
                    filterSuggestions(this.suggestions);
                }
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onQuerySelected(String url, String source, String category) {
        this.searchListener.onSearchAssociate(url, source, category);
        // Only clicks made after typing text are reported.
        if (!isEmptySearchState()) {
            Analytics.trackSearchPageOp("click_search_associate");
        }
    }

    @Override
    public void onOpenUrl(String url, String type, String extra) {
        onQuerySelected(url, type, extra);
    }

    @Override
    public void onKeyIn(Object tag) {
        if (tag instanceof SuggestItem) {
            onKeyInText(((SuggestItem) tag).title);
        }
    }

    @Override
    public void onKeyInText(String text) {
        this.searchListener.onKeyIn(text);
    }

    @Override
    public void onClearClicked() {
        clearHistoryRecord();
    }

    @Override
    public void onUrlSelected(String url) {
        this.searchListener.onSearchQuery(url);
    }

    @Override
    public void onPrimaryClick() {
        if (this.visibilityListener != null) {
            this.visibilityListener.onShow();
        }
    }

    @Override
    public void onSecondaryClick() {
        if (this.visibilityListener != null) {
            this.visibilityListener.onHide();
        }
    }

    @Override
    public boolean isEmptySearchState() {
        return this.queryEmpty;
    }

    @Override
    public int getCount() {
        SuggestionList list = this.suggestions;
        // Uses the tracked visible count, not the raw item list size.
        return list == null ? 0 : list.getVisibleCount();
    }

    @Override
    public Filter getFilter() {
        return new SuggestionFilter();
    }

    @Override
    public long getItemId(int position) {
        // No stable ids are offered.
        return -1L;
    }

    @Override
    public int getItemViewType(int position) {
        SuggestItem item = getItem(position);
        if (item == null) {
            return 0;
        }
        // The same factory mapping is used in filterItems, with a null context there.
        return SuggestionViewFactory.getInstance().getViewType(item.type, item.docType, context);
    }

    @Override
    public int getViewTypeCount() {
        // View types switched on in getView run up to 11, so 12 slots are reserved. ListView needs
        // every getItemViewType result to be below this.
        return 12;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SuggestItem item = getItem(position);
        if (item == null || TextUtils.isEmpty(item.type)) {
            LogUtil.i(TAG, "getView, position: " + position + ", " + (item == null ? "item is null" : "type:" + item.type));
            // Rows with no item or no type fall back to a blank row view.
            return convertView == null ? new SuggestionViewItem(this.context) : convertView;
        }
        item.index = position;
        // A recycled view that is not a BaseSuggestionView is replaced by a fresh view from the
        // factory.
        if (convertView == null || !(convertView instanceof BaseSuggestionView)) {
            convertView = SuggestionViewFactory.getInstance().createView(item.type, item.docType, this.context, this);
            // The history row gets historyItems only when its view is created, not on each rebind.
            if (getItemViewType(position) == 9) {
                ((SuggestionViewHistory) convertView).setItems(this.historyItems);
            }
        }
        BaseSuggestionView view = (BaseSuggestionView) convertView;
        view.setNightMode(this.nightMode);
        view.setIncognitoMode(this.incognitoMode);
        view.setActionListener(this);
        switch (getItemViewType(position)) {
            case 1:
                SuggestionViewHotWords hotWordsView = (SuggestionViewHotWords) convertView;
                hotWordsView.setKeyWords(this.hotWords);
                // The bottom margin is hidden when the hot-words row is the only row.
                if (getCount() <= 1) {
                    hotWordsView.setBottomMarginState(View.GONE);
                } else {
                    hotWordsView.setBottomMarginState(View.VISIBLE);
                }
                break;
            case 2:
                break;
            case 8:
                break;
            case 9:
                ((SuggestionViewHistory) convertView).updateLayout(this.landscapeMode);
                break;
            case 10:
                ((SuggestionViewQuickLink) convertView).setWideLayout(this.landscapeMode);
                break;
            case 6:
                ((UrlOperationView) convertView).setUrlOperationListener(this);
                break;
            case 7:
                ((FastSearchView) convertView).setOnFastSearchClickListener(this.fastSearchClickListener);
                break;
            case 11:
                ((SuggestionViewWebsitesAndBookmarks) convertView).refreshLayout(this.landscapeMode);
                break;
            default:
                SuggestionView suggestionView = (SuggestionView) convertView;
                suggestionView.bind(item);
                // The anonymous listener reads windowHeightListener when asked, so
                // setWindowHeightListener must have been called before a row queries its height.
                suggestionView.setWindowVisibleHeightListener(new SuggestionView.WindowVisibleHeightListener() {
                    @Override
                    public int getVisibleHeight() {
                        return windowHeightListener.getVisibleHeight();
                    }
                });
        }
        // The row is hidden now and a message 30 ms later starts its animator. The message id is
        // the position plus 1111 (position 2 gives 1113), so rebinding the same row within that
        // window leaves only one pending animation.
        if (this.animating) {
            this.animationCount++;
            view.setAlpha(0.0F);
            int messageId = position + 1111;
            if (this.handler.hasMessages(messageId)) {
                this.handler.removeMessages(messageId);
            }
            Message message = Message.obtain();
            message.what = messageId;
            message.arg1 = position;
            message.obj = convertView;
            this.handler.sendMessageDelayed(message, 30L);
        }
        return convertView;
    }

    @Override
    public void onSuggestionsResult(List<SuggestItem> list, String query) {
        // Drops results for text that is no longer current. While query is still null, every
        // result is dropped.
        if (!query.equals(this.query)) {
            return;
        }
        updateSuggestions(new SuggestionList(list));
    }

    @Override
    public void notifyDataSetChanged() {
        LogUtil.i(TAG, "notifyDataSetChanged..");
        super.notifyDataSetChanged();
    }

    /**
     * Row order is URL operation, then history, then websites. In history mode only a header row
     * is added and the records go to list.history, which filterItems later copies into
     * historyItems.
     */
    protected SuggestionList buildSuggestions() {
        List<SuggestItem> items = new ArrayList();
        SuggestionList list = new SuggestionList();
        if (this.showUrlOperation) {
            SuggestItem operationItem = new SuggestItem();
            operationItem.type = "urloperation";
            items.add(operationItem);
        }
        List<SuggestItem> records = HistoryStore.getHistoryItems(this.context);
        if (records != null && records.size() > 0) {
            if (isHistoryMode()) {
                SuggestItem header = new SuggestItem();
                header.type = "history";
                items.add(header);
                list.setHistoryItems(records);
            } else {
                SuggestItem clear = new SuggestItem();
                clear.type = "clearrecord";
                items.add(clear);
                items.addAll(records);
            }
        }
        if (isWebsitesEnabled()) {
            SuggestItem websitesItem = new SuggestItem();
            websitesItem.type = "websites_and_bookmarks";
            items.add(websitesItem);
        }
        list.setItems(items);
        return list;
    }

    @Override
    public void onIncognitoChanged(boolean enabled) {
        this.incognitoMode = enabled;
    }

    protected void clearHistoryRecord() {
        // Logs -1 when there is no list.
        LogUtil.i(TAG, "clearHistoryRecord, size: " + (this.suggestions == null ? -1 : this.suggestions.size()));
        HistoryStore.clearRecords(this.context);
        this.historyItems.clear();
        filterSuggestions(this.suggestions);
        notifyDataSetChanged();
    }

    @Override
    public SuggestItem getItem(int position) {
        // The bound is the raw item count, not getVisibleCount.
        if (position >= this.suggestions.size() || position < 0) {
            return null;
        }
        return this.suggestions.getItemAt(position);
    }

    public void enableUrlOperation() {
        resetUrlOperation(false);
    }

    /**
     * Holds only the newest list. Off the main thread, each post cancels the earlier queued run,
     * so a burst of results applies just the last one.
     */
    private class SuggestionUpdater implements Runnable {
        private SuggestionList pending;

        private SuggestionUpdater() {
        }

        public void post(SuggestionList list) {
            this.pending = list;
            if (isOnMainThread()) {
                run();
            } else {
                SuggestionAdapter.this.handler.removeCallbacks(this);
                SuggestionAdapter.this.handler.post(this);
            }
        }

        @Override
        public void run() {
            try {
                // Any copy failure is only logged, and the finally block still refreshes the list.
                SuggestionAdapter.this.suggestions.copyFrom(this.pending);
            } catch (Exception e) {
                if (LogUtil.enable()) {
                    LogUtil.d(TAG, "e " + e);
                }
            } finally {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * An ordered row list with a separate history list and a visible count. Every mutator that
     * replaces or edits items resets visibleCount to the new size, except clear, which sets it to
     * 0.
     */
    public class SuggestionList {
        private List<SuggestItem> history = new ArrayList();
        private List<SuggestItem> items;
        private int visibleCount;

        public SuggestionList() {
            this.items = new ArrayList();
            this.visibleCount = 0;
        }

        public void clear() {
            this.items.clear();
            this.visibleCount = 0;
        }

        public void copyFrom(SuggestionList list) {
            LogUtil.i(TAG, "copyFrom..");
            this.items.clear();
            if (!(list == null || list.items == null)) {
                // filterItems clears and reorders the source list in place. addAll then copies its
                // rows, so this list does not share storage with the pending one.
                this.items.addAll(filterItems(list.items, list.history));
            }
            this.visibleCount = this.items.size();
            updateHostSearch();
        }

        private void updateHostSearch() {
            // Skipped when there are no rows or only a fastsearch row. Otherwise the first row
            // after an optional leading fastsearch row is used.
            if (this.visibleCount != 0 && (this.visibleCount != 1 || !TextUtils.equals(this.items.get(0).type, "fastsearch"))) {
                int index = TextUtils.equals(this.items.get(0).type, "fastsearch") ? 1 : 0;
                String host = this.items.get(index).subtitle;
                // Falls back to the title when the row has no subtitle.
                if (TextUtils.isEmpty(host)) {
                    host = this.items.get(index).title;
                }
                try {
                    URI uri = new URI(host);
                    if (uri.getScheme() != null) {
                        host = uri.getHost();
                    }
                } catch (Exception e) {
                    host = "";
                }
                if (!TextUtils.isEmpty(host)) {
                    searchListener.onHostVisit(host);
                }
            }
        }

        // Pulls the special rows out by view type and puts them in front of the ordinary suggestions.
        private List<SuggestItem> filterItems(List<SuggestItem> items, List<SuggestItem> list) {
            // Only the last item of each special type is kept, since later matches overwrite
            // earlier ones. The pulled-out rows are placed ahead of the ordinary suggestions.
            List<SuggestItem> origins = new ArrayList();
            SuggestionViewFactory factory = SuggestionViewFactory.getInstance();
            SuggestItem urlOperationItem = null;
            SuggestItem historyItem = null;
            SuggestItem hotWordsItem = null;
            SuggestItem clearRecordItem = null;
            for (SuggestItem item : items) {
                switch (factory.getViewType(item.type, item.docType, null)) {
                    case 1:
                        hotWordsItem = item;
                        break;
                    case 2:
                        clearRecordItem = item;
                        break;
                    case 6:
                        urlOperationItem = item;
                        break;
                    case 9:
                        // historyItems is replaced only when a history row is present, otherwise
                        // it keeps its previous contents.
                        historyItems.clear();
                        historyItems.addAll(list);
                        historyItem = item;
                        break;
                    default:
                        origins.add(item);
                        break;
                }
            }
            // The caller's list is emptied and reused as the result.
            items.clear();
            if (origins.size() > 10) {
                // More than 10 ordinary rows are cut to the first 9. For example, 12 rows become
                // 9, while exactly 10 rows stay 10.
                origins = origins.subList(0, 9);
            }
            boolean hasUrlOperation = urlOperationItem != null;
            setShowUrlOperation(hasUrlOperation);
            // Final order: URL operation, hot words, clear record, history, then the ordinary
            // suggestions.
            if (hasUrlOperation) {
                items.add(urlOperationItem);
            }
            boolean trendingAppsEnabled = isTrendingAppsEnabled();
            boolean searchConfigEnabled = isSearchConfigEnabled();
            boolean showTrendingApps = trendingAppsEnabled && searchConfigEnabled;
            setTrendingApps(showTrendingApps);
            // While trending apps are active, an incoming hot words item is always dropped. A
            // synthetic "trendingapps" header is added only when search config is also enabled.
            // When trending apps are inactive, the incoming item is kept.
            if (trendingAppsEnabled) {
                if (showTrendingApps) {
                    SuggestItem trendingHeader = new SuggestItem();
                    trendingHeader.type = "trendingapps";
                    items.add(trendingHeader);
                }
            } else if (hotWordsItem != null) {
                items.add(hotWordsItem);
            }
            if (clearRecordItem != null) {
                items.add(clearRecordItem);
            }
            if (historyItem != null) {
                items.add(historyItem);
            }
            items.addAll(origins);
            return items;
        }

        public int getVisibleCount() {
            return this.visibleCount;
        }

        public SuggestItem getItemAt(int position) {
            return this.items.get(position);
        }

        public int size() {
            // Tolerates a null item list.
            return this.items == null ? 0 : this.items.size();
        }

        public void removeItem(SuggestItem item) {
            this.items.remove(item);
            this.visibleCount = this.items.size();
        }

        public void setItems(List<SuggestItem> list) {
            // Stores the given list itself, so later edits through this object change the caller's
            // list.
            this.items = list;
            this.visibleCount = list.size();
        }

        public void setHistoryItems(List<SuggestItem> list) {
            this.history.clear();
            this.history.addAll(list);
        }

        /**
         * Keeps the caller's list. When this object is passed to copyFrom, filterItems clears and
         * reorders that list.
         */
        public SuggestionList(List<SuggestItem> items) {
            this.items = items;
            this.visibleCount = items.size();
        }

        public void setTrendingApps(boolean trendingApps) {
        }

        public void setShowUrlOperation(boolean show) {
        }
    }

    protected class SuggestionFilter extends Filter {
        protected SuggestionFilter() {
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return super.convertResultToString(resultValue);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            LogUtil.i(TAG, "performFiltering, constraint: " + constraint);
            FilterResults results = new FilterResults();
            // Empty input builds the local list here, on the Filter's worker thread.
            // publishResults then posts it from the UI thread, so the updater applies it at once.
            if (TextUtils.isEmpty(constraint) && !isEmptyQueryAllowed()) {
                SuggestionWrapper.clearLastQuery();
                // Resetting the query makes onSuggestionsResult drop late results for the previous
                // text.
                query = "";
                SuggestionList list = buildSuggestions();
                results.count = list.getVisibleCount();
                results.values = list;
                SuggestionStatus status = SuggestionStatus.getInstance();
                status.init();
                status.refresh();
                // Registers the adapter for status view events each time the input becomes empty.
                status.addViewListener(SuggestionAdapter.this);
                queryEmpty = true;
                return results;
            }
            query = constraint.toString();
            SuggestionWrapper.getInstance(context).setListener(SuggestionAdapter.this);
            SuggestionWrapper.getInstance(context).setScene(source);
            SuggestionWrapper.getInstance(context).query(constraint);
            // Reports the current count and no values, so publishResults does nothing. The real
            // rows arrive later through onSuggestionsResult.
            results.count = getCount();
            results.values = null;
            queryEmpty = false;
            return results;
        }

        /**
         * Subclasses can override this to send empty input to the wrapper instead of the local
         * list.
         */
        protected boolean isEmptyQueryAllowed() {
            return false;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only the empty-input route puts a SuggestionList here.
            Object values = results.values;
            if (values instanceof SuggestionList) {
                updateSuggestions((SuggestionList) values);
            }
        }
    }

    public interface SearchListener {
        /**
         * Called from updateHostSearch with the host of the top suggestion after each update.
         */
        void onHostVisit(String str);

        /** Puts a suggestion's text into the address bar for more typing. */
        void onKeyIn(String text);

        /**
         * Receives the url, type and category of a chosen suggestion row.
         */
        void onSearchAssociate(String str, String str2, String str3);

        /**
         * Receives a URL chosen from the URL-operation row.
         */
        void onSearchQuery(String str);
    }

    public class HotWords {
        public int getHotWordsCount() {
            throw null;
        }

        public int getHotWordsType() {
            throw null;
        }

        public boolean isHotWordsVisible() {
            throw null;
        }
    }

    /**
     * onPrimaryClick calls onShow and onSecondaryClick calls onHide when a listener is set.
     */
    public interface VisibilityListener {
        void onHide();

        void onShow();
    }
}
