/*
 * Plays a YouTube video for the detail item inside a YoutubeWebView placed in fl_youtube_layout. A
 * thumbnail overlay above it is driven by a bitmask. startPlayer creates the web view on first
 * use, while resetPlayer and releaseWebView tear it down and clear playback state. A listener
 * object made per load gets load and play callbacks. It reports start, pause, resume and finish,
 * and keeps the start time and the summed pause time so that time spent paused is left out of the
 * reported play time. Leave and finish reports first query the page through JavaScript for the
 * current position, duration and rate, so they are sent asynchronously.
 */
package miui.globalbrowser.news.detail;

import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.img.ImageLoader;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common.util.WebViewUtils;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.theme.night.NightModeManager;
import miui.globalbrowser.exo.player.PlayerEndView;
import miui.globalbrowser.news.R;
import miui.globalbrowser.news.model.feed.ChannelInfo;
import miui.globalbrowser.news.model.feed.ListItem;
import miui.globalbrowser.news.utils.ChannelIdParser;
import miui.globalbrowser.news.view.YoutubeWebView;

import org.json.JSONObject;

public class AppYoutubeVideoDetailFragment extends AppVideoDetailFragment {


  /**
   * Receives the end panel's action state; clicks do nothing while it is null.
   */
  EndActionListener endListener;

  private boolean isPaused = false;
  private boolean hasStarted = false;
  /**
   * Wall-clock start of playback; 0 means playback has not started, and getPlayDuration then
   * returns 0.
   */
  private long playStartMillis = 0l;
  private long pauseStartMillis = 0l;
  /**
   * Sum of all finished pause spans in milliseconds, taken away from the play duration.
   */
  private long totalPausedMillis = 0l;

  // state 为位掩码: 1 开始按钮, 2 缩略图, 4 加载中, 8 结束面板; 0 隐藏整个缩略图层
  private void updateOverlayState(int state) {
    if (contentView == null) return;

    // State 0 hides only the outer layer and leaves the children's visibility as it was.
    if (state == 0) {
      findView(R.id.rl_youtube_thumbnail_layout).setVisibility(View.GONE);
      return;
    }

    // For example, state 6 (2|4) shows the thumbnail and the loading view, 3 shows the start
    // button and thumbnail, and 10 shows the thumbnail and end panel.
    findView(R.id.fl_video_start).setVisibility(visibilityFor(state, 1));
    findView(R.id.img_youtube_thumbnail).setVisibility(visibilityFor(state, 2));
    findView(R.id.rl_video_loading).setVisibility(visibilityFor(state, 4));
    findView(R.id.player_end_panel).setVisibility(visibilityFor(state, 8));
    findView(R.id.rl_youtube_thumbnail_layout).setVisibility(View.VISIBLE);
  }

  private int visibilityFor(int state, int mask) {
    return (state & mask) > 0 ? View.VISIBLE : View.GONE;
  }

  private YoutubeWebView webView;

  private void releaseWebView() {
    if (webView == null)
      return;
    webView.release();
    // Clearing hasStarted lets the next web view report a fresh play start.
    hasStarted = false;
    FrameLayout fl = findView(R.id.fl_youtube_layout);
    webView.getSettings().setJavaScriptEnabled(false);
    webView.clearHistory();
    webView.stopLoading();
    fl.removeAllViews();
    webView.setWebChromeClient(null);
    webView.setWebViewClient(null);
    webView.destroy();
    webView = null;
  }

  private long getPlayDuration() {
    // Example: started at 10000, now 70000, paused 15000 in total gives 45000 ms.
    return playStartMillis > 0 ? System.currentTimeMillis() - playStartMillis - totalPausedMillis : 0;
  }

  private void loadVideo(String videoId) {
    // Shows the thumbnail with the loading indicator until the first playing callback hides the
    // layer.
    updateOverlayState(6);

    if (webView != null) {
      // Any existing web view is destroyed first, so at most one is kept in the container.
      releaseWebView();
    }
    FrameLayout fl = findView(R.id.fl_youtube_layout);
    webView = new YoutubeWebView(getActivity());
    VideoPlaybackListener listener = new VideoPlaybackListener();
    webView.setVideoLoadListener(listener);
    webView.setVideoPlayListener(listener);
    webView.loadVideo(videoId);
    fl.addView(webView);
  }

  private boolean isActivityFinishing() {
    // Returns false when the fragment has no activity.
    return getActivity() != null && getActivity().isFinishing();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    releaseWebView();
  }

  @Override
  protected void initViews() {
    initPlayerViews();
    setupStartButton();
  }

  private void initPlayerViews() {
    findView(R.id.rl_video_loading).setBackgroundColor(getResources().getColor(R.color.text_color_black_60alpha));
    // Being clickable, the loading layer consumes touches instead of passing them to views
    // underneath.
    findView(R.id.rl_video_loading).setClickable(true);

    updateOverlayState(3);
    // With no item, an empty URL is loaded and the default cover drawable is used.
    ImageLoader.load(mediaItem == null ? "" : mediaItem.getImageUrl(), (ImageView) findView(R.id.img_youtube_thumbnail),
            R.drawable.cover_img_default, -1);

    playerEndView = findView(R.id.player_end_view);
    playerEndView.setEndViewCallbackListener(new PlayerEndView.EndViewCallback() {
      @Override
      public void onActionClick(int state) {
        if (endListener != null) {
          endListener.onEndAction(state);
        }
      }

      @Override
      public void onReplay() {
        updateOverlayState(0); //消除playButton
        resumeVideo();
      }
    });
  }

  private void pauseWebView() {
    if (webView != null) webView.pause();
  }

  @Override
  protected void pausePlayer() {
    // Calls the WebView lifecycle onPause, which differs from the player-level pause used
    // elsewhere.
    if (webView != null) webView.onPause();
  }

  /**
   * 网络出错
   */
  private void showLoadError() {
    // Brings back the start button and thumbnail so the user can try again after the web view is
    // released.
    updateOverlayState(3);
    releaseWebView();
  }


  @Override
  public int getLayoutId() {
    return R.layout.activity_video_youtube_detail;
  }

  protected boolean isAutoPlay() {
    return true;
  }

  protected void onPlayResumed() {

  }

  @Override
  protected void reportPlayAction(String action) {
    if (mediaItem == null) return;
    // Without a web view, nothing is reported, so leave events after a release are dropped.
    if (webView == null) return;

    if (TextUtils.equals(action, "detail_video_play_leave") && !isActivityFinishing()) {
      // A leave while the activity stays open is reported as moving on to the next item instead.
      action = "detail_video_next_leave";
    }

    Map<String, String> params = new HashMap<>();
    params.put("display_style", String.valueOf(4));
    params.put("play_type", ListItem.PlayType.toName(mediaItem.getPlayType()));
    params.put("channel", NightModeManager.getInstance().getModeTag() + '_' + mediaItem.getChannelId());
    params.put("action", action);
    params.put("newsfeed_type", mediaItem.getNewsfeedType());
    String videoId = ChannelIdParser.parseVideoId(mediaItem.getUrl());
    params.put("videoid", videoId);

    if (TextUtils.equals(action, "detail_video_play_leave") || TextUtils.equals(action, "detail_video_next_leave") ||
            TextUtils.equals(action, "detail_video_play_finish")) {
      // 离开或结束时先从页面取播放进度再上报
      WebViewUtils.evaluateJavascript(webView, "javascript:getPlayRateDetail()", new ValueCallback<String>() {

        @Override
        public void onReceiveValue(String value) {
          // If the value cannot be parsed, all three fields stay 0; a key missing from valid JSON
          // gives NaN from optDouble.
          value = ChannelIdParser.unquote(value);
          double videoCurTime = 0;
          double videoTotalTime = 0;
          double videoPlayRate = 0;
          try {
            JSONObject jsonObject = new JSONObject(value);
            videoCurTime = jsonObject.optDouble("current");
            videoTotalTime = jsonObject.optDouble("duration");
            videoPlayRate = jsonObject.optDouble("rate");
          } catch (Exception ignored) {
          }

          // The report is sent inside the callback, after the page answers, using the map built
          // above.
          params.put("play_duration_percent", "" + videoPlayRate);
          params.put("play_duration", "" + videoCurTime);
          params.put("video_duration", "" + videoTotalTime);

          boolean isVideoChannel = ChannelInfo.isVideoChannel(mediaItem.getChannelId());
          Analytics.trackWithParams(isVideoChannel ? "tab_video_detail_action" : "video_detail_action", params);
        }
      });

    } else {
      boolean isVideoChannel = ChannelInfo.isVideoChannel(mediaItem.getChannelId());
      Analytics.trackWithParams(isVideoChannel ? "tab_video_detail_action" : "video_detail_action", params);
    }
  }

  @Override
  protected void stopPlaybackTracking() {
    if (isPaused) {
      // An open pause is closed first, so its span is not counted as play time.
      totalPausedMillis = totalPausedMillis + System.currentTimeMillis() - pauseStartMillis;
    }
    reportPlayTime(getPlayDuration());
  }

  @Override
  protected void startPlayer() {
    if (webView == null) {
      // After loadVideo the web view exists, so the calls below do not hit null.
      loadVideo(mediaItem == null ? "" : mediaItem.getVideoId());
    }
    webView.resumeTimers();
    webView.onResume();
    // If playback had already started and autoplay is on, the resumed web view is paused again.
    if (hasStarted && isAutoPlay()) {
      webView.pause();
    }
  }

  @Override
  protected void resetPlayer() {
    // Clears all timing, so the next playback is reported as a new start.
    updateOverlayState(3);
    releaseWebView();
    hasStarted = false;
    isPaused = false;
    totalPausedMillis = 0l;
    playStartMillis = 0l;
  }

  /**
   * A new listener is made per load, so firstLoad and muted start fresh for each web
   * view.
   */
  private class VideoPlaybackListener implements YoutubeWebView.VideoLoadListener, YoutubeWebView.VideoPlayListener {

    private boolean firstLoad = true;
    private boolean muted = false;

    @Override
    public void onLoadStart() {
    }

    @Override
    public void onVideoPlaying() {
      // The first playing event hides the overlay; without autoplay, it forces play and unmutes,
      // then returns without recording a start.
      if (firstLoad) {
        updateOverlayState(0);
        firstLoad = false;
        if (!isAutoPlay()) {
          resumeVideo();
          unmuteIfMuted();
          return;
        }
      }
      unmuteIfMuted();
      // Both this callback and onVideoStart can record the start, and hasStarted keeps it to one
      // start report; after a pause, this closes the pause span and reports a resume.
      if (!hasStarted) {
        hasStarted = true;
        playStartMillis = System.currentTimeMillis();
        reportPlayAction("detail_video_play_start");
        startTimeout();
      } else if (isPaused) {
        isPaused = false;
        totalPausedMillis = totalPausedMillis + System.currentTimeMillis() - pauseStartMillis;
        reportPlayAction("detail_video_play_resume");
        startTimeout();
        onPlayResumed();
      }
    }

    @Override
    public void onVideoStart() {
      if (hasStarted) return;
      hasStarted = true;
      playStartMillis = System.currentTimeMillis();
      reportPlayAction("detail_video_play_start");
      startTimeout();
      // If the fragment is not resumed when the video starts, it is paused at once.
      if (!isResumed() && webView != null)
        webView.pause();
      // On first load without autoplay, the player is muted. The next onVideoPlaying unmutes it
      // through unmuteIfMuted.
      if (firstLoad && !muted && !isAutoPlay() && webView != null) {
        webView.mute();
        muted = true;
      }
    }

    @Override
    public void onLoadError(String url) {
      // A load failure shows a no-network toast and drops the web view.
      showNoNetworkToast();
      showLoadError();
    }

    private void showNoNetworkToast() {
      SafeToast.makeText(AppInfo.getAppContext(), getString(R.string.no_network), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLoadFinished(String url) {

    }

    @Override
    public void onAutoPlayChanged(boolean autoPlay) {

    }

    @Override
    public void onVideoPause() {
      // Repeated pause callbacks are ignored, so pauseStartMillis keeps the first pause time.
      if (isPaused) return;
      isPaused = true;
      pauseStartMillis = System.currentTimeMillis();
      reportPlayAction("detail_video_play_pause");
      onPlayFinished();
    }

    @Override
    public void onVideoEnd() {
      // The play time is reported before the counters are cleared below, so a replay starts its
      // timing from zero.
      updateOverlayState(10);
      reportPlayAction("detail_video_play_finish");
      reportPlayTime(getPlayDuration());
      onPlayFinished();
      showEndView();
      hasStarted = false;
      isPaused = false;
      totalPausedMillis = 0l;
      playStartMillis = 0l;
    }

    private void unmuteIfMuted() {
      // Only unmutes a player that this listener muted itself.
      if (muted) {
        webView.unmute();
        muted = false;
      }
    }
  }

  public void resumeVideo() {
    // Does nothing when no web view exists.
    if (webView != null) {
      webView.play();
    }
  }


  public interface EndActionListener {
    void onEndAction(int actionInt);
  }

  public void setEndListener(EndActionListener endListener) {
    this.endListener = endListener;
  }
}
