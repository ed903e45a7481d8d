/*
 * Shows a channel's YouTube video list in a news-flow view by running a YoutubeListLoader over the
 * view's web view and putting the ListItems it returns into the adapter. loadFirstPage first reads
 * the channel's cached first page on an io thread and binds it. It then starts a full load,
 * replays a deferred refresh, or asks the loader to sync against the cached video ids; results
 * come back through onSuccess, onError and onComplete. The refreshing flag decides whether a
 * result replaces the list or is appended to it. pageCount limits which rows the like-change
 * broadcast and profile-icon callbacks write to the database. needRetry is shared by
 * requestRefresh, loadFirstPage, onError and onLoadMoreRequested.
 */
package miui.globalbrowser.news.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.threadpool.BackgroundHandler;
import miui.globalbrowser.common.retrofit.ERROR;
import miui.globalbrowser.common.retrofit.error.ResponseThrowable;
import miui.globalbrowser.common.util.NetworkUtil;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.theme.night.NightModeManager;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.news.R;
import miui.globalbrowser.news.RefreshReason;
import miui.globalbrowser.news.YTMSearchActivity;
import miui.globalbrowser.news.data.db.NewsFlowTracker;
import miui.globalbrowser.news.model.feed.ChannelInfo;
import miui.globalbrowser.news.model.feed.ListItem;
import miui.globalbrowser.news.model.feed.VideoListItem;
import miui.globalbrowser.news.ChannelView.RefreshCallback;
import miui.globalbrowser.news.login.YoutubeAccountActivity;
import miui.globalbrowser.news.login.YoutubeLoginActivity;
import miui.globalbrowser.news.login.YoutubeSignInChecker;
import miui.globalbrowser.news.stat.NewsStatistics;
import miui.globalbrowser.news.webconverter.BaseConverterPresenter;
import miui.globalbrowser.news.webconverter.youtubelist.YoutubeListLoader;

/**
 * Acts as the loader's result callback, as its profile-icon listener and as the search head's
 * listener, so all three feed into the same adapter and flags.
 */
public class YoutubeWebFeedView extends WebFeedView implements BaseConverterPresenter.Callback, YoutubeListLoader.ProfileIconListener, YtbSearchHeadView.OnYtbSearchListener {
    /**
     * Null until loadFirstPage creates it and again after onDestroy; requestRefresh uses this null
     * state to decide whether to defer a refresh.
     */
    private YoutubeListLoader loader;
    /**
     * Holds the cache-read subscription made in loadFirstPage; onDestroy disposes it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    protected View divider;
    /**
     * Screen density read in the constructor, used to turn scroll pixels into dp for the loader.
     */
    private float density;
    /**
     * Set by a deferred refresh or by a network or timeout error. loadFirstPage and
     * onLoadMoreRequested act on it, and onSuccess clears it.
     */
    private boolean needRetry;
    /**
     * Size of the last first page, whether it came from the cache or a refresh. Items at positions
     * below it are the rows stored in the database.
     */
    private int pageCount;
    /**
     * True while a first-page load is outstanding. onSuccess then replaces the list instead of
     * appending, and onError shows the error view instead of failing the load-more footer.
     */
    protected boolean refreshing;
    protected YtbSearchHeadView searchHeadView;
    /**
     * Registered only between onAttachedToWindow and onDetachedFromWindow, so like changes sent
     * while detached are not applied.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("browser.action.newsfeed.update".equals(intent.getAction())) {
                Bundle bundleExtra = intent.getBundleExtra("browser.extra.newsfeed.result.bundle");
                String url = bundleExtra.getString("browser.extra.newsfeed.result.bundle_url");
                // A missing like type defaults to -1, which updateLikeType treats as nothing to
                // do.
                int likeType = bundleExtra.getInt("browser.extra.newsfeed.result.bundle_liketype", -1);
                YoutubeWebFeedView.this.updateLikeType(url, likeType);
            }
        }
    };

    private void showNoNetworkToast() {
        // No toast for DIRECT_ENTRY_INFO_FLOW, the reason loadFirstPage uses when it replays a
        // deferred refresh.
        if (this.refreshType != RefreshReason.DIRECT_ENTRY_INFO_FLOW) {
            SafeToast.makeText(getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Persists a freshly refreshed first page for the channel, replacing any earlier rows. The
     * work runs on a background thread, and it keeps the like states the user set on the cached
     * copies.
     */
    private void cacheChannelItems(List<ListItem> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // The list is copied here, so the background task iterates its own list even if the
        // adapter's list changes meanwhile.
        final ArrayList arrayList = new ArrayList(list);
        BackgroundHandler.execute(new Runnable() {
            @Override
            public void run() {
                Context appContext = AppInfo.getAppContext();
                // Reads the existing rows on the background thread, so the database is not touched
                // on the UI thread.
                List<ListItem> cachedItems = VideoListItem.loadCached(appContext, YoutubeWebFeedView.this.channel);
                if (cachedItems != null && !cachedItems.isEmpty()) {
                    // Keep the like state of items that are already cached
                    HashMap hashMap = new HashMap();
                    for (ListItem listItem : cachedItems) {
                        if (listItem instanceof VideoListItem) {
                            hashMap.put(listItem.url, ((VideoListItem) listItem).getLikeType());
                        }
                    }
                    // Copies cached like states onto new items with the same url. For example, a
                    // cached item with url U and like type 1 makes the new U item like type 1. New
                    // items whose url was not cached keep their own state.
                    Iterator it = arrayList.iterator();
                    while (it.hasNext()) {
                        ListItem listItem2 = (ListItem) it.next();
                        if (hashMap.containsKey(listItem2.url) && (listItem2 instanceof VideoListItem)) {
                            ((VideoListItem) listItem2).setLikeType((Integer) hashMap.get(listItem2.url));
                        }
                    }
                    // The old rows for this channel key are deleted before the insert, so the
                    // stored page is exactly the new list. When nothing was cached, the code goes
                    // straight to the plain insert below.
                    NewsFlowTracker.delete(appContext, "( channel =? )", new String[]{ListItem.getChannelKey(YoutubeWebFeedView.this.channel)});
                    NewsFlowTracker.insertAll(appContext, ListItem.buildValues(YoutubeWebFeedView.this.channel, arrayList, false));
                    return;
                }
                NewsFlowTracker.insertAll(appContext, ListItem.buildValues(YoutubeWebFeedView.this.channel, arrayList, false));
            }
        });
    }

    /**
     * Applies a like change from the broadcast to the first in-memory VideoListItem with that url,
     * and writes like_type to the database for that channel and url.
     */
    private void updateLikeType(final String url, final int likeType) {
        if (TextUtils.isEmpty(url) || likeType == -1) {
            return;
        }
        // If no item matches, index ends equal to data.size(). The row is then written only if the
        // list is shorter than pageCount.
        List<ListItem> data = this.adapter.getData();
        int index = 0;
        while (true) {
            if (index >= data.size()) {
                break;
            }
            ListItem listItem = data.get(index);
            if ((listItem instanceof VideoListItem) && TextUtils.equals(listItem.url, url)) {
                ((VideoListItem) listItem).setLikeType(likeType);
                break;
            }
            index++;
        }
        // Only the first page is stored in the database
        if (index < this.pageCount) {
            // The database update runs on a background thread and matches rows by channel key and
            // url.
            BackgroundHandler.execute(new Runnable() {
                @Override
                public void run() {
                    String selection = "( channel = ?  AND url = ? )";
                    String[] strArr = {ListItem.getChannelKey(YoutubeWebFeedView.this.channel), url};
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("like_type", Integer.valueOf(likeType));
                    NewsFlowTracker.update(YoutubeWebFeedView.this.getContext(), contentValues, selection, strArr);
                }
            });
        }
    }

    @Override
    protected boolean isLoggedIn() {
        // Being logged in means only that the sign-in checker finds its sid cookie.
        return YoutubeSignInChecker.hasSidCookie();
    }

    @Override
    protected void onLoginChanged() {
        super.onLoginChanged();
        // The search head is null-checked before it is told the login state changed.
        YtbSearchHeadView ytbSearchHeadView = this.searchHeadView;
        if (ytbSearchHeadView != null) {
            ytbSearchHeadView.updateLoginState();
        }
    }

    @Override
    public void onComplete() {
        // The loader reports there are no more pages, so the adapter's load-more footer moves to
        // its end state.
        this.adapter.loadMoreEnd();
    }

    @Override
    public void onError(ResponseThrowable responseThrowable) {
        showLoadingView(false);
        this.adapter.notifyDataSetChanged();
        // A failed first-page load shows the error view and clears data. A failed load-more only
        // marks the footer as failed, so the list already shown stays.
        if (this.refreshing) {
            BaseEmptyView view = this.emptyView;
            if (view instanceof NewsFlowEmptyView) {
                ((NewsFlowEmptyView) view).showErrorView();
            }
            clearData();
        } else {
            BaseQuickAdapter baseQuickAdapter = this.adapter;
            if (baseQuickAdapter != null) {
                baseQuickAdapter.loadMoreFail();
            }
        }
        this.refreshLayout.hide();
        this.refreshing = false;
        // UNKNOWN records EMPTY_CONTENT as the refresh type. PARSE_ERROR switches to the info-flow
        // web view and records the report type. NETWORK_ERROR and SOCKET_TIMEOUT set needRetry, so
        // the next load-more request turns into a forced refresh. NO_NETWORK_ERROR only shows the
        // toast.
        switch (responseThrowable.code) {
            case ERROR.UNKNOWN:
                this.needRetry = false;
                this.refreshType = RefreshReason.EMPTY_CONTENT;
                break;
            case ERROR.PARSE_ERROR:
                this.needRetry = false;
                enableInfoFlow();
                KvPrefs.setReportNewsFeedType("youtube_copy");
                break;
            case ERROR.NO_NETWORK_ERROR:
                this.needRetry = false;
                showNoNetworkToast();
                break;
            case ERROR.NETWORK_ERROR:
            case ERROR.SOCKET_TIMEOUT:
                this.needRetry = true;
                showNoNetworkToast();
                break;
            default:
                break;
        }
        // Reports the failure. For example, channel id "v1" gives a refresh_fail_channel of the
        // night-mode value plus "_v1", and has_succeeded tells whether any load has succeeded
        // before.
        HashMap hashMap = new HashMap();
        hashMap.put("refresh_fail_type", responseThrowable.message);
        hashMap.put("refresh_fail_channel", NightModeManager.getInstance().getCurrent() + "_" + this.channel.id);
        hashMap.put("has_succeeded", this.dataLoaded ? "1" : "0");
        Analytics.trackWithParams(ChannelInfo.isVideoChannel(this.channel.id) ? "video_refresh_fail" : "refresh_fail", hashMap);
    }

    public void hideSearchHead() {
        this.searchHeadView.collapse();
    }

    /**
     * Registers this view for both load results and profile icons. It is protected, so a subclass
     * can supply its own loader before the first load.
     */
    protected YoutubeListLoader createLoader() {
        YoutubeListLoader youtubeListLoader = new YoutubeListLoader(this.webView);
        youtubeListLoader.setLoadListener(this);
        youtubeListLoader.setProfileIconListener(this);
        return youtubeListLoader;
    }

    public void expandSearchHead() {
        this.searchHeadView.expand();
    }

    protected void openSearch(String str) {
        // Only an Activity context opens the search page. The channel id, url and logo, plus the
        // entry page, go along as extras.
        if (this.context instanceof Activity) {
            Intent intent = new Intent(getContext(), YTMSearchActivity.class);
            intent.putExtra("channel_id", this.channel.id);
            intent.putExtra("channel_url", this.channel.url);
            intent.putExtra("channel_logo", this.channel.logo);
            intent.putExtra("enter_page", str);
            this.context.startActivity(intent);
        }
    }

    @Override
    public void onSuccess(List<ListItem> list) {
        // Marks data as loaded and binds the items before the adapter shows them.
        this.dataLoaded = true;
        bindItems(list);
        this.needRetry = false;
        if (this.refreshing) {
            // For example, a refresh returning 20 items makes positions 0 to 19 the
            // database-backed rows for later like and icon updates.
            this.pageCount = list.size();
            Log.d("YTMWebFeedView", "page count " + this.pageCount);
            this.adapter.setNewData(list);
            RefreshCallback refreshCallback = this.refreshCallback;
            if (refreshCallback != null) {
                refreshCallback.onRefresh();
            }
            this.refreshLayout.hide();
            // Only refreshed first pages are cached; pages added by load-more are never written.
            cacheChannelItems(list);
        } else {
            this.adapter.addData(list);
            this.adapter.loadMoreComplete();
            this.refreshLayout.hide();
        }
        // Reset here, so the next result is appended unless a refresh or try-again sets the flag
        // again.
        this.refreshing = false;
        postDelayed(new Runnable() {
            @Override
            public final void run() {
                YoutubeWebFeedView.this.clearData();
            }
        }, 200L);
        // Both refresh and impression statistics are reported for a first page and for a load-more
        // page alike.
        NewsStatistics.reportRefresh(this.channel.type, this.channel.name);
        NewsStatistics.reportImpression(this.channel.type, this.channel.name);
    }

    @Override
    public void onSearchClick() {
        openSearch("youtube_list");
    }

    /**
     * nightMode selects the night drawables for the divider and the search head. Nothing is
     * changed while the info flow web view is shown.
     */
    @Override
    public void onNightModeChanged(boolean nightMode) {
        super.onNightModeChanged(nightMode);
        if (this.infoFlowEnabled && this.infoFlowWebView != null) {
            return;
        }
        this.searchHeadView.onNightModeChanged(nightMode);
        this.divider.setBackgroundResource(nightMode ? R.drawable.web_feed_divider_night : R.drawable.web_feed_divider);
    }

    @Override
    public void onTryAgain() {
        super.onTryAgain();
        // Marks the retry as a first-page load, so its result replaces the list.
        this.refreshing = true;
        YoutubeListLoader youtubeListLoader = this.loader;
        if (youtubeListLoader != null) {
            youtubeListLoader.load(getUrl(), getInstructionKey());
        }
    }

    @Override
    public void bindChannel(ChannelInfo channelInfo) {
        super.bindChannel(channelInfo);
        this.searchHeadView.setLogo(this.channel.logo);
    }

    protected String getInstructionKey() {
        // The channel url also serves as the instruction key passed to every load, loadMore and
        // justLoad call.
        return getChannel().url;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_ytb_web_feed;
    }

    @Override
    protected String getUrl() {
        // For example, a channel url X is loaded as "X/?persist_app=1&app=m".
        return getChannel().url + "/?persist_app=1&app=m";
    }

    @Override
    public void onHeaderClick() {
    }

    @Override
    public void setHeaderVisible(boolean visible) {
        super.setHeaderVisible(visible);
        // While the info-flow web view is shown, the divider is left as it is.
        if (this.infoFlowEnabled && this.infoFlowWebView != null) {
            return;
        }
        this.divider.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSwipeRefresh() {
        super.onSwipeRefresh();
        // The flag is set before the busy check. A swipe dropped because the loader is busy only
        // hides the spinner, so the flag stays set until the running load's callback resets it.
        this.refreshing = true;
        BaseConverterPresenter baseConverterPresenter = this.loader;
        if (baseConverterPresenter != null) {
            if (baseConverterPresenter.isLoading()) {
                Log.d("YTMWebFeedView", "refresh return");
                this.refreshLayout.hide();
                return;
            }
            this.loader.load(getUrl(), getInstructionKey());
        }
    }

    @Override
    public void onProfileIcon(String src, String key) {
        if (this.channelItems.containsKey(key)) {
            final VideoListItem videoListItem = this.channelItems.get(key);
            if (videoListItem != null) {
                videoListItem.setSourceIcon(src);
                Log.d("YTMWebFeedView", "src " + src + " " + videoListItem.title);
                // An item that is in channelItems but no longer in the adapter gets its icon field
                // set, but no row is redrawn or written.
                int indexOf = this.adapter.getData().indexOf(videoListItem);
                if (indexOf >= 0) {
                    this.adapter.notifyItemChanged(indexOf);
                    // Only the first page is stored in the database
                    if (indexOf < this.pageCount) {
                        BackgroundHandler.execute(new Runnable() {
                            @Override
                            public void run() {
                                String selection = "( channel = ?  AND url = ? )";
                                String[] strArr = {ListItem.getChannelKey(YoutubeWebFeedView.this.channel), videoListItem.url};
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("sourceIcon", videoListItem.getSourceIcon());
                                NewsFlowTracker.update(YoutubeWebFeedView.this.getContext(), contentValues, selection, strArr);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * signedIn true opens the account page. signedIn false reports the click event and then opens
     * the login page.
     */
    @Override
    public void onLoginClick(boolean signedIn) {
        Context context = this.context;
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        if (!signedIn) {
            YoutubeLoginActivity.reportSignInEvent("click", "youtube_top_bar", this.channel.id);
            YoutubeLoginActivity.start(activity, "youtube_top_bar", this.channel.id);
            return;
        }
        YoutubeAccountActivity.start(activity, "youtube_top_bar", this.channel.id);
    }

    @Override
    protected void onAttachedToWindow() {
        // Registered on the app context's LocalBroadcastManager; onDetachedFromWindow must
        // unregister the same receiver instance.
        super.onAttachedToWindow();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("browser.action.newsfeed.update");
        LocalBroadcastManager.getInstance(AppInfo.getAppContext()).registerReceiver(this.updateReceiver, intentFilter);
    }

    /**
     * The loader is nulled after destroy, so a later loadFirstPage() would build a new one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops a cache read that is still in flight, so its callback cannot touch the
        // view after destroy.
        this.disposables.dispose();
        YoutubeListLoader youtubeListLoader = this.loader;
        if (youtubeListLoader != null) {
            youtubeListLoader.destroy();
            this.loader = null;
        }
        YtbSearchHeadView ytbSearchHeadView = this.searchHeadView;
        if (ytbSearchHeadView != null) {
            ytbSearchHeadView.destroy();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering pairs with the registration in onAttachedToWindow.
        LocalBroadcastManager.getInstance(AppInfo.getAppContext()).unregisterReceiver(this.updateReceiver);
    }

    @Override
    public void onLoadMoreRequested() {
        super.onLoadMoreRequested();
        if (this.needRetry && NetworkUtil.hasNetwork(getContext())) {
            BaseQuickAdapter baseQuickAdapter = this.adapter;
            if (baseQuickAdapter != null) {
                // The footer is completed before the refresh so it does not stay in its loading
                // state.
                baseQuickAdapter.loadMoreComplete();
            }
            requestRefresh(RefreshReason.ERROR_FORCE, false);
            return;
        }
        BaseConverterPresenter baseConverterPresenter = this.loader;
        if (baseConverterPresenter != null) {
            if (baseConverterPresenter.isLoading()) {
                Log.d("YTMWebFeedView", "load more return");
                BaseQuickAdapter baseQuickAdapter2 = this.adapter;
                if (baseQuickAdapter2 != null) {
                    baseQuickAdapter2.loadMoreFail();
                    return;
                }
                return;
            }
            // Cleared so that onSuccess appends this page instead of replacing the list.
            this.refreshing = false;
            this.loader.loadMore(getUrl(), getInstructionKey());
        }
    }

    /**
     * The first call creates the loader and shows the cached first page. An empty cache goes
     * straight to a network load. A non-empty cache either replays a deferred refresh or syncs the
     * page against the cached video ids. Later calls only hide the loading view.
     */
    @Override
    public void loadFirstPage() {
        if (this.infoFlowEnabled) {
            return;
        }
        if (this.loader == null) {
            this.loader = createLoader();
            // The first result after creation replaces the list, whether it comes from load or
            // justLoad.
            this.refreshing = true;
            // Show the cached first page before loading from the network
            this.disposables.add(Observable.create(new ObservableOnSubscribe<List<ListItem>>() {
                @Override
                public void subscribe(ObservableEmitter<List<ListItem>> observableEmitter) throws Exception {
                    // A null cache becomes an empty list, which the subscriber below takes as a
                    // reason for a full network load.
                    List<ListItem> cachedItems = VideoListItem.loadCached(YoutubeWebFeedView.this.getContext(), YoutubeWebFeedView.this.channel);
                    if (cachedItems == null) {
                        cachedItems = new ArrayList<>();
                    }
                    observableEmitter.onNext(cachedItems);
                    observableEmitter.onComplete();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<ListItem>>() {
                @Override
                public void accept(List<ListItem> list) throws Exception {
                    // With nothing cached, a full load runs, and its onSuccess sets pageCount and
                    // writes the cache.
                    if (list.isEmpty()) {
                        YoutubeWebFeedView.this.loader.load(YoutubeWebFeedView.this.getUrl(), YoutubeWebFeedView.this.getInstructionKey());
                        return;
                    }
                    // Collects the cached video ids and hands them to justLoad, so the loader can
                    // compare the live page against what is already shown.
                    HashSet hashSet = new HashSet();
                    for (ListItem listItem : list) {
                        if (listItem instanceof VideoListItem) {
                            hashSet.add(((VideoListItem) listItem).getVideoId());
                        }
                    }
                    YoutubeWebFeedView.this.bindItems(list);
                    YoutubeWebFeedView.this.pageCount = list.size();
                    Log.d("YTMWebFeedView", "bind page count " + YoutubeWebFeedView.this.pageCount);
                    YoutubeWebFeedView.this.adapter.setNewData(list);
                    // A refresh deferred by requestRefresh is replayed through the parent class,
                    // skipping this class's deferral and busy checks.
                    if (YoutubeWebFeedView.this.needRetry) {
                        Log.d("YTMWebFeedView", "bind data super");
                        YoutubeWebFeedView.super.requestRefresh(RefreshReason.DIRECT_ENTRY_INFO_FLOW, false);
                    } else {
                        Log.d("YTMWebFeedView", "bind data just");
                        YoutubeWebFeedView.this.loader.justLoad(YoutubeWebFeedView.this.getUrl(), YoutubeWebFeedView.this.getInstructionKey(), hashSet);
                    }
                    // Cleared once the deferred refresh has been replayed or skipped, so it is not
                    // replayed twice.
                    YoutubeWebFeedView.this.needRetry = false;
                }
            }, new Consumer<Throwable>() {
                // A failed cache read only hides the loading view; no network load is started from
                // here.
                @Override
                public void accept(Throwable th) throws Exception {
                    // A failed cache read only hides the loading view; no network load is started
                    // from here.
                    YoutubeWebFeedView.this.showLoadingView(false);
                }
            }));
            return;
        }
        Log.d("YTMWebFeedView", "loader exist");
        showLoadingView(false);
    }

    /**
     * While no loader exists and the list is still empty, a refresh is only recorded in needRetry,
     * except for BACK_TO_FRONT_DESK. loadFirstPage() replays it once the cache has been bound. Once a
     * loader exists, a request is dropped while it is still loading.
     */
    @Override
    public void requestRefresh(RefreshReason refreshReason, boolean isAuto) {
        if (this.infoFlowEnabled) {
            super.requestRefresh(refreshReason, isAuto);
            return;
        }
        if (this.loader == null) {
            BaseQuickAdapter baseQuickAdapter = this.adapter;
            // No loader yet: defer the refresh until the cached data has been bound
            if (baseQuickAdapter != null && baseQuickAdapter.getData().isEmpty() && RefreshReason.BACK_TO_FRONT_DESK != refreshReason) {
                this.needRetry = true;
                return;
            }
        }
        BaseConverterPresenter baseConverterPresenter2 = this.loader;
        // Also reached with no loader when the adapter is null, the list is not empty, or the
        // reason is BACK_TO_FRONT_DESK; those requests go straight to the parent class.
        if (baseConverterPresenter2 == null || !baseConverterPresenter2.isLoading()) {
            super.requestRefresh(refreshReason, isAuto);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (YoutubeWebFeedView.this.loader != null) {
                    // Scroll distance in dp, passed on to the loader's page
                    int dyDp = dy / YoutubeWebFeedView.this.density == 0.0f ? 1 : (int) (dy / YoutubeWebFeedView.this.density);
                    YoutubeWebFeedView.this.loader.scrollBy(dyDp);
                }
            }
        });
        // Must run after super.initViews so the layout from getLayoutResId has been inflated and
        // the search head and divider can be found.
        YtbSearchHeadView ytbSearchHeadView = findViewById(R.id.ytb_search_view);
        this.searchHeadView = ytbSearchHeadView;
        ytbSearchHeadView.setOnYtbSearchListener(this);
        this.divider = findViewById(R.id.divider);
    }

    public YoutubeWebFeedView(Context context) {
        this(context, null);
    }

    public YoutubeWebFeedView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Density is captured once, here, and is used by the scroll listener from initViews.
        this.density = context.getResources().getDisplayMetrics().density;
    }
}
