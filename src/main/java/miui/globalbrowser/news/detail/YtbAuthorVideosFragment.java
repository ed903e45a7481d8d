/*
 * Loads one author's videos into a RecyclerView under a header, driven by callbacks from
 * YtmListPresenter. onCreateView inflates the layout and initViews builds the adapter, header,
 * empty and loading views, then requests the first page. The presenter answers through onSuccess,
 * onError, onComplete and onOwnerInfo. The loading flag allows one request at a time, and
 * firstPageRequested decides whether a result replaces the list or is appended. The hosting
 * activity forwards subscribe results through updateSubscribeState and retryPendingSubscribe,
 * while the header asks hasMore before it sends a subscribe request.
 */
package miui.globalbrowser.news.detail;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.globalbrowser.common.retrofit.error.ResponseThrowable;
import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.theme.night.NightModeManager;
import miui.globalbrowser.news.R;
import miui.globalbrowser.news.data.ContentItem;
import miui.globalbrowser.news.model.feed.ChannelInfo;
import miui.globalbrowser.news.model.feed.ListItem;
import miui.globalbrowser.news.model.feed.VideoListItem;
import miui.globalbrowser.news.login.YoutubeSignInChecker;
import miui.globalbrowser.news.view.InfoFlowLoadingView;
import miui.globalbrowser.news.view.LoadMoreView;
import miui.globalbrowser.news.view.NFLinearLayoutManager;
import miui.globalbrowser.news.view.NewsFlowEmptyView;
import miui.globalbrowser.news.view.NewsRecyclerView;
import miui.globalbrowser.news.webconverter.BaseConverterPresenter;
import miui.globalbrowser.news.webconverter.YTMWebView;
import miui.globalbrowser.news.webconverter.loader.YtmListPresenter;
import miui.globalbrowser.news.webconverter.model.SubscribeInfo;
import miui.globalbrowser.news.webconverter.model.YoutubeSubscriber;

/**
 * Shows one author's videos under a header view, loaded page by page through YtmListPresenter. The
 * activity must call setWebView and setSubscriber before the fragment's views are created,
 * because initRecyclerView and the first loadVideos read them.
 */
public class YtbAuthorVideosFragment extends Fragment implements
        YtbDetailView, YtmListPresenter.OwnerInfoListener,
        BaseConverterPresenter.Callback,
        BaseQuickAdapter.RequestLoadMoreListener,
        BaseQuickAdapter.OnItemClickListener,
        NewsFlowEmptyView.OnRefreshListener,
        YtbAuthorVideosHeaderView.PersonalOpListener {
    private String baseUrl;
    private String authorId;
    private SubscribeInfo authorInfo;
    private String pageSource;
    private String channelId;

    private NFLinearLayoutManager layoutManager;
    protected NewsRecyclerView recyclerView;
    protected YoutubeDetailRcmdListAdapter adapter;
    private LoadMoreView loadMoreView;
    protected NewsFlowEmptyView emptyView;
    private InfoFlowLoadingView loadingView;
    protected boolean loading;
    protected YtbAuthorVideosHeaderView headerView;

    private YtmListPresenter videoLoader;
    private View contentView;
    private YTMWebView webView;
    private YoutubeSubscriber subscriber;

    /**
     * Shows the empty view on the main thread; setLoadingState posts it after a delay rather than
     * calling it directly.
     */
    private Runnable emptyRunnable = new Runnable() {
        @Override
        public void run() {
            showEmptyView(emptyView);
        }
    };
    /**
     * Whether the subscriber has been asked for the subscribe state since the last first-page
     * request; loadVideos(false) resets it, so each reload asks exactly once on its first
     * non-empty success.
     */
    boolean webReady = false;
    /**
     * Set while the pending request is for the first page, so its items replace the list.
     */
    private boolean firstPageRequested = false;

    public static YtbAuthorVideosFragment newInstance(SubscribeInfo item, String baseUrl) {
        YtbAuthorVideosFragment fragment = new YtbAuthorVideosFragment();
        fragment.setAuthorInfo(item);
        fragment.setBaseUrl(baseUrl);
        return fragment;
    }

    private void setBaseUrl(String url) {
        baseUrl = url;
    }

    /**
     * Order matters: initRecyclerView creates the adapter that the next lines configure, and
     * applyTheme reads every view built before it; the first load comes last so its callbacks find
     * all views in place.
     */
    protected void initViews() {
        loadMoreView = new LoadMoreView(getActivity());
        initRecyclerView();
        adapter.setLoadMoreView(loadMoreView);
        // With a preload number of 1, the adapter asks for the next page once the list scrolls to
        // within one item of its end.
        adapter.setPreLoadNumber(1);
        adapter.setEnableLoadMore(true);
        adapter.setOnLoadMoreListener(this, recyclerView);
        applyTheme();
        loadVideos(false);
        reportOp("show");
    }

    private void showEmptyView(View emptyView) {
        adapter.setEmptyView(emptyView);
    }

    private void setAuthorInfo(SubscribeInfo info) {
        authorInfo = info;
        authorId = info.getLink();
    }

    /**
     * true swaps in the loading view at once; false does not switch right away but shows the empty
     * view 1300 ms later. Removing the pending runnable first makes a repeated call restart the
     * delay instead of queueing a second one.
     */
    private void setLoadingState(boolean ld) {
        if (ld) {
            showEmptyView(loadingView);
        } else {
            ThreadUtils.getMainHandler().removeCallbacks(emptyRunnable);
            ThreadUtils.getMainHandler().postDelayed(emptyRunnable, 1300);
        }
    }

    /**
     * The presenter has no more pages, so the adapter's footer switches to its end state and stops
     * asking for more.
     */
    @Override
    public void onComplete() {
        loading = false;
        adapter.loadMoreEnd();
    }

    @Override
    public void onError(ResponseThrowable e) {
        onLoadFailed();
    }

    /**
     * headerView is null until initRecyclerView builds it, so owner info that arrives earlier is
     * dropped.
     */
    @Override
    public void onOwnerInfo(SubscribeInfo info) {
        if (headerView == null) {
            return;
        }
        headerView.bindAuthor(info);
    }

    @Override
    public void retryPendingSubscribe() {
        if (headerView == null) {
            return;
        }
        headerView.resumePendingSubscribe();
    }

    /**
     * loading is cleared before the early return, so a null or empty result still lets the next
     * request start; such a result leaves the list and footer untouched.
     */
    @Override
    public void onSuccess(List<ListItem> list) {
        loading = false;
        if (isActivityGone() || list == null || list.isEmpty()) {
            return;
        }
        // Only the first non-empty page after a reload asks the subscriber to read the subscribe
        // state through the shared web view.
        if (!webReady && subscriber != null) {
            subscriber.loadSubscribeState(webView);
            webReady = true;
        }
        List<ContentItem> items = new ArrayList<>();
        // Items that are not VideoListItem are dropped, so a non-empty result can still add
        // nothing.
        for (ListItem item : list) {
            if (item instanceof VideoListItem) {
                ContentItem contentItem = ContentItem.fromVideoListItem((VideoListItem) item);
                contentItem.setSourceTag("youtube_copy");
                items.add(contentItem);
            }
        }
        adapter.loadMoreComplete();
        headerView.setSubscribeEnable(true);
        // Example: after loadVideos(false) the first 10 items replace the list; a later loadMore
        // that returns 10 more appends them, giving 20. An empty adapter is also replaced,
        // whatever the flag says.
        if (firstPageRequested || adapter.getDataCount() == 0) {
            firstPageRequested = false;
            adapter.setNewData(items);
            // If the first page does not fill the screen, load-more is switched off, because
            // scrolling could never reach the footer.
            adapter.disableLoadMoreIfNotFullPage();
        } else {
            adapter.addData(items);
        }
        emptyView.showContent();
    }

    /**
     * The header uses this to hold back a subscribe click while pages remain; videoLoader is
     * created by the first loadVideos call in initViews.
     */
    @Override
    public boolean hasMore() {
        return videoLoader.hasMore();
    }

    /**
     * The progress bar is hidden for every state. Code 0 means subscribed, 1 means unsubscribed,
     * and 2 inverts whatever the header now shows; any other value only hides the progress bar.
     */
    @Override
    public void updateSubscribeState(int state) {
        if (headerView == null) {
            return;
        }
        headerView.setProgressBarShow(false);
        if (state == 0) {
            headerView.setSubscribed(true);
        } else if (state == 1) {
            headerView.setSubscribed(false);
        } else if (state == 2) {
            headerView.setSubscribed(!headerView.isSubscribed());
        }
    }

    @Override
    public void onTryAgain() {
        loadVideos(false);
    }

    /**
     * Only a change to signed in reloads the first page; signing out leaves the list as it is.
     */
    @Override
    public void onLoginStateChanged() {
        // 登录状态变化后重新请求一次数据
        if (YoutubeSignInChecker.hasSidCookie()) {
            loadVideos(false);
        }
    }

    @Override
    public void setWebView(YTMWebView mWebview) {
        webView = mWebview;
    }

    @Override
    public void setPageSource(String pageSource) {
        this.pageSource = pageSource;
    }

    /**
     * page and channel stay null unless setPageSource and setChannelId were called first. The
     * event name depends on whether the channel is a video channel.
     */
    @Override
    public void reportOp(String op) {
        Map<String, String> params = new HashMap<>();
        params.put("op", op);
        params.put("page", pageSource);
        params.put("channel", channelId);
        String event = ChannelInfo.isVideoChannel(channelId) ? "video_blogger_personalpage_op" :
                "blogger_personalpage_op";
        Analytics.trackWithParams(event, params);
    }

    @Override
    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    @Override
    public void setSubscriber(YoutubeSubscriber callback) {
        subscriber = callback;
    }

    /**
     * Reads contentView, so it must run after inflation. setHeaderAndEmpty(true) keeps the header
     * visible while the empty or loading view fills the list, and the loading view is shown until
     * the first result or failure.
     */
    private void initRecyclerView() {
        Context context = contentView.getContext();
        recyclerView = contentView.findViewById(R.id.rcv_related);
        layoutManager = new NFLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        adapter = new YoutubeDetailRcmdListAdapter(context);
        adapter.setHeaderAndEmpty(true);
        adapter.bindToRecyclerView(recyclerView);
        adapter.disableLoadMoreIfNotFullPage();
        adapter.setOnItemClickListener(this);
        layoutManager.attachAdapter(adapter);

        headerView = new YtbAuthorVideosHeaderView(getActivity());
        // Binds the header with the link and icon given to newInstance, before the presenter
        // reports fuller owner info.
        onOwnerInfo(authorInfo);
        // The header gets the same subscriber and web view the activity set, so the activity must
        // set them before this runs.
        headerView.setBridge(subscriber, webView);
        headerView.setOnPersonalOpListener(this);
        adapter.addHeaderView(headerView);

        emptyView = new NewsFlowEmptyView(context);
        emptyView.setOnRefreshListener(this);

        loadingView = new InfoFlowLoadingView(context);
        setLoadingState(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_ytb_author_videos, null);
        initViews();
        return contentView;
    }

    /**
     * Destroys the presenter so it stops calling back, then detaches the listeners, adapter and
     * header references from views that may outlive the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        webView = null;
        subscriber = null;
        if (videoLoader != null) {
            videoLoader.destroy();
            videoLoader = null;
        }
        if (emptyView != null) {
            emptyView.setOnRefreshListener(null);
        }
        if (adapter != null) {
            adapter.getData().clear();
        }
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        if (headerView != null) {
            headerView.release();
        }
        if (layoutManager != null) {
            layoutManager.attachAdapter(null);
        }
    }

    /**
     * The click is reported before the item lookup, so a position with no item still counts.
     * Opening goes through the activity, which replaces this fragment with a video detail
     * fragment.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        reportOp("click_video");
        ContentItem item = this.adapter.getItem(position);
        if (item == null) {
            return;
        }
        if (getActivity() instanceof YtbRecommendDetailActivity) {
            ((YtbRecommendDetailActivity) getActivity()).openVideo(item, "youtube_provider");
        }
    }

    @Override
    public void onLoadMoreRequested() {
        loadVideos(true);
    }

    protected boolean isActivityGone() {
        Activity activity = getActivity();
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Clears loading so a retry can start, enables subscribing, schedules the empty view through
     * setLoadingState, and makes the footer show its retry state.
     */
    protected void onLoadFailed() {
        loading = false;
        if (isActivityGone()) {
            return;
        }
        headerView.setSubscribeEnable(true);
        setLoadingState(false);
        emptyView.showContent();
        adapter.loadMoreFail();
    }

    /**
     * Calls are dropped while a request is in flight or once the fragment has no activity. The
     * presenter is created once, with the web view set at that moment. A first-page request resets
     * webReady and sets firstPageRequested, so its result replaces the list and reloads the
     * subscribe state.
     */
    protected void loadVideos(boolean loadMore) {
        if (loading || getActivity() == null) {
            return;
        }
        loading = true;
        if (videoLoader == null) {
            videoLoader = new YtmListPresenter(webView);
            videoLoader.setLoadListener(this);
            videoLoader.setListener(this);
        }
        if (loadMore) {
            firstPageRequested = false;
            videoLoader.loadMore(authorId, baseUrl);
        } else {
            webReady = false;
            firstPageRequested = true;
            videoLoader.loadData(authorId, baseUrl, true);
        }
    }

    /**
     * Returns early while the fragment is leaving; otherwise it relies on every view built in
     * initViews being present.
     */
    public void applyTheme() {
        if (isRemoving() || isDetached() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        boolean nightMode = NightModeManager.getInstance().isNightMode();
        int color = getResources().getColor(nightMode ?
                R.color.news_flow_background_night : R.color.news_flow_background);
        contentView.setBackgroundColor(color);
        recyclerView.setBackgroundColor(color);
        loadMoreView.setNightMode(nightMode);
        adapter.setNightMode(nightMode);
        loadingView.setNightMode(nightMode);
        emptyView.setNightMode(nightMode);
        headerView.applyNightMode(nightMode);
    }
}
