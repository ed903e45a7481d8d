/*
 * Adds video playback to the detail page on top of the base fragment's reporting. Playback starts
 * from a start button, or by itself on resume or when the page becomes visible, but only if a
 * network is available. When the page is hidden or stopped, it reports a leave action, asks the
 * subclass to stop tracking and resets the player. Subclasses supply the actual player through
 * startPlayer, pausePlayer, resetPlayer and stopPlaybackTracking. An optional end view shows the
 * pending recommended item with a countdown. The overridden visibility handler calls the base
 * first, so cover, duration and timeout handling run before playback is started or reset.
 */
package miui.globalbrowser.news.detail;

import android.text.TextUtils;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.NetworkUtil;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.theme.night.NightModeManager;
import miui.globalbrowser.news.R;
import miui.globalbrowser.news.model.feed.ChannelInfo;
import miui.globalbrowser.news.model.feed.ListItem;
import miui.globalbrowser.news.utils.ChannelIdParser;
import miui.globalbrowser.news.view.DetailPlayerEndView;

public abstract class AppVideoDetailFragment extends AppBaseDetailFragment {

  protected View startView;
  protected DetailPlayerEndView playerEndView;

  /**
   * Needs the layout to contain fl_video_start; clicks are ignored unless the fragment is added,
   * attached and visible to the user.
   */
  protected void setupStartButton() {
    startView = findView(R.id.fl_video_start);
    startView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (!isAdded() || isDetached() || !userVisible) return;
        startPlayer();
      }
    });
  }

  private void playIfNetworkAvailable() {
    // With no network, nothing happens and no message is shown.
    if (!NetworkUtil.hasNetwork(AppInfo.getAppContext())) return;
    startPlayer();
  }


  protected abstract void resetPlayer();

  @Override
  protected long getTimeoutDelay() {
    // Video pages wait 5000 ms instead of the base 3000 ms before the timeout fires.
    return 5000;
  }

  protected final void startTimeout() {
    System.currentTimeMillis();
    postTimeoutCallback();
  }

  protected final void onPlayFinished() {
  }

  protected void showEndView() {
    if (playerEndView != null) {
      // The countdown runs only when a pending item exists and the fragment is attached, but the
      // end view is made visible even without a pending item.
      if (pendingItem != null) {
        playerEndView.bindData(pendingItem);
        if (!isDetached()) {
          playerEndView.startCountdown();
        }
      }
      playerEndView.setVisibility(View.VISIBLE);
    }
  }

  protected void hideEndView() {
    if (playerEndView != null) {
      playerEndView.resetCountdown();
    }
  }

  protected void reportPlayAction(String action) {
    if (mediaItem == null) return;

    Map<String, String> params = new HashMap<>();
    // display_style is always sent as "4" by these video reports.
    params.put("display_style", String.valueOf(4));
    params.put("play_type", ListItem.PlayType.toName(mediaItem.getPlayType()));
    params.put("channel", NightModeManager.getInstance().getModeTag() + '_' + mediaItem.getChannelId());
    params.put("action", action);
    params.put("newsfeed_type", mediaItem.getNewsfeedType());
    String videoId = ChannelIdParser.parseVideoId(mediaItem.getUrl());
    params.put("videoid", videoId);

    boolean isVideoChannel = ChannelInfo.isVideoChannel(mediaItem.getChannelId());
    Analytics.trackWithParams(isVideoChannel ? "tab_video_detail_action" : "video_detail_action", params);
  }

  protected final void reportPlayTime(long duration) {
    if (mediaItem == null) return;
    // Durations under 100 ms are not reported; play_time is whole seconds, so 65400 ms is sent as
    // "65".
    if (duration >= 100) {
      Map<String, String> params = new HashMap<>();
      params.put("play_type", ListItem.PlayType.toName(mediaItem.getPlayType()));
      params.put("inline_play", "no");
      params.put("display_style", String.valueOf(4));
      params.put("channel", NightModeManager.getInstance().getModeTag() + '_' + mediaItem.getChannelId());
      long time = duration / 1000;
      params.put("play_time", String.valueOf(time));
      params.put("newsfeed_type", mediaItem.getNewsfeedType());
      boolean isVideoChannel = ChannelInfo.isVideoChannel(mediaItem.getChannelId());
      String op = isVideoChannel ? "tab_video_play_time_duration" : "video_play_time_duration";
      // Only the tab-video event carries a video id, and only when one can be parsed from the item
      // URL.
      if ("tab_video_play_time_duration".equals(op)) {
        String videoId = ChannelIdParser.parseVideoId(mediaItem.getUrl());
        if (!TextUtils.isEmpty(videoId)) {
          params.put("videoid", videoId);
        }
      }
      Analytics.trackWithParams(op, params);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    hideEndView();
  }

  @Override
  public void onPause() {
    super.onPause();
    pausePlayer();
  }

  /**
   * 暂停或停止播放, 子类自行实现
   */
  protected abstract void pausePlayer();

  @Override
  public void onResume() {
    super.onResume();
    // The resumed flag is already true from the base class here; playback starts only if the page
    // is visible.
    if (!userVisible) return;
    playIfNetworkAvailable();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Hidden pages never started playback, so they send no leave report and no play time.
    if (!userVisible) return;
    reportPlayAction("detail_video_play_leave");
    stopPlaybackTracking();
    onPlayFinished();
  }

  protected abstract void stopPlaybackTracking();

  protected abstract void startPlayer();

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // Becoming visible plays only while resumed; becoming hidden reports and stops tracking only
    // while resumed, but always hides the end view and resets the player.
    if (isVisibleToUser && resumed) {
      playIfNetworkAvailable();
    } else if (!isVisibleToUser) {
      if (resumed) {
        reportPlayAction("detail_video_play_leave");
        stopPlaybackTracking();
        onPlayFinished();
        removeTimeoutCallback();
      }
      hideEndView();
      resetPlayer();
    }
  }
}
