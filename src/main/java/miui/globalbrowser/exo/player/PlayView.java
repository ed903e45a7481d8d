/*
 * Wraps one SimpleExoPlayer at a time and mirrors its state into the overlays. setPlayConfig
 * releases any old player, builds a new one and attaches the Surface made from the TextureView
 * when that Surface exists. The player listener routes buffering, ready, play, pause, end and
 * error events to the PlayListener methods, which switch the loading, controller, end and error
 * views. While the player is playing, a self-posting task refreshes the seek bar and times once a
 * second. pause, resume and release are driven from outside, and the Surface outlives players
 * until its texture is destroyed.
 */
package miui.globalbrowser.exo.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.Locale;

import miui.globalbrowser.exo.R;

/**
 * The video player view: plays the address of its PlayConfig on a TextureView, with a play/pause
 * button, a seek bar, a full screen button, and the loading, error (with retry) and end (with
 * replay) views over the picture. A tap on the picture shows or hides the controls.
 */
public class PlayView extends FrameLayout implements IPlayView, PlayListener, TextureView.SurfaceTextureListener {
    private static final String TAG = "PlayView";
    private static final int PROGRESS_INTERVAL_MS = 1000;

    private final TextureView mTextureView;
    private final TextView mTitleView;
    private final View mControllerView;
    private final TextView mPlayButton;
    private final TextView mFullScreenButton;
    private final TextView mPositionView;
    private final TextView mDurationView;
    private final SeekBar mSeekBar;
    private final ViewGroup mLoadingContainer;
    private final ViewGroup mErrorContainer;
    private final PlayerEndView mEndView;
    /**
     * Counts time actually spent playing: started in onVideoPlay and stopped on pause, error, end
     * and release, where the total is logged.
     */
    private final PlayDurationCalculator mDurationCalculator = new PlayDurationCalculator();

    private SimpleExoPlayer mPlayer;
    private PlayConfig mPlayConfig;
    private FullScreenController mFullScreenController;
    private Surface mSurface;
    /**
     * Set by pause and cleared by resume; a player built while it is set is prepared but not
     * started.
     */
    private boolean mViewPaused;
    /**
     * Whether resume should start playback again; pause stores the player's playWhenReady here,
     * and setPlayConfig sets it so that a config given while paused starts on resume.
     */
    private boolean mPlayOnResume;

    private final Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // The task posts itself again only while the player is playing, so any pause, end or
            // error ends the loop after one last update; onVideoPlay starts it again.
            if (mPlayer != null && mPlayer.isPlaying()) {
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    private final Player.Listener mPlayerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_BUFFERING) {
                onVideoBuffering();
            } else if (state == Player.STATE_READY) {
                mLoadingContainer.setVisibility(View.GONE);
                // Refreshed on READY so the duration shows even before playback starts.
                updateProgress();
            } else if (state == Player.STATE_ENDED) {
                onVideoComplete();
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // A pause while the video still loads never stops it playing, so the label follows
            // here too.
            mPlayButton.setText(playWhenReady ? R.string.exo_pause : R.string.exo_play);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // isPlaying is true only when the player is ready, set to play and not suppressed, so
            // both buffering and a pause land in onVideoPause.
            if (isPlaying) {
                onVideoPlay();
            } else {
                onVideoPause();
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.w(TAG, "play failed: " + error.getMessage());
            // The error view's retry calls prepare on this same player, so the media source is
            // kept.
            mDurationCalculator.pause();
            mLoadingContainer.setVisibility(View.GONE);
            mControllerView.setVisibility(View.GONE);
            mErrorContainer.setVisibility(View.VISIBLE);
        }
    };

    public PlayView(Context context) {
        this(context, null);
    }

    public PlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_play_view, this);
        mTextureView = findViewById(R.id.texture_view);
        mTitleView = findViewById(R.id.video_title_tv);
        mControllerView = findViewById(R.id.controller_view);
        mPlayButton = findViewById(R.id.play_btn);
        mFullScreenButton = findViewById(R.id.full_screen_btn);
        mPositionView = findViewById(R.id.position_tv);
        mDurationView = findViewById(R.id.duration_tv);
        mSeekBar = findViewById(R.id.seek_bar);
        mLoadingContainer = findViewById(R.id.loading_container);
        mErrorContainer = findViewById(R.id.error_container);
        mEndView = findViewById(R.id.end_view);

        // Built only for its effect on the container; no reference is kept.
        new PlayerLoaddingView(mLoadingContainer);
        PlayerErrorView errorView = new PlayerErrorView(mErrorContainer);
        errorView.setErrorViewCallbackRetryListener(new PlayerErrorView.ErrorViewCallbackListener() {
            @Override
            public void onErrorViewCallbackRetryListener() {
                retry();
            }
        });
        mEndView.setEndViewCallbackListener(new PlayerEndView.Callback() {
            @Override
            public void onReplay() {
                replay();
            }
        });

        mTextureView.setSurfaceTextureListener(this);
        mTextureView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setControllerVisible(mControllerView.getVisibility() != View.VISIBLE);
            }
        });
        mPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) {
                    return;
                }
                // After the end, play starts again from zero instead of toggling, since setting
                // playWhenReady on an ended player would not move it.
                if (mPlayer.getPlaybackState() == Player.STATE_ENDED) {
                    replay();
                } else {
                    mPlayer.setPlayWhenReady(!mPlayer.getPlayWhenReady());
                }
            }
        });
        mFullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFullScreenController != null) {
                    mFullScreenController.fullScreenChange();
                }
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags update the time label here; programmatic updates already set it in
                // updateProgress.
                if (fromUser) {
                    mPositionView.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the refresh loop so it does not pull the thumb back while the user drags.
                removeCallbacks(mProgressTask);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mPlayer != null) {
                    // The bar's range is the duration in milliseconds, so its progress is a
                    // position to seek to directly.
                    mPlayer.seekTo(seekBar.getProgress());
                }
                // Restarts the loop; if the player is not playing, it runs once and stops.
                post(mProgressTask);
            }
        });
    }

    public void setFullScreenController(FullScreenController controller) {
        mFullScreenController = controller;
        // Brings the full screen label in line with the new controller's state at once.
        onOrientationChanged();
    }

    /**
     * Starts playing the config's address from its start.
     */
    public void setPlayConfig(PlayConfig config) {
        mPlayConfig = config;
        mTitleView.setText(config.getTitle());
        // The old player is released first, which also stops the refresh loop and logs its play
        // time.
        release();
        mPlayer = new SimpleExoPlayer.Builder(getContext()).build();
        mPlayer.addListener(mPlayerListener);
        // The texture may have become available before any config, in which case the Surface
        // already exists and must be attached here.
        if (mSurface != null) {
            mPlayer.setVideoSurface(mSurface);
        }
        mPlayer.setMediaSource(MediaSourceFactory.create(config.getUrl()));
        mPlayer.prepare();
        // A config given while the view is paused is prepared but left stopped until resume.
        mPlayer.setPlayWhenReady(!mViewPaused);
        mPlayOnResume = true;
        onVideoInit();
    }

    public void onOrientationChanged() {
        if (mFullScreenController != null) {
            mFullScreenButton.setText(mFullScreenController.isFullScreen()
                    ? R.string.exo_exit_full_screen : R.string.exo_full_screen);
        }
    }

    public void pause() {
        mViewPaused = true;
        if (mPlayer != null) {
            // Remembers whether playback was wanted, so resume does not start a video the user had
            // paused.
            mPlayOnResume = mPlayer.getPlayWhenReady();
            mPlayer.setPlayWhenReady(false);
        }
    }

    public void resume() {
        mViewPaused = false;
        if (mPlayer != null && mPlayOnResume) {
            mPlayer.setPlayWhenReady(true);
        }
    }

    public void release() {
        removeCallbacks(mProgressTask);
        if (mPlayer != null) {
            // Paused before reading, so the running stretch is counted in the logged total.
            mDurationCalculator.pause();
            Log.d(TAG, "played for " + mDurationCalculator.getDuration() + " ms");
            mPlayer.removeListener(mPlayerListener);
            mPlayer.release();
            // Cleared so the player checks in the other methods skip it; the Surface is kept for
            // the next player.
            mPlayer = null;
        }
    }

    private void retry() {
        if (mPlayer == null) {
            return;
        }
        mErrorContainer.setVisibility(View.GONE);
        mControllerView.setVisibility(View.VISIBLE);
        // An ExoPlayer that failed goes idle, so prepare must run again before it can play.
        mPlayer.prepare();
        mPlayer.setPlayWhenReady(true);
    }

    private void replay() {
        if (mPlayer == null) {
            return;
        }
        mEndView.setVisibility(View.GONE);
        mControllerView.setVisibility(View.VISIBLE);
        mPlayer.seekTo(0);
        mPlayer.setPlayWhenReady(true);
    }

    private void setControllerVisible(boolean visible) {
        mControllerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (mFullScreenController != null) {
            mFullScreenController.controllerVisiable(visible);
        }
    }

    private void updateProgress() {
        if (mPlayer == null) {
            return;
        }
        // getDuration is negative while unknown; clamping keeps the bar and label at 0 and 00:00
        // until the length is known.
        long duration = Math.max(0, mPlayer.getDuration());
        long position = mPlayer.getCurrentPosition();
        // Milliseconds go into an int, which holds up to about 24 days.
        mSeekBar.setMax((int) duration);
        mSeekBar.setProgress((int) position);
        mPositionView.setText(formatTime(position));
        mDurationView.setText(formatTime(duration));
    }

    private static String formatTime(long ms) {
        // Minutes are not wrapped into hours: 3,725,000 ms is 3725 s and shows as 62:05.
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    // PlayListener: the player's states as this view shows them.

    @Override
    public void onVideoInit() {
        mErrorContainer.setVisibility(View.GONE);
        mEndView.setVisibility(View.GONE);
        // A new player starts in the loading state with the controller shown and the pause label.
        mLoadingContainer.setVisibility(View.VISIBLE);
        mControllerView.setVisibility(View.VISIBLE);
        mPlayButton.setText(R.string.exo_pause);
    }

    @Override
    public void onVideoPlay() {
        mDurationCalculator.play();
        mPlayButton.setText(R.string.exo_pause);
        // Removed first, so repeated play events never leave two refresh loops running.
        removeCallbacks(mProgressTask);
        post(mProgressTask);
    }

    @Override
    public void onVideoPause() {
        mDurationCalculator.pause();
        mPlayButton.setText(R.string.exo_play);
        updateProgress();
    }

    @Override
    public void onVideoBuffering() {
        mLoadingContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onVideoComplete() {
        mDurationCalculator.pause();
        // The loop is stopped and the bar set to the final position before the controller gives
        // way to the end view.
        removeCallbacks(mProgressTask);
        updateProgress();
        mPlayButton.setText(R.string.exo_play);
        mControllerView.setVisibility(View.GONE);
        mEndView.setVisibility(View.VISIBLE);
    }

    // IPlayView and the TextureView's surface.

    @Override
    public void ensureVideoSurface(SurfaceTexture surface) {
        // One Surface per SurfaceTexture: it is made on first availability and kept until
        // clearVideoSurface drops it, so each new player reuses it.
        if (mSurface == null) {
            mSurface = new Surface(surface);
        }
        if (mPlayer != null) {
            mPlayer.setVideoSurface(mSurface);
        }
    }

    @Override
    public void clearVideoSurface() {
        if (mPlayer != null) {
            mPlayer.clearVideoSurface();
        }
        // Released and nulled so the next texture gets a fresh Surface.
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    @Override
    public TextureView getTextureView() {
        return mTextureView;
    }

    @Override
    public boolean isViewPaused() {
        return mViewPaused;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        ensureVideoSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        clearVideoSurface();
        // Returning true lets the TextureView release the SurfaceTexture itself, as the Surface
        // over it is already gone.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
