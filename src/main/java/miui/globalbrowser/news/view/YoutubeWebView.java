/*
 * WebView that plays one video in the site's embedded player and drives it from Java. loadVideo
 * puts the id into EMBED_URL, and the WebViewClient turns page start, finish and main-frame errors
 * into VideoLoadListener calls. Commands go out as injected scripts through runPlayer. The page's
 * reports come back through the ytbPlayer bridge, whose callbacks arrive off the main thread and
 * are posted through handler before they reach VideoPlayListener. release stops the video and
 * drops both listeners, after which no report or load event is delivered.
 */
package miui.globalbrowser.news.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import miui.globalbrowser.common.util.WebViewUtils;
import miui.globalbrowser.common_business.enhancewebview.SafeWebView;

/**
 * Plays one video of the video site in its embedded player page. The page reports the player's
 * state through the "ytbPlayer" bridge; play, pause and mute are sent to the page's player.
 */
public class YoutubeWebView extends SafeWebView {
    /**
     * The embedded player page of a video; "%s" is the video id.
     */
    static final String EMBED_URL = "https://www.youtube.com/embed/%s?enablejsapi=1&playsinline=1&autoplay=1";

    /**
     * Player states as the page's player reports them.
     */
    static final int STATE_ENDED = 0;
    static final int STATE_PLAYING = 1;
    static final int STATE_PAUSED = 2;
    /**
     * STATE_UNSTARTED is passed on to the listener as onVideoStart.
     */
    static final int STATE_UNSTARTED = -1;

    /**
     * Main-looper handler: bridge methods run off the main thread and hand their work over through
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VideoLoadListener loadListener;
    private VideoPlayListener playListener;

    @SuppressLint("SetJavaScriptEnabled")
    public YoutubeWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        // Lets the player start without a tap, to go with autoplay=1 in EMBED_URL.
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Page scripts reach the bridge under the name ytbPlayer; only its @JavascriptInterface
        // methods can be called.
        addJavascriptInterface(new PlayerBridge(), "ytbPlayer");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (loadListener != null) {
                    loadListener.onLoadStart();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (loadListener != null) {
                    loadListener.onLoadFinished(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors of images, scripts or frames inside the page are ignored; only a failed
                // main page is reported.
                if (request.isForMainFrame() && loadListener != null) {
                    loadListener.onLoadError(request.getUrl().toString());
                }
            }
        });
    }

    public void setVideoLoadListener(VideoLoadListener listener) {
        this.loadListener = listener;
    }

    public void setVideoPlayListener(VideoPlayListener listener) {
        this.playListener = listener;
    }

    public void loadVideo(String videoId) {
        // For example, abcDEF12345 replaces %s in EMBED_URL, and the enablejsapi, playsinline and
        // autoplay parameters stay.
        loadUrl(String.format(EMBED_URL, videoId));
    }

    public void play() {
        runPlayer("playVideo()");
    }

    public void pause() {
        runPlayer("pauseVideo()");
    }

    public void mute() {
        runPlayer("mute()");
    }

    public void unmute() {
        runPlayer("unMute()");
    }

    /**
     * Stops the video and drops the listeners, so nothing is reported any more.
     */
    public void release() {
        // The stop script is sent before the listeners are dropped.
        runPlayer("stopVideo()");
        loadListener = null;
        playListener = null;
        // Removes bridge reports already posted but not yet run.
        handler.removeCallbacksAndMessages(null);
    }

    private void runPlayer(String call) {
        // The script prefers the page's player object when it has the named method, and otherwise
        // falls back to the page's first video element; with neither, it does nothing. For
        // "pauseVideo()" it tests player.pauseVideo and calls player.pauseVideo(), or else runs
        // v.pause().
        WebViewUtils.evaluateJavascript(this,
                "(function(){var v=document.querySelector('video');if(window.player&&player." + call.replace("()", "")
                        + "){player." + call + ";}else if(v){" + videoCall(call) + "}})()");
    }

    /**
     * Fallback for the bare video element: stopVideo only pauses, and any call not listed, such as
     * unMute(), unmutes.
     */
    private static String videoCall(String call) {
        switch (call) {
            case "playVideo()":
                return "v.play();";
            case "pauseVideo()":
            case "stopVideo()":
                return "v.pause();";
            case "mute()":
                return "v.muted=true;";
            default:
                return "v.muted=false;";
        }
    }

    /**
     * Called by the page, off the main thread: each report is posted to the main thread.
     */
    private class PlayerBridge {
        @JavascriptInterface
        public void onStateChange(final int state) {
            handler.post(() -> {
                // Reads the listener once, so the null check and the call see the same value.
                VideoPlayListener listener = playListener;
                if (listener == null) {
                    return;
                }
                // A state code that is not one of the four constants is ignored.
                switch (state) {
                    case STATE_UNSTARTED:
                        listener.onVideoStart();
                        break;
                    case STATE_PLAYING:
                        listener.onVideoPlaying();
                        break;
                    case STATE_PAUSED:
                        listener.onVideoPause();
                        break;
                    case STATE_ENDED:
                        listener.onVideoEnd();
                        break;
                    default:
                        break;
                }
            });
        }

        @JavascriptInterface
        public void onAutoPlayChanged(final boolean autoPlay) {
            handler.post(() -> {
                if (playListener != null) {
                    playListener.onAutoPlayChanged(autoPlay);
                }
            });
        }
    }

    public interface VideoLoadListener {
        void onLoadStart();

        void onLoadError(String url);

        void onLoadFinished(String url);
    }

    public interface VideoPlayListener {
        void onVideoStart();

        void onVideoPlaying();

        void onVideoPause();

        void onVideoEnd();

        void onAutoPlayChanged(boolean autoPlay);
    }
}
