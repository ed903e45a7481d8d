/*
 * Shows a video page with two YouTube channels in a swipeable pager under a tab strip.
 * onCreateView builds the channel list, and loadChannels wraps it in a NewsPagerAdapter, binds the
 * tab strip to the pager and schedules the first page load. Tab selections go through
 * mChannelListener, which loads the new channel, deselects the previous one and tracks
 * mCurrentPosition. Lifecycle calls pause and resume only the current channel, and resume work is
 * deferred while HomeController reports that another home page is selected. Visible time runs from
 * onVisible to onInvisible and is reported to Analytics.
 */
package miui.globalbrowser.homepage;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common.util.ActivityUtils2;
import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.event.listener.NightModeListener;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.fragment.BaseFragment;
import miui.globalbrowser.news.ChannelView;
import miui.globalbrowser.news.NewsPagerAdapter;
import miui.globalbrowser.news.RefreshReason;
import miui.globalbrowser.news.model.feed.ChannelInfo;
import miui.globalbrowser.news.model.feed.ListItem;
import miui.globalbrowser.news.login.YoutubeSignInChecker;
import miui.globalbrowser.news.utils.ChannelIdParser;
import miui.globalbrowser.news.view.BaseNewsChannelLayout;
import miui.globalbrowser.news.view.CloudControlNewsChannelLayout;
import miui.globalbrowser.news.view.YoutubeWebFeedView;
import miui.globalbrowser.news.webconverter.model.YoutubeSubscriber;
import miui.globalbrowser.ui.widget.InterceptScrollViewPager;

public class HomeVideoFragment extends BaseFragment implements ChannelView.ItemClickListener, ChannelView.PullListener, NightModeListener {

    /**
     * Wall-clock start of the visible span being measured; meaningful only while mVisibleAnalyzed
     * is true.
     */
    private long mVisibleStartTime;
    private Context mContext;
    private View mRootView;
    private CloudControlNewsChannelLayout mChannelLayout;
    private NewsPagerAdapter mChannelAdapter;
    /**
     * Index of the channel that mChannelListener last selected. onResume and the record-time calls
     * use it rather than the pager's own current item.
     */
    private int mCurrentPosition;
    private InterceptScrollViewPager mViewPager;
    private RelativeLayout mContentLayout;
    /**
     * Set by HomeController when it builds this fragment. While it is null, isVideoTabSelected is
     * false, so every onResume is held back as pending.
     */
    private HomeController controller;
    private boolean mInitialized = true;
    /**
     * True from onPauseuntil the next onResume that passes the tab check. Together with mVisible
     * it marks a return from pause that should restamp the channel's record time.
     */
    private boolean mHasPause;
    private boolean mVisible;
    private boolean mVisibleAnalyzed = false;
    /**
     * Last clicked item with a non-empty URL, kept for showRecommendation.
     */
    private ListItem mClickListItem;
    private boolean needRecordTime = false;
    /**
     * Set when onResume runs while another home page is selected. onVisible replays the
     * skipped resume and clears it.
     */
    private boolean mPendingResume;

    /**
     * Builds the two fixed YouTube channels: the web feed and the subscriptions.
     */
    private List<ChannelInfo> createChannels() {
        List<ChannelInfo> channels = new ArrayList<>();
        ChannelInfo video = new ChannelInfo();
        video.id = "video-youtube-web";
        video.name = "YouTube";
        video.type = 3;
        video.loadType = 1;
        video.url = ApiUrls.youtubeUrl;
        channels.add(video);

        ChannelInfo subscribe = new ChannelInfo();
        subscribe.id = "video-youtube-subscribed";
        subscribe.name = getString(R.string.ytb_subscribe_channel);
        subscribe.type = 3;
        subscribe.loadType = 1;
        subscribe.url = ApiUrls.youtubeUrl;
        channels.add(subscribe);
        return channels;
    }

    private void pauseCurrentChannel() {
        ChannelView view = getCurrentChannel();
        if (view != null) {
            view.onPause();
        }
    }

    private void resumeCurrentChannel() {
        ChannelView view = getCurrentChannel();
        if (view != null) {
            view.onResume();
        }
    }

    private void sendActionAt(int position, RefreshReason reason) {
        final ChannelView view = getChannelView(position);
        if (view != null) {
            view.requestRefresh(reason, false);
        }
    }

    /**
     * Requests a refresh of the channel at index. Callers pass 0 for the web feed and 1 for
     * subscriptions, which is the order createChannels builds.
     */
    private void sendAction(RefreshReason reason, int index) {
        final ChannelView view = getChannelView(index);
        if (view != null) {
            view.requestRefresh(reason, false);
        }
    }

    /**
     * Null until onCreateView has set the pager. getChannelView is also null until an adapter has
     * been built.
     */
    private ChannelView getCurrentChannel() {
        return mViewPager != null ? getChannelView(mViewPager.getCurrentItem()) : null;
    }

    /**
     * Null until loadChannels has built an adapter.
     */
    private ChannelView getChannelView(int index) {
        return mChannelAdapter == null ? null : mChannelAdapter.getChannelView(index);
    }

    /**
     * Makes the pager visible, builds a new adapter with this fragment as item-click and pull
     * listener, and swaps it in before the old one's views are destroyed. The pager and the tab
     * strip are then both set to channel 0.
     */
    public void loadChannels(int index, List<ChannelInfo> channels) {
        mViewPager.setVisibility(View.VISIBLE);
        NewsPagerAdapter.Builder builder = new NewsPagerAdapter.Builder();
        builder.setContext(getContext());
        builder.setChannels(channels);
        builder.setItemClickListener(this);
        builder.setPullListener(this);
        final NewsPagerAdapter pagerAdapter = builder.build();
        mViewPager.setAdapter(pagerAdapter);
        if (mChannelAdapter != null) { // delete old adapter after new one assigned to view
            mChannelAdapter.destroyAllViews();
        }

        mChannelAdapter = pagerAdapter;
        if (mChannelLayout.getTabChangeListener() != null) {
            // remove tab change listener
            mChannelLayout.setTabChangeListener(null);
        }
        // These run while no tab listener is attached, so a selection they cause does not go
        // through mChannelListener; the listener is attached again right after binding.
        mViewPager.setCurrentItem(0);
        mChannelLayout.setupWithViewPager(mViewPager, mChannelAdapter, 0);
        mChannelLayout.setTabChangeListener(mChannelListener);
        // Requires mChannelAdapter to be set, which the assignment above ensures.
        populateChannelTabs();
        // Deferred to a later UI-thread pass, where channel 0 is looked up again. A null view
        // skips the first-page load and the selection, and sendAction null-checks on its own.
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChannelView view = getChannelView(0);
                if (view != null) {
                    view.loadFirstPage();
                    view.onSelected();
                }
                sendAction(RefreshReason.DIRECT_ENTRY_INFO_FLOW, 0);
            }
        });
        if (needRecordTime) {
            setChannelRecordTime(getChannelView(mCurrentPosition), System.currentTimeMillis());
        }
    }

    /**
     * Any vertical translation counts as hidden. For example, -48 px after the strip scrolled away
     * is hidden, and only exactly 0 counts as shown.
     */
    public boolean isChannelLayoutHidden() {
        return mChannelLayout != null && mChannelLayout.getTranslationY() != 0.0f;
    }

    public void setController(HomeController controller) {
        this.controller = controller;
    }

    @Override
    public void onNightModeChanged(boolean active) {
        // Ignored until onCreateView has found the content layout.
        if (mContentLayout != null) {
            mContentLayout.setBackgroundColor(
                    getResourcesSafe().getColor(active ? R.color.news_flow_background_night : R.color.news_flow_background));
        }
    }

    @Override
    public void onItemClick(ListItem item) {
        // Items without a URL are ignored and do not replace the previously clicked item.
        if (item != null && !TextUtils.isEmpty(item.url)) {
            this.mClickListItem = item;
            showRecommendation();
        }
    }

    @Override
    public Context getContext() {
        // Prefers the activity captured in onCreate and falls back to getActivity before then.
        return mContext != null ? mContext : getActivity();
    }

    /**
     * Reports true only when the current channel went back a page.
     */
    @Override
    public boolean shouldHandleBack() {
        ChannelView view = getCurrentChannel();
        return view != null ? view.goBack() : false;
    }

    /**
     * Closes the span opened in onVisible. mVisibleAnalyzed stops one span from being reported
     * twice. For example, shown at 10000 ms and hidden at 25000 ms reports 15000.
     */
    @Override
    protected void onInvisible() {
        mVisible = false;
        if (mVisibleAnalyzed) {
            Analytics.trackVideoDuration(System.currentTimeMillis() - mVisibleStartTime);
            mVisibleAnalyzed = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayout(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_layout_video, null);
        mViewPager = mRootView.findViewById(R.id.vp_news);
        mViewPager.setAvailableScrollX(true);
        mContentLayout = mRootView.findViewById(R.id.news_content_rl);
        updateLayout(true);
        mChannelLayout = mRootView.findViewById(R.id.layout_news_channel);
        // Registered here and unregistered in onDestroyView, so night mode updates arrive only
        // while a view exists.
        ObserverManager.register(NightModeListener.class, this);
        List<ChannelInfo> channels = createChannels();
        // createChannels always returns two entries, so each view creation runs loadChannels and
        // builds a fresh adapter.
        if (channels != null && !channels.isEmpty()) {
            loadChannels(0, channels);
        }
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nothing is torn down when no view was ever created, since then no adapter exists.
        if (mChannelAdapter != null) {
            mChannelAdapter.destroyAllViews();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ObserverManager.unregister(NightModeListener.class, this);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        updateLayout(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        mHasPause = true;
        // Unlike onResume, pausing does not depend on which home page is selected.
        pauseCurrentChannel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped while another home page is selected. The resume is replayed from onVisible
        // instead.
        if (!isVideoTabSelected()) {
            mPendingResume = true;
            return;
        }
        // Restamps the record time only on a return from pause while visible; a first resume
        // leaves it alone.
        if (mVisible && mHasPause) {
            setChannelRecordTime(getChannelView(mCurrentPosition), System.currentTimeMillis());
        }
        mHasPause = false;
        resumeCurrentChannel();
        // Clears the data of the channel at mCurrentPosition on each resume that gets past the tab
        // check.
        notifyCurrentChannel();
        // A subscription change made elsewhere refreshes channel 1, the subscriptions channel,
        // once. Resetting the flag keeps later resumes from refreshing again.
        if (YoutubeSubscriber.isSubscriptionChanged()) {
            sendAction(RefreshReason.BACK_TO_FRONT_DESK, 1);
            YoutubeSubscriber.resetSubscriptionChanged();
        }
    }

    @Override
    protected void onVisible() {
        mVisible = true;
        if (mPendingResume) {
            // replay the resume that was skipped while the video tab was not selected
            onResume();
            // Cleared after the call. If the video tab is still not selected, the pending flag
            // that onResume just set is therefore dropped as well.
            mPendingResume = false;
        }
        // Opens a span only if none is open and the fragment is visible; a repeated onVisible
        // keeps the first start time.
        if (!mVisibleAnalyzed && isVisible()) {
            mVisibleStartTime = System.currentTimeMillis();
            mVisibleAnalyzed = true;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void updateLayout(boolean force) {
    }

    @Override
    public void onPullStateChanged(boolean enable) {
    }

    private boolean isVideoTabSelected() {
        return controller != null && controller.isVideoSelected();
    }

    private void showRecommendation() {
        // Needs both a stored click and an attached activity.
        if (mClickListItem != null && getActivity() != null) {
            ChannelView channelView = getCurrentChannel();
            ChannelInfo currentChannel = channelView != null ? channelView.getChannel() : null;
            // The current channel, or null when none is shown, goes along with the item so the
            // parser can take the channel into account.
            if (ChannelIdParser.handleItemClick(getActivity(), mClickListItem, true, currentChannel)) {
            }
        }
    }

    private void notifyCurrentChannel() {
        ChannelView channelView = getChannelView(mCurrentPosition);
        if (channelView != null) {
            channelView.clearData();
        }
    }

    /**
     * Marks the adapter's tabs selectable before the strip builds them; nothing happens without an
     * adapter.
     */
    private void populateChannelTabs() {
        if (mChannelAdapter != null) {
            mChannelAdapter.setSelectable(true);
            mChannelLayout.populateTabs();
        }
    }

    private void setChannelRecordTime(ChannelView view, long time) {
        if (view != null) {
            view.setRecordTime(time);
        }
    }

    private final BaseNewsChannelLayout.TabChangeListener mChannelListener = new BaseNewsChannelLayout.TabChangeListener() {

        @Override
        public void onTabClicked(int position) {
            // Tapping the tab already shown asks that channel to refresh. Every tap then scrolls
            // the pager to it with animation.
            if (mCurrentPosition == position) {
                sendActionAt(position, RefreshReason.CLICK_CURRENT_TAB);
            }
            mViewPager.setCurrentItem(position, true);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        // The new channel gets a fresh record time, loads its first page and is selected. Then the
        // channel at mCurrentPosition shows its loading view, is deselected and, if it differs, is
        // reloaded. For example, moving from 0 to 1 selects channel 1 and reloads channel 0, while
        // reselecting 1 deselects channel 1 without reloading it.
        @Override
        public void onPageSelected(int position) {
            final ChannelView view = getChannelView(position);
            if (view != null) {
                view.setRecordTime(System.currentTimeMillis());
                view.loadFirstPage();
                view.onSelected();
            }
            if (view instanceof YoutubeWebFeedView) {
                YoutubeWebFeedView webFeedView = (YoutubeWebFeedView) view;
                // The web feed hides its search head only when the strip is translated out and
                // YoutubeSignInChecker.hasSidCookie() is true; otherwise the head is expanded.
                if (isChannelLayoutHidden() && YoutubeSignInChecker.hasSidCookie()) {
                    webFeedView.hideSearchHead();
                } else {
                    webFeedView.expandSearchHead();
                }
            }
            ChannelView currentChannel = getChannelView(mCurrentPosition);
            // If the stored index has no view, the previous channel is taken to be channel 0.
            if (currentChannel == null) {
                mCurrentPosition = 0;
                currentChannel = getChannelView(mCurrentPosition);
            }
            if (currentChannel != null) {
                currentChannel.showLoadingView(true);
                currentChannel.onDeselected();
            }
            if (!mInitialized) {
                mInitialized = true;
            }
            if (mCurrentPosition != position && currentChannel != null) {
                currentChannel.reload();
            }
            // Updated last, so the lookups above still see the previous channel.
            mCurrentPosition = position;
            ActivityUtils2.updateSystemUi(HomeVideoFragment.this.getActivity(), false, null);
        }
    };
}
