/*
 * Base fragment for news detail pages. It inflates the subclass layout and runs the subclass's
 * initViews. It then fades a cover view by the user-visible hint and sends impression, click and
 * reading-duration events built from the shown ContentItem. The item can come from setMediaItem
 * before the view is built or from the saved Bundle, and every report silently does nothing while
 * it is null. The shared start time is set when the page starts or becomes visible and cleared
 * after a duration report. One reusable Runnable is posted on the content view as a timeout and is
 * removed when the view is destroyed or the page is hidden.
 */
package miui.globalbrowser.news.detail;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.theme.night.NightModeManager;
import miui.globalbrowser.news.R;
import miui.globalbrowser.news.data.ContentItem;
import miui.globalbrowser.news.model.feed.ChannelInfo;
import miui.globalbrowser.news.model.feed.ListItem;
import miui.globalbrowser.news.utils.ChannelIdParser;

public abstract class AppBaseDetailFragment extends Fragment {
  /**
   * Timeout delay in milliseconds that postTimeoutCallback uses unless a subclass overrides
   * getTimeoutDelay.
   */
  private static final long DEFAULT_TIMEOUT = 3000;

  private View coverView;
  protected View contentView;
  protected Activity activity;
  private Runnable timeoutRunnable;
  protected boolean userVisible;
  protected boolean resumed;
  /**
   * A value of -1 (or any value <= 0) means no reading interval is open, and reportDuration then
   * sends nothing.
   */
  private long startTimeMillis = -1;
  protected ContentItem mediaItem;
  protected ContentItem pendingItem; // 结束页展示的推荐内容
  protected String enterWay;

  private void initCoverView() {
    coverView = findView(R.id.cover_view);
    updateCoverAlpha();
  }

  /**
   * Static, so callers can report a click without a fragment instance; null or expired items are
   * skipped.
   */
  public static void reportClick(String click, ContentItem mediaItem, String enterWay) {
    if (mediaItem == null) return;
    if(mediaItem.isExpired()) return;

    Map<String, String> params = new HashMap<>();
    params.put("op", click);
    if (mediaItem.isVideo()) {
      params.put("play_type", ListItem.PlayType.toName(mediaItem.getPlayType()));
    }
    // The channel value is the night-mode tag, an underscore, then the channel id, as in every
    // report in these files.
    params.put("channel", NightModeManager.getInstance().getModeTag() + '_' + mediaItem.getChannelId());
    params.put("content_type", mediaItem.getContentType());
    String provider = mediaItem.getProvider();
    if (!TextUtils.isEmpty(provider)) {
      params.put("content_provider", provider);
    } else if (!TextUtils.isEmpty(mediaItem.getUrl())) {
      params.put("content_provider", Uri.parse(mediaItem.getUrl()).getHost());
    }
    params.put("content_publisher", mediaItem.getPublisher());
    params.put("enter_detail_way", enterWay);
    params.put("stock_id", mediaItem.getStockId());
    params.put("newsfeed_type", mediaItem.getNewsfeedType());
    String videoId = ChannelIdParser.parseVideoId(mediaItem.getUrl());
    if (!TextUtils.isEmpty(videoId)) {
      params.put("videoid", videoId);
    }

    boolean isVideoChannel = ChannelInfo.isVideoChannel(mediaItem.getChannelId());
    // The event name depends on whether the item's channel is a video channel; the parameters are
    // the same either way.
    Analytics.trackWithParams(isVideoChannel ? "video_click_detail_page" : "click_detail_page", params);
  }

  private void reportDuration() {
    if (mediaItem == null || mediaItem.isInvalid()) return;

    long currentTimeMillis = System.currentTimeMillis();
    // The subtraction and division run in long arithmetic before widening, so 2500 ms gives 2.0
    // and anything under 1000 ms gives 0.0, which the next check drops.
    double duration = (currentTimeMillis - startTimeMillis) / 1000;
    if (duration < 0.1 || startTimeMillis <= 0)
      return;

    // Cleared before reporting, so a later onStop or hide call cannot report the same interval a
    // second time.
    startTimeMillis = -1;
    Map<String, String> params = new HashMap<>();
    params.put("duration_time", String.valueOf(duration));
    params.put("source", mediaItem.getChannelId());
    params.put("content_type", mediaItem.getContentType());
    params.put("channel", NightModeManager.getInstance().getModeTag() + '_' + mediaItem.getChannelId());
    params.put("newsfeed_type", mediaItem.getNewsfeedType());

    boolean isVideoChannel = ChannelInfo.isVideoChannel(mediaItem.getChannelId());
    String op = isVideoChannel ? "video_duration_detail_page" : "duration_detail_page";
    if ("video_duration_detail_page".equals(op)) {
      params.put("videoid", mediaItem.getVideoId());
    }
    Analytics.trackWithParams(op, params);
  }


  private void updateCoverAlpha() {
    // The cover is fully opaque while the page is hidden and fully transparent once it is visible.
    setCoverAlpha(userVisible ? 0f : 1f);
  }

  public void setMediaItem(ContentItem contentItem) {
    mediaItem = contentItem;
  }

  public void setPendingItem(ContentItem item) {
    pendingItem = item;
  }

  protected final void postTimeoutCallback() {
    if (contentView == null) return;
    // Created once and reused, so removeTimeoutCallback can cancel exactly the instance that was
    // posted.
    if (timeoutRunnable == null) timeoutRunnable = new Runnable() {

      @Override
      public void run() {
        onTimeout();
      }
    };
    // Does nothing before onCreateView, because the runnable is posted on the content view.
    contentView.postDelayed(timeoutRunnable, getTimeoutDelay());
  }

  protected long getTimeoutDelay() {
    return DEFAULT_TIMEOUT;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    activity = getActivity();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    if (savedState != null) {
      // A restored item never replaces one already given through setMediaItem.
      if (mediaItem == null) {
        mediaItem = (ContentItem) savedState.get("media_key");
      }
    }
    contentView = inflater.inflate(getLayoutId(), null);
    // Subclass views are set up first; the cover lookup and the impression report both need the
    // inflated content view, and the impression also needs the activity captured in onAttach.
    initViews();
    initCoverView();
    reportImpression();
    return contentView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    removeTimeoutCallback();
  }

  @Override
  public void onPause() {
    super.onPause();
    resumed = false;
  }

  @Override
  public void onResume() {
    super.onResume();
    resumed = true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved under the same key that onCreateView reads back when the fragment is recreated.
    outState.putParcelable("media_key", mediaItem);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The reading timer starts only if the page is visible; hidden pages start it later in
    // setUserVisibleHint.
    if (getUserVisibleHint()) startTimeMillis = System.currentTimeMillis();
  }

  @Override
  public void onStop() {
    super.onStop();
    if (mediaItem != null && getUserVisibleHint() && !mediaItem.isExpired()) {
      reportDuration();
    }
  }

  public abstract int getLayoutId();

  protected abstract void initViews();

  /**
   * Only usable after onCreateView has set contentView; the result is cast to whatever view type
   * the caller expects.
   */
  public <T extends View> T findView(int id) {
    return contentView.findViewById(id);
  }

  protected final void removeTimeoutCallback() {
    if (contentView != null && timeoutRunnable != null) {
      contentView.removeCallbacks(timeoutRunnable);
    }
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    userVisible = isVisibleToUser;
    // Only video or auto-playable items open and close a timing interval and the timeout on
    // visibility changes; other items just update the cover.
    if (mediaItem != null && !mediaItem.isInvalid() && (mediaItem.isVideo() || mediaItem.isAutoPlayable())) {
      if (isVisibleToUser) {
        postTimeoutCallback();
        startTimeMillis = System.currentTimeMillis();
      } else {
        reportDuration();
        removeTimeoutCallback();
      }
    }
    updateCoverAlpha();
  }

  protected final void onTimeout() {
    if (mediaItem == null || mediaItem.isInvalid()) return;
  }

  public void reportImpression() {
    if (activity == null) return;
    // Already-impressed items are skipped; this method itself does not mark the item as impressed.
    if (mediaItem == null || mediaItem.isInvalid() || mediaItem.isImpressed())
      return;

    Map<String, String> params = new HashMap<>();
    if (mediaItem.isVideo()) {
      params.put("play_type", ListItem.PlayType.toName(mediaItem.getPlayType()));
    }
    params.put("channel", NightModeManager.getInstance().getModeTag() + '_' + mediaItem.getChannelId());
    params.put("content_type", mediaItem.getContentType());
    String provider = mediaItem.getProvider();
    if (!TextUtils.isEmpty(provider)) {
      params.put("content_provider", provider);
    } else if (!TextUtils.isEmpty(mediaItem.getUrl())) {
      params.put("content_provider", Uri.parse(mediaItem.getUrl()).getHost());
    }

    params.put("content_publisher", mediaItem.getPublisher());
    params.put("enter_detail_way", enterWay);
    params.put("stock_id", mediaItem.getStockId());
    params.put("newsfeed_type", mediaItem.getNewsfeedType());

    boolean isVideoChannel = ChannelInfo.isVideoChannel(mediaItem.getChannelId());
    String op = isVideoChannel ? "video_imp_detail_page" : "imp_detail_page";
    // Only the video-channel impression carries the item's video id.
    if ("video_imp_detail_page".equals(op)) {
      params.put("videoid", mediaItem.getVideoId());
    }
    Analytics.trackWithParams(op, params);
  }

  public void setCoverAlpha(float alpha) {
    if (coverView != null) coverView.setAlpha(alpha);
  }

  public void setEnterWay(String enterWay) {
    this.enterWay = enterWay;
  }
}
