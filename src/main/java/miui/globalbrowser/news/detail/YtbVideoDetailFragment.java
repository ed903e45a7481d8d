/*
 * Shows a YouTube video detail page with a list of related videos under a channel header and a
 * portrait-only search bar. initViews builds the list, header, loading and empty views, applies
 * night mode and starts loadRecommends. loadRecommends builds a YtmDetailController once and
 * routes its results either into the adapter or, on failure, to a delayed empty view. The host
 * hands in the web view, subscriber, page source and channel id through the YtbDetailView setters.
 * onDestroy drops those and releases the loader, header and search bar. List clicks, avatar clicks
 * and the end of playback open pages only when the host is a YtbRecommendDetailActivity.
 */
package miui.globalbrowser.news.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common_business.theme.night.NightModeManager;
import miui.globalbrowser.news.R;
import miui.globalbrowser.news.YTMSearchActivity;
import miui.globalbrowser.news.login.YoutubeAccountActivity;
import miui.globalbrowser.news.login.YoutubeLoginActivity;
import miui.globalbrowser.news.data.ContentItem;
import miui.globalbrowser.news.view.InfoFlowLoadingView;
import miui.globalbrowser.news.view.NewsFlowEmptyView;
import miui.globalbrowser.news.view.NewsRecyclerView;
import miui.globalbrowser.news.view.YtbSearchHeadView;
import miui.globalbrowser.news.webconverter.YTMWebView;
import miui.globalbrowser.news.webconverter.model.SubscribeInfo;
import miui.globalbrowser.news.webconverter.model.YoutubeSubscriber;
import miui.globalbrowser.news.webconverter.youtubedetail.YtmDetailController;

/**
 * The fragment is its own listener for list items, the empty view's retry, playback end, header
 * avatar and search bar, so all of those callbacks land in this class.
 */
public class YtbVideoDetailFragment extends AppYoutubeVideoDetailFragment implements YtbDetailView, BaseQuickAdapter.OnItemClickListener, NewsFlowEmptyView.OnRefreshListener, AppYoutubeVideoDetailFragment.EndActionListener, YoutubeDetailHeaderView.AvatarClickListener, YtbSearchHeadView.OnYtbSearchListener {
    protected View bigImageLayout;
    protected YTMWebView ytmWebView;
    private String fromSource;
    private String channelId;
    private String channelUrl;
    private String channelLogo;
    private YtmDetailController recommendLoader;
    protected NewsRecyclerView relatedRecyclerView;
    protected YoutubeDetailRcmdListAdapter rcmdAdapter;
    /**
     * Guards against overlapping loads. It is set when a load starts and cleared only by a success
     * or failure callback that arrives while the activity is still alive.
     */
    protected boolean isLoading;
    protected YoutubeDetailHeaderView headerView;
    protected NewsFlowEmptyView emptyView;
    private InfoFlowLoadingView loadingView;
    private YoutubeSubscriber subscriber;
    private YtbSearchHeadView searchHeadView;
    /**
     * Posted on the shared ThreadUtils handler, so it can still run after a later call has already
     * put the loading view back.
     */
    private Runnable showEmptyRunnable = new Runnable() {
        @Override
        public void run() {
            applyEmptyView(emptyView);
        }
    };

    /**
     * The adapter shows this view only while it has no data. Because setHeaderAndEmpty(true) is
     * set, the channel header stays visible above it.
     */
    private void applyEmptyView(View emptyView) {
        rcmdAdapter.setEmptyView(emptyView);
    }

    private void setChannelLogo(String channelLogo) {
        this.channelLogo = channelLogo;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateSearchHeadVisibility(newConfig);
    }

    private void updateSearchHeadVisibility(Configuration configuration) {
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            searchHeadView.setVisibility(View.VISIBLE);
        } else {
            searchHeadView.setVisibility(View.GONE);
        }
    }

    /**
     * true swaps in the loading view at once. false schedules the swap to the empty view 1.3
     * seconds later. Removing the pending runnable first means repeated failures leave a single
     * swap, timed from the latest call.
     */
    private void showLoadingOrEmpty(boolean loading) {
        if (loading) {
            applyEmptyView(loadingView);
        } else {
            // the empty view replaces the loading view after a short delay
            ThreadUtils.getHandler().removeCallbacks(showEmptyRunnable);
            ThreadUtils.getHandler().postDelayed(showEmptyRunnable, 1300L);
        }
    }

    /**
     * Reads channelLogo, fromSource, enterWay, channelId, subscriber and ytmWebView, so these
     * must be set before it runs. The loading view stays until the first result or failure.
     */
    private void initDetailViews() {
        Context context = contentView.getContext();
        relatedRecyclerView = findView(R.id.rcv_related);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        relatedRecyclerView.setLayoutManager(layoutManager);
        relatedRecyclerView.setHasFixedSize(true);

        searchHeadView = findView(R.id.ytb_search_view);
        searchHeadView.setLogo(channelLogo);
        searchHeadView.setOnYtbSearchListener(this);
        updateSearchHeadVisibility(getResources().getConfiguration());

        rcmdAdapter = new YoutubeDetailRcmdListAdapter(context);
        rcmdAdapter.setHeaderAndEmpty(true);
        rcmdAdapter.bindToRecyclerView(relatedRecyclerView);
        // Stops load-more from triggering when the first page does not fill the screen.
        rcmdAdapter.disableLoadMoreIfNotFullPage();
        rcmdAdapter.setOnItemClickListener(this);

        headerView = new YoutubeDetailHeaderView(getActivity());
        headerView.bind(mediaItem);
        headerView.setOnAvatarClickListener(this);
        // The header takes the subscriber and web view held at this moment. Setting them later
        // does not reach the header.
        headerView.setWebActionHandler(subscriber, ytmWebView);
        headerView.setFromSource(fromSource);
        headerView.setEnterWay(enterWay);
        headerView.setChannelId(channelId);
        rcmdAdapter.addHeaderView(headerView);

        emptyView = new NewsFlowEmptyView(context);
        emptyView.setOnRefreshListener(this);

        loadingView = new InfoFlowLoadingView(context);

        // The loading view stays until onLoadFailed schedules the empty view; a success hides it
        // only by filling the list.
        showLoadingOrEmpty(true);
    }

    /**
     * from becomes enterWay, not fromSource, which only setPageSource sets. channelUrl is fixed
     * here and later handed to the controller.
     */
    public static YtbVideoDetailFragment newInstance(ContentItem item, String channelUrl, String channelLogo, String from) {
        YtbVideoDetailFragment fragment = new YtbVideoDetailFragment();
        fragment.setMediaItem(item);
        fragment.setChannelUrl(channelUrl);
        fragment.setChannelLogo(channelLogo);
        fragment.setEnterWay(from);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_youtube_detail_in_flow;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Visibility follows attachment: visible on attach, hidden again on detach.
        setUserVisibleHint(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        setUserVisibleHint(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // These are cleared before the loader is released, so a late onDetailsLoaded sees a null
        // subscriber and skips the subscribe-state request.
        ytmWebView = null;
        subscriber = null;
        if (recommendLoader != null) {
            recommendLoader.release();
        }
        if (emptyView != null) {
            emptyView.setOnRefreshListener(null);
        }
        if (rcmdAdapter != null) {
            rcmdAdapter.getData().clear();
        }
        if (relatedRecyclerView != null) {
            relatedRecyclerView.setAdapter(null);
        }
        if (headerView != null) {
            headerView.release();
        }
        if (searchHeadView != null) {
            searchHeadView.destroy();
        }
    }

    /**
     * Needs a non-empty list, because the first item is handed to setPendingItem. The
     * onDetailsLoaded callback routes null or empty results to onLoadFailed instead.
     */
    private void onRecommendsLoaded(List<ContentItem> result) {
        if (isActivityGone()) {
            return;
        }
        isLoading = false;

        // Each recommendation takes the current video's category and the source type
        // "youtube_copy" before it is shown.
        for (ContentItem item : result) {
            item.setCategory(mediaItem.getCategory());
            item.setSourceType("youtube_copy");
        }
        rcmdAdapter.setNewData(result);
        setPendingItem(result.get(0));
        emptyView.showContent();
    }

    protected boolean isActivityGone() {
        Activity ac = getActivity();
        return ac == null || ac.isFinishing() || ac.isDestroyed();
    }

    protected void onLoadFailed() {
        if (isActivityGone()) {
            return;
        }
        isLoading = false;
        // Schedules the empty view, which offers the retry that calls onTryAgain.
        showLoadingOrEmpty(false);
        emptyView.showContent();
    }

    protected void loadRecommends() {
        // A retry or refresh while a load is running is dropped rather than queued.
        if (mediaItem == null || isLoading) {
            return;
        }
        Activity context = getActivity();
        if (context == null) {
            return;
        }
        isLoading = true;
        // Built once with the channelUrl and ytmWebView held at that time. Later changes to those
        // fields are not passed to the existing controller.
        if (recommendLoader == null) {
            recommendLoader = new YtmDetailController(context, channelUrl, ytmWebView);
            recommendLoader.setListener(new YtmDetailController.DetailListener() {
                @Override
                public void onOwnerInfo(SubscribeInfo subscribeInfo) {
                    if (headerView == null) {
                        return;
                    }
                    headerView.bindVideoInfo(subscribeInfo);
                }

                @Override
                public void onError(boolean parseFailed) {
                    onLoadFailed();
                }

                @Override
                public void onLoadStalled() {

                }

                @Override
                public void onDetailsLoaded(List<ContentItem> result) {
                    // Subscribe state is requested on every details callback, empty results
                    // included, using whatever web view the field holds now.
                    if (subscriber != null) {
                        subscriber.loadSubscribeState(ytmWebView);
                    }
                    if (result == null || result.isEmpty()) {
                        onLoadFailed();
                    } else {
                        onRecommendsLoaded(result);
                    }
                }
            });
        }
        // Each call loads the current video's URL again through the same controller.
        recommendLoader.load(mediaItem.getUrl());
    }

    private void setChannelUrl(String channelUrl) {
        this.channelUrl = channelUrl;
    }

    /**
     * Assumes initDetailViews has run, because every view touched here is created there.
     */
    public void refreshNightMode() {
        // Returns early while the fragment is going away; otherwise every view below must already
        // exist.
        if (isRemoving() || isDetached() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        boolean night = NightModeManager.getInstance().isNightMode();
        int bg = getResources().getColor(night ? R.color.news_flow_background_night : R.color.news_flow_background);
        contentView.setBackgroundColor(bg);
        relatedRecyclerView.setBackgroundColor(bg);
        headerView.applyNightMode(night);
        rcmdAdapter.setNightMode(night);
        loadingView.setNightMode(night);
        emptyView.setNightMode(night);
        searchHeadView.onNightModeChanged(night);
    }

    @Override
    public void onEndAction(int action) {
        // At the end of playback, opens the first recommendation, but only while this fragment is
        // resumed. With an empty list the item is null, and openRecommendVideo returns without
        // doing anything.
        if (isActivityGone() || !isResumed()) {
            return;
        }
        openRecommendVideo(rcmdAdapter.getItem(0));
    }

    private void openRecommendVideo(ContentItem item) {
        // Navigation goes through the host activity. Under any other host, list clicks and
        // autoplay-next do nothing.
        if (item == null || !(getActivity() instanceof YtbRecommendDetailActivity)) {
            return;
        }
        YtbRecommendDetailActivity activity = (YtbRecommendDetailActivity) getActivity();
        activity.openVideo(item, "youtube_detail");
    }

    @Override
    public void onAvatarClick(SubscribeInfo info) {
        if (info == null || !(getActivity() instanceof YtbRecommendDetailActivity)) {
            return;
        }
        YtbRecommendDetailActivity activity = (YtbRecommendDetailActivity) getActivity();
        activity.openAuthor(info);
    }

    @Override
    protected boolean isAutoPlay() {
        // Autoplay only while the fragment is resumed and neither being removed nor detached.
        return isResumed() && !isRemoving() && !isDetached();
    }

    @Override
    public void onSearchClick() {
        // Passes the channel id, URL and logo plus the "youtube_detail" entry page, so search is
        // scoped to this channel.
        Intent intent = new Intent(getActivity(), YTMSearchActivity.class);
        intent.putExtra("channel_id", channelId);
        intent.putExtra("channel_url", channelUrl);
        intent.putExtra("channel_logo", channelLogo);
        intent.putExtra("enter_page", "youtube_detail");
        startActivity(intent);
    }

    @Override
    public <T extends View> T findView(int id) {
        View v = super.findView(id);
        if (v != null) {
            return (T) v;
        }
        // fall back to the big image layout
        return bigImageLayout.findViewById(id);
    }

    /**
     * Left empty on this page. A login change reaches the search bar only through refresh, via
     * updateLoginState.
     */
    @Override
    public void onLoginStateChanged() {
    }

    @Override
    public void onTryAgain() {
        loadRecommends();
    }

    /**
     * Order matters. initDetailViews runs before bigImageLayout is assigned, so its lookups must hit
     * the main layout. Night mode needs the views it creates. The load needs the adapter to exist.
     */
    @Override
    protected void initViews() {
        super.initViews();
        initDetailViews();
        bigImageLayout = findView(R.id.img_big_layout);
        refreshNightMode();
        loadRecommends();
        setEndListener(this);
    }

    @Override
    public void updateSubscribeState(int state) {
        if (headerView == null) {
            return;
        }
        // 0 marks the channel subscribed, 1 unsubscribed, and 2 flips the current state; any other
        // code is ignored. For example, 2 while subscribed shows unsubscribed.
        if (state == 0) {
            headerView.setSubscribed(true);
        } else if (state == 1) {
            headerView.setSubscribed(false);
        } else if (state == 2) {
            headerView.setSubscribed(!headerView.isSubscribed());
        }
    }

    @Override
    public void refresh() {
        // Does nothing while a load is in flight, but the search bar's login state is updated
        // either way.
        loadRecommends();
        if (searchHeadView != null) {
            searchHeadView.updateLoginState();
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        ContentItem item = rcmdAdapter.getItem(position);
        openRecommendVideo(rcmdAdapter.getItem(position));
        // The click is reported with enterWay, the value given to newInstance as from.
        AppBaseDetailFragment.reportClick("video_mode", (rcmdAdapter.getItem(position)), enterWay);
    }

    @Override
    public void setWebView(YTMWebView webView) {
        // Read by initDetailViews and by a new controller. A web view set after the first load
        // reaches only later subscribe-state requests.
        ytmWebView = webView;
    }

    @Override
    public void setPageSource(String s) {
        this.fromSource = s;
    }

    @Override
    public void setChannelId(String s) {
        // A channel id set after initViews still reaches the search and login intents, but not the
        // header.
        channelId = s;
    }

    @Override
    public void setSubscriber(YoutubeSubscriber binder) {
        this.subscriber = binder;
    }

    @Override
    public void onLoginClick(boolean signedIn) {
        Activity context = getActivity();
        if (context == null) {
            return;
        }
        // A signed-in user goes to the account screen. Otherwise a sign-in click is reported first
        // and the login screen opens, both tagged "youtube_top_bar".
        if (signedIn) {
            YoutubeAccountActivity.start(context, "youtube_top_bar", channelId);
        } else {
            YoutubeLoginActivity.reportSignInEvent("click", "youtube_top_bar", channelId);
            YoutubeLoginActivity.start(context, "youtube_top_bar", channelId);
        }
    }
}
