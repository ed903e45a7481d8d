/*
 * Shows a channel's feed in one of two modes: a scrolling list driven by NewsFlowAdapter, or, once
 * info-flow mode is enabled, an InfoFlowWebView that replaces everything in the fl_root frame.
 * Most lifecycle and refresh entry points check infoFlowEnabled and a non-null infoFlowWebView. In
 * that mode they pause, resume, refresh or recolor the web view; otherwise they work on the
 * adapter, the empty and loading views and the refresh layout. The constructor calls initViews
 * before onNightModeChanged, because that method uses the views initViews creates. A cached login
 * flag is compared on resume and on selection to trigger a refresh, and the nested factory picks a
 * subclass from a source string.
 */
package miui.globalbrowser.news.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.HashMap;
import java.util.List;

import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common.widget.PageViewCallback;
import miui.globalbrowser.common_business.analytics.AnalyticsConfig;
import miui.globalbrowser.common_business.enhancewebview.RenderProcessWebViewClient;
import miui.globalbrowser.common_business.event.listener.NightModeListener;
import miui.globalbrowser.common_business.theme.night.NightModeManager;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.news.ChannelView;
import miui.globalbrowser.news.NewsFlowAdapter;
import miui.globalbrowser.news.R;
import miui.globalbrowser.news.RefreshReason;
import miui.globalbrowser.news.YoutubeWebFeedViewInVideoTab;
import miui.globalbrowser.news.YtbSubscribeWebFeedViewInVideoTab;
import miui.globalbrowser.news.detail.YtbRecommendDetailActivity;
import miui.globalbrowser.news.infoflow.InfoFlowWebView;
import miui.globalbrowser.news.infoflow.NewInfoFlowLayout;
import miui.globalbrowser.news.infoflow.webclient.InfoFlowWebViewClient;
import miui.globalbrowser.news.data.ContentItem;
import miui.globalbrowser.news.model.feed.ChannelInfo;
import miui.globalbrowser.news.model.feed.ListItem;
import miui.globalbrowser.news.model.feed.VideoListItem;
import miui.globalbrowser.news.viewholder.ViewHolderFactory;
import miui.globalbrowser.news.webconverter.YTMWebView;
import miui.globalbrowser.ui.view.VerticalSwipeRefreshLayout;
import miui.globalbrowser.ui.widget.EasyRefreshLayout;

/**
 * Implements the adapter, empty-view, refresh and night-mode listener interfaces itself, so
 * initViews can register this one object everywhere instead of separate callbacks.
 */
public class WebFeedView extends NestedLinearLayout implements ChannelView, NewsFlowAdapter.ItemActionListener, NewsFlowAdapter.ItemChildClickListener, BaseQuickAdapter.RequestLoadMoreListener, NewsFlowEmptyView.LayoutChangedListener, NewsFlowEmptyView.OnRefreshListener, EasyRefreshLayout.OnRefreshListener, InfoFlowWebView.ViewCallback, NightModeListener {
    /**
     * Whether the current refresh counts as automatic; onSwipeRefresh recomputes it and reports it
     * to pullListener.
     */
    protected boolean autoRefresh = true;
    protected NewsFlowAdapter adapter;
    protected boolean dataLoaded;
    /**
     * Reason for the most recent refresh, written by requestRefresh, onTryAgain,
     * onLoadMoreRequested and onSwipeRefresh.
     */
    protected RefreshReason refreshType = RefreshReason.MANUAL_REFRESH;
    /**
     * Mirrored into the loading and empty views by setLoading, and passed to item click-state
     * updates in selectItem.
     */
    protected boolean loading = false;
    protected PageViewCallback refreshLayout;
    protected ChannelView.RefreshCallback refreshCallback;
    protected NFLinearLayoutManager layoutManager;
    protected ChannelInfo channel;
    protected BaseEmptyView emptyView;
    protected Context context;
    protected NewsRecyclerView recyclerView;
    /**
     * Video items keyed by video id, filled by bindItems; a later item with the same id replaces
     * the earlier entry.
     */
    protected HashMap<String, VideoListItem> channelItems = new HashMap<>();
    /**
     * Plain web view the constructor puts at index 0 of fl_root; initInfoFlowWebView removes it
     * from the frame, and onDestroy tears it down.
     */
    protected WebView webView;
    protected InfoFlowWebView infoFlowWebView;
    protected boolean infoFlowEnabled;
    /**
     * Last known result of isLoggedIn; checkLoginChanged compares against it, and
     * onWebPageFinished resyncs it.
     */
    private boolean loginState;
    private ChannelView.ItemClickListener itemClickListener;
    private ChannelView.PullListener pullListener;
    private InfoFlowLoadingView loadingView;
    private WebViewClient pageClient;
    private ListItem clickedItem;
    private WebChromeClient chromeClient;
    /**
     * True unless requestRefresh has just run; onSwipeRefresh uses it to tell a user pull from a
     * programmatic refresh, then sets it back to true.
     */
    private boolean pendingRefresh = true;
    private NewInfoFlowLayout infoFlowLayout;

    /**
     * Intentionally empty body; registered as the global layout listener of the info-flow frame.
     */
    private void onGlobalLayout() {
    }

    /**
     * Runs at most once per view because of the null check, so repeated calls from enableInfoFlow
     * and bindChannel do nothing after the first. The clients are created before loadInfoFlow
     * needs them. getUrl reads channel.url, so a channel must already be bound.
     */
    private void initInfoFlowWebView() {
        if (this.infoFlowWebView == null) {
            this.infoFlowWebView = new InfoFlowWebView(this.context, this);
            this.infoFlowWebView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            initWebClients();
            this.infoFlowWebView.loadInfoFlow(this.pageClient, this.chromeClient, getUrl());
            this.infoFlowWebView.setSelectedInfoFlowTab(true);
            FrameLayout rootView = this.findViewById(R.id.fl_root);
            // Drops the plain web view added by the constructor, leaving only the info-flow view
            // in the frame.
            rootView.removeAllViews();
            rootView.addView(this.infoFlowWebView);
            ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(WebFeedView.this::onGlobalLayout);
        }
    }

    private int getDataCount() {
        // Returns 0 when no adapter exists, which keeps the bounds check in onCardClick from
        // failing.
        return this.adapter == null ? 0 : this.adapter.getData().size();
    }

    /**
     * Because loginState is a boolean, flipping it is the same as storing the new isLoggedIn
     * value. The LOGIN_STATUS_CHANGED reason makes requestRefresh reload the page in info-flow
     * mode. With the base isLoggedIn always returning false this never fires; it only fires when a
     * subclass overrides isLoggedIn.
     */
    private void checkLoginChanged() {
        if (this.loginState != this.isLoggedIn()) {
            this.loginState = !this.loginState;
            this.requestRefresh(RefreshReason.LOGIN_STATUS_CHANGED, false);
            this.onLoginChanged();
        }

    }

    private void initWebClients() {
        if (this.pageClient == null) {
            // Runs the InfoFlowWebViewClient handling first, then lets this view resync its login
            // flag for the loaded page.
            this.pageClient = new InfoFlowWebViewClient(this.infoFlowWebView) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    WebFeedView.this.onWebPageFinished(view, url);
                }
            };
        }

        if (this.chromeClient == null) {
            // Anonymous client with no overrides, so the platform defaults apply.
            this.chromeClient = new WebChromeClient() {
            };
        }

    }

    /**
     * Click state is only updated the first time an item is clicked; repeat clicks skip straight
     * to the listener. onFirstClick runs once per item, guarded by firstClickHandled. Adapter
     * positions include header rows, so with one header a bindPosition of 3 refreshes adapter row
     * 4. itemClickListener must be non-null, which onCardClick checks before calling here.
     */
    public void selectItem(ListItem lastClickedItem, ListItem item, int bindPosition, int position) {
        if (!item.clicked) {
            if (lastClickedItem != item) {
                lastClickedItem.updateClickState(position, this.loading);
            }

            if (!item.firstClickHandled) {
                item.onFirstClick(position, this.loading);
                item.firstClickHandled = true;
            }

            item.updateClickState(bindPosition, this.loading);
            item.clicked = true;
            this.adapter.notifyItemChanged(bindPosition + this.adapter.getHeaderLayoutCount());
        }

        this.itemClickListener.onItemClick(item);
        this.clickedItem = item;
    }

    /**
     * Stores the current login state so that a later checkLoginChanged only reacts to changes made
     * after this page load.
     */
    protected void onWebPageFinished(WebView view, String url) {
        this.loginState = this.isLoggedIn();
    }

    /**
     * Posts clearData on this view after 500 ms; the base clearData is empty, so the effect comes
     * from subclass overrides.
     */
    public void scheduleRefresh() {
        this.postDelayed(() -> {
            this.clearData();
        }, 500L);
    }

    protected int getLayoutResId() {
        return R.layout.layout_web_feed;
    }

    protected void enableInfoFlow() {
        // The flag is set before the web view is created, so the mode checks in other methods see
        // info-flow mode as soon as the view exists.
        this.infoFlowEnabled = true;
        this.initInfoFlowWebView();
    }

    public WebFeedView(Context context) {
        this(context, null);
    }

    /**
     * inflate must come before any findViewById. initViews must run before onNightModeChanged,
     * which dereferences emptyView, loadingView, adapter and refreshLayout. infoFlowEnabled is
     * still false at this point, so onNightModeChanged takes its list branch.
     */
    public WebFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, this.getLayoutResId(), this);
        this.context = context;
        this.webView = new YTMWebView(this.context);
        this.webView.setWebViewClient(new RenderProcessWebViewClient());
        FrameLayout frameLayout = this.findViewById(R.id.fl_root);
        frameLayout.addView(this.webView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.initViews();
        this.onNightModeChanged(NightModeManager.getInstance().isNightMode());
        this.loginState = this.isLoggedIn();
    }

    public boolean isDataEmpty() {
        return adapter == null || adapter.getData().isEmpty();
    }

    @Override
    public boolean goBack() {
        if (infoFlowWebView == null) {
            return false;
        } else {
            boolean needBackInfoFlow = this.infoFlowWebView.goBack();
            if (!needBackInfoFlow) {
                this.infoFlowWebView.pauseWebView();
            }
            return needBackInfoFlow;
        }
    }

    @Override
    public void showLoadingView(boolean show) {
        if (show)
            this.adapter.setEmptyView(loadingView);
        else {
            Handler handler = ThreadUtils.getMainHandler();
            handler.postDelayed(() -> {
                adapter.setEmptyView(this.emptyView);
            }, 1300);
        }
    }

    @Override
    public void onNightModeChanged(boolean isNightMode) {
        // In list mode all four views must already exist; they are all created in initViews.
        if (infoFlowEnabled && infoFlowWebView != null) {
            infoFlowWebView.setNightMode(isNightMode);
        } else {
            this.emptyView.setNightMode(isNightMode);
            this.loadingView.setNightMode(isNightMode);
            this.adapter.setNightMode(isNightMode);
            this.refreshLayout.setIndicatorVisible(isNightMode);
        }
    }

    @Override
    public void onTryAgain() {
        // Only records the reason; no load starts from here.
        this.refreshType = RefreshReason.TRY_AGAIN;
    }

    @Override
    public void clearData() {
    }

    @Override
    public void onHeaderClick() {
    }

    @Override
    public void bindChannel(final ChannelInfo channel) {
        this.channel = channel;
        this.adapter.onChannelChanged(channel);
        if (this.infoFlowEnabled) {
            this.initInfoFlowWebView();
        }

    }

    @Override
    public int getChangedScrollHeight() {
        // Returns 0 until setNewInfoFlowLayout supplies a layout.
        return this.infoFlowLayout == null ? 0 : this.infoFlowLayout.getScrollHeight();
    }

    @Override
    public ChannelInfo getChannel() {
        return channel;
    }

    /**
     * Returns null when nothing has been clicked or when the last clicked item is not a video.
     */
    public VideoListItem getClickedItem() {
        return (this.clickedItem instanceof VideoListItem) ? (VideoListItem) this.clickedItem : null;
    }

    public String getTitle() {
        // Returns an empty string while no channel is bound.
        if (this.channel != null) {
            return this.channel.name;
        }
        return "";
    }

    /**
     * Dereferences the channel, so it must be bound before this is called.
     */
    protected String getUrl() {
        return getChannel().url;
    }

    @Override
    public void setLoading(boolean loading) {
        // loadingView and emptyView are created in initViews, so this needs that to have run.
        this.loading = loading;
        this.loadingView.setLoading(loading);
        this.emptyView.setLoading(loading);
    }

    @Override
    public void onSwipeRefresh() {
        if (this.pendingRefresh) {
            this.refreshType = RefreshReason.MANUAL_REFRESH;
            this.autoRefresh = !this.loading;
        } else {
            this.pendingRefresh = true;
            this.autoRefresh = this.refreshType == RefreshReason.CLICK_CURRENT_TAB || this.refreshType == RefreshReason.CLICK_TAB;
        }

        if (this.pullListener != null) {
            this.pullListener.onPullStateChanged(this.autoRefresh);
        }

    }

    @Override
    public void onDeselected() {
        if (this.infoFlowEnabled && this.infoFlowWebView != null) {
            this.infoFlowWebView.setSelectedInfoFlowTab(false);
            this.infoFlowWebView.pauseWebView();
        } else {
            this.adapter.onVisibilityChanged(false);
        }
    }

    /**
     * Mirrors onDeselected: reselects and resumes the page. channel must be non-null for clearSource.
     */
    @Override
    public void onSelected() {
        if (this.infoFlowEnabled && this.infoFlowWebView != null) {
            this.infoFlowWebView.setSelectedInfoFlowTab(true);
            this.infoFlowWebView.resumeWebView();
        }

        // Runs in both modes, so a login change made while the view was hidden triggers a refresh
        // on return.
        checkLoginChanged();
        AnalyticsConfig.clearSource(channel.id);
        scheduleRefresh();
    }

    @Override
    public void reload() {
    }

    @Override
    public void loadFirstPage() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow, so night-mode callbacks only arrive
        // while attached.
        ObserverManager.register(NightModeListener.class, this);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The adapter gets the new configuration first, then a delayed clearData follows.
        super.onConfigurationChanged(newConfig);
        if (this.adapter != null) {
            this.adapter.onConfigurationChanged(newConfig);
        }

        this.scheduleRefresh();
    }

    @Override
    public void onDestroy() {
        ChannelView.recycledViewPool.clear();
        if (this.adapter != null) {
            this.adapter.getData().clear();
            this.adapter.setItemActionListener(null);
            this.adapter.setChildClickListener(null);
        }

        if (this.layoutManager != null) {
            this.layoutManager.bindAdapter(null);
        }

        if (this.recyclerView != null) {
            this.recyclerView.setItemViewCacheSize(0);
            this.recyclerView.clearOnScrollListeners();
            this.recyclerView.removeOnChildAttachStateChangeListener(this.adapter);
        }

        if (this.emptyView != null) {
            this.emptyView.setOnRefreshListener(null);
        }

        if (this.refreshLayout instanceof EasyRefreshLayout) {
            ((EasyRefreshLayout) this.refreshLayout).release();
        }

        if (this.infoFlowWebView != null) {
            this.infoFlowWebView.destroyWebView();
            this.infoFlowWebView = null;
        }

        if (this.webView != null) {
            // The web view is removed from its parent before destroy, and each field is nulled so
            // later calls skip it through their null checks.
            ViewParent parent = this.webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(this.webView);
            }
            this.webView.stopLoading();
            this.webView.clearHistory();
            this.webView.removeAllViews();
            this.webView.destroy();
            this.webView = null;
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ObserverManager.unregister(NightModeListener.class, this);
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        if (view.getId() == R.id.youtube_avatar) {
            ListItem item = this.adapter.getItem(position);
            if (this.context instanceof Activity && item instanceof VideoListItem) {
                VideoListItem videoItem = (VideoListItem) item;
                String link = videoItem.getLinkUrl();
                if (TextUtils.isEmpty(link)) {
                }

                ContentItem mediaItem = ContentItem.from(videoItem);
                Activity activity = (Activity) this.context;
                Intent intent = new Intent(activity, YtbRecommendDetailActivity.class);
                intent.putExtra("media_key", mediaItem);
                intent.putExtra("base_url", this.channel.url);
                intent.putExtra("play_video", false);
                intent.putExtra("link_url", link);
                intent.putExtra("avatar_url", videoItem.getAvatarUrl());
                intent.putExtra("channel_id", this.channel.id);
                intent.putExtra("from_source", "listpage");
                intent.putExtra("search_logo", this.channel.logo);
                activity.startActivity(intent);
            }
        }

    }

    @Override
    public void onLoadMoreRequested() {
        // Only records the reason; initViews switches load-more off, so this runs only if
        // load-more is enabled elsewhere.
        this.refreshType = RefreshReason.LOAD_MORE;
    }

    @Override
    public void onPause() {
        if (this.infoFlowEnabled && this.infoFlowWebView != null) {
            this.infoFlowWebView.pauseWebView();
        }

    }

    @Override
    public void onResume() {
        if (this.infoFlowEnabled && this.infoFlowWebView != null) {
            this.infoFlowWebView.resumeWebView();
        }

        checkLoginChanged();
    }

    @Override
    public void requestRefresh(RefreshReason reason, boolean isAuto) {
        if (this.infoFlowEnabled && infoFlowWebView != null) {
            if (reason.equals(RefreshReason.CLICK_REFRESH_BUTTON) || reason.equals(RefreshReason.LOGIN_STATUS_CHANGED)) {
                this.infoFlowWebView.refresh();
            }
        } else {
            this.refreshType = reason;
            this.autoRefresh = isAuto;
            this.pendingRefresh = false;
            this.recyclerView.scrollToPosition(0);
            this.refreshLayout.show();
            if (this.refreshLayout instanceof VerticalSwipeRefreshLayout) {
                this.onSwipeRefresh();
            }
        }

    }

    @Override
    public void onCardClick(BaseQuickAdapter adapter, View view, int position, int bindPosition) {
        if (!this.isDataEmpty() && position >= 0 && position < this.getDataCount() && this.itemClickListener != null) {
            ListItem listItem = this.adapter.getItem(position);
            this.selectItem(listItem, listItem, position, bindPosition);
        }

    }

    @Override
    public void setNewInfoFlowLayout(NewInfoFlowLayout infoFlowLayout) {
        this.infoFlowLayout = infoFlowLayout;
    }

    @Override
    public void setOnItemClickListener(ChannelView.ItemClickListener clickListener) {
        this.itemClickListener = clickListener;
    }

    @Override
    public void setPullListener(ChannelView.PullListener callback) {
        this.pullListener = callback;
    }

    @Override
    public void setRecordTime(long timeRecord) {
    }

    @Override
    public void setChannelSelectable(boolean selectable) {
    }

    /**
     * Base value is false; subclasses override it to make checkLoginChanged and onWebPageFinished
     * meaningful.
     */
    protected boolean isLoggedIn() {
        return false;
    }

    protected void onLoginChanged() {
    }

    /**
     * Mutates the items in place and returns the same list. Each item's position is its index in
     * this list, so the third item gets 2. channel must be bound before this is called.
     */
    protected List<ListItem> bindItems(List<ListItem> items) {
        int size = items.size();

        for (int i = 0; i < size; ++i) {
            ListItem item = items.get(i);
            item.channelType = ListItem.getChannelType(this.channel);
            item.channelId = this.channel.id;
            item.setPosition(i);
            if (item instanceof VideoListItem) {
                this.channelItems.put(((VideoListItem) item).getVideoId(), (VideoListItem) item);
            }
        }

        return items;
    }

    /**
     * Factory hook called from initViews during construction, so an override runs before the
     * subclass's own field initializers.
     */
    protected BaseEmptyView createEmptyView() {
        return new NewsFlowEmptyView(this.context);
    }

    /**
     * The layout manager is bound to the adapter before the adapter attaches to the list.
     * loadingView is the first empty view until showLoadingView swaps it. Load-more is switched off
     * while its listener is still registered.
     */
    protected void initViews() {
        this.refreshLayout = (PageViewCallback) this.findViewById(R.id.refresh_layout);
        this.layoutManager = new NFLinearLayoutManager(this.context);
        this.layoutManager.setRecycleChildrenOnDetach(true);
        this.recyclerView = this.findViewById(R.id.recyclerview);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setHasFixedSize(true);
        final DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        this.recyclerView.setItemAnimator(itemAnimator);
        // View types are registered on the shared pool before this list starts using it.
        ViewHolderFactory.registerTypes(ChannelView.recycledViewPool);
        this.recyclerView.setRecycledViewPool(ChannelView.recycledViewPool);
        this.adapter = new NewsFlowAdapter(this.context, null, false);
        // Any removal of rows from the adapter triggers the clearData hook.
        this.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                WebFeedView.this.clearData();
            }
        });
        this.layoutManager.bindAdapter(this.adapter);
        this.adapter.bindToRecyclerView(this.recyclerView);
        this.recyclerView.addOnChildAttachStateChangeListener(this.adapter);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Holders in the visible range are released before the at-top and at-bottom flags
                // are updated, and nothing is updated when the data is empty.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    int first = WebFeedView.this.layoutManager.findFirstVisibleItemPosition();
                    int last = WebFeedView.this.layoutManager.findLastVisibleItemPosition();

                    for (int i = first; i <= last; ++i) {
                        RecyclerView.ViewHolder holder = WebFeedView.this.recyclerView.findViewHolderForLayoutPosition(i);
                        WebFeedView.this.adapter.releaseHolder(holder);
                    }

                    WebFeedView.this.clearData();
                    if (WebFeedView.this.adapter.getData().isEmpty()) {
                        return;
                    }

                    // At the top the flag is set to true and at the bottom to false; anywhere in
                    // between it keeps its previous value.
                    if (WebFeedView.this.recyclerView.isAtTop()) {
                        WebFeedView.this.recyclerView.setAtTop(true);
                    } else if (WebFeedView.this.recyclerView.isAtBottom()) {
                        WebFeedView.this.recyclerView.setAtTop(false);
                    }
                }

            }
        });
        // Load-more would be requested when one item remains below the visible area, once
        // load-more is enabled.
        this.adapter.setPreLoadNumber(1);
        this.adapter.setEnableLoadMore(false);
        this.adapter.setItemActionListener(this);
        this.adapter.setChildClickListener(this);
        this.adapter.setOnLoadMoreListener(this, this.recyclerView);
        this.emptyView = this.createEmptyView();
        this.emptyView.setLayoutChangedListener(this);
        this.loadingView = new InfoFlowLoadingView(this.context);
        this.loadingView.setLayoutChangedListener(this);
        this.emptyView.setOnRefreshListener(this);
        this.adapter.setEmptyView(this.loadingView);
        this.initSwipeRefresh();
    }

    /**
     * Only a VerticalSwipeRefreshLayout gets a listener here; a user pull on it goes to
     * onSwipeRefresh with pendingRefresh true.
     */
    protected void initSwipeRefresh() {
        if (this.refreshLayout instanceof VerticalSwipeRefreshLayout) {
            ((VerticalSwipeRefreshLayout) this.refreshLayout).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    WebFeedView.this.onSwipeRefresh();
                }
            });
        }

    }

    /**
     * Maps a source string to a view class in two steps: the string to a small index, then the
     * index to a constructor.
     */
    public static class WebFeedFactory {
        public WebFeedFactory() {
        }

        public static WebFeedView create(String webSource, Context context) {
            byte position;
            // For example, "youtube-subscribed" maps to 1 and builds a YtbSubscribeWebFeedView.
            // Any unknown string maps to -1 and yields a plain WebFeedView, and a null source
            // throws NullPointerException from the string switch.
            switch (webSource) {
                case "video-youtube-web":
                    position = 2;
                    break;
                case "video-youtube-subscribed":
                    position = 3;
                    break;
                case "youtube-web":
                    position = 0;
                    break;
                case "youtube-subscribed":
                    position = 1;
                    break;
                default:
                    position = -1;
                    break;
            }

            switch (position) {
                case 0:
                    return new YoutubeWebFeedView(context);
                case 1:
                    return new YtbSubscribeWebFeedView(context);
                case 2:
                    return new YoutubeWebFeedViewInVideoTab(context);
                case 3:
                    return new YtbSubscribeWebFeedViewInVideoTab(context);
                default:
                    return new WebFeedView(context);
            }
        }
    }
}
