/*
 * Plays a sample MP4 through PlayerActivity, with MockWebServer serving the bytes over HTTP, and
 * checks that the on-screen controls follow playback. Each test opens the activity through the
 * implicit SHOW_DETAIL intent, then polls with waitFor, because the player works on its own thread
 * while the main looper only advances when idled. Playback state is read from button labels and
 * view visibility: a button reading Pause means playing, and Play means paused. tearDown takes the
 * activity through pause, stop and destroy before shutting down the server it reads from.
 */
package com.miui.org.chromium.chrome.browser.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.miui.org.chromium.chrome.R;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import miui.globalbrowser.exo.base.config.ExoPlayerConfig;
import miui.globalbrowser.exo.player.PlayListener;
import miui.globalbrowser.exo.player.PlayListenerManager;
import miui.globalbrowser.exo.player.PlayView;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * One server per test; tests either enqueue a single response or install a dispatcher that
     * answers every request.
     */
    private final MockWebServer server = new MockWebServer();
    private ActivityController<PlayerActivity> controller;

    @Before
    public void setUp() throws Exception {
        server.start();
        // What ChromeApplication.onCreate does for the player before any screen opens.
        ExoPlayerConfig.getInstance().context(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // The controller is only set when a test called open, and
            // playEventsReachTheManagersListeners never does.
            controller.pause().stop().destroy();
        }
        server.shutdown();
    }

    private static byte[] sample() throws Exception {
        // The clip is a classpath resource; try-with-resources closes the stream after Buffer has
        // read all of it into memory.
        try (InputStream in = PlayerActivityTest.class.getResourceAsStream("/exo/sample.mp4")) {
            return new Buffer().readFrom(in).readByteArray();
        }
    }

    private PlayerActivity open(String url) {
        Intent intent = new Intent("miui.globalbrowser.SHOW_DETAIL");
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        intent.setDataAndType(Uri.parse(url), "video/mp4");
        // media_file_name carries the text the title view is expected to show.
        intent.putExtra("media_file_name", "Sample clip");
        // The intent is resolved first so the test fails if SHOW_DETAIL with a video/mp4 type
        // stops reaching PlayerActivity, and only then made explicit for Robolectric.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("SHOW_DETAIL video/* reaches no activity", info);
        assertEquals(PlayerActivity.class.getName(), info.activityInfo.name);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        return controller.get();
    }

    /** Runs the main looper and lets the player's own thread work until the condition holds. */
    private boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds, each advancing the looper clock by 50 ms and sleeping 10 ms of real
        // time, so about 20 s of looper time. It returns false on timeout, which makes the
        // caller's assertTrue fail.
        for (int i = 0; i < 400; i++) {
            // Advancing the paused looper's clock runs posted callbacks and delayed UI updates
            // that are due.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            // The real sleep gives the player's thread wall-clock time, because idling the looper
            // does not advance that thread.
            Thread.sleep(10);
        }
        return false;
    }

    @Test
    public void videoFromTheServerPlaysPausesSeeksAndEnds() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(sample())));
        PlayerActivity activity = open(server.url("/clip.mp4").toString());
        assertEquals("Sample clip", ((TextView) activity.findViewById(R.id.title_tv)).getText().toString());
        TextView playButton = activity.findViewById(R.id.play_btn);
        TextView position = activity.findViewById(R.id.position_tv);
        TextView duration = activity.findViewById(R.id.duration_tv);
        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        View endView = activity.findViewById(R.id.end_view);
        View loading = activity.findViewById(R.id.loading_container);

        // Both must hold in the same round: the label shows a 00:02 duration and the button reads
        // Pause once playback has started on its own.
        assertTrue(waitFor(() -> "00:02".equals(duration.getText().toString())
                && "Pause".equals(playButton.getText().toString())));
        // Once playing, the loading container must be gone.
        assertEquals(View.GONE, loading.getVisibility());

        playButton.performClick();
        assertTrue(waitFor(() -> "Play".equals(playButton.getText().toString())));
        seekBar.setProgress(1500);
        // The listener's onStopTrackingTouch is called directly, the step a finger lift would
        // trigger. Afterwards the position label must read 00:01, about 1500 ms in.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertTrue(waitFor(() -> "00:01".equals(position.getText().toString())));
        assertEquals(View.GONE, endView.getVisibility());

        // Playing on from about 1.5 s lets the 2 s clip run out, which must show the end view and
        // hide the controller.
        playButton.performClick();
        assertTrue(waitFor(() -> endView.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, activity.findViewById(R.id.controller_view).getVisibility());

        endView.findViewById(R.id.retry_btn).performClick();
        // Retry on the end view hides it at once, before any idling, and playback must then
        // restart.
        assertEquals(View.GONE, endView.getVisibility());
        assertTrue(waitFor(() -> "Pause".equals(playButton.getText().toString())));
    }

    @Test
    public void leavingTheScreenPausesAndComingBackPlaysOn() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(sample())));
        PlayerActivity activity = open(server.url("/clip.mp4").toString());
        TextView playButton = activity.findViewById(R.id.play_btn);
        assertTrue(waitFor(() -> "Pause".equals(playButton.getText().toString())));

        // Pausing the activity must pause the player, seen both in the button label and in
        // PlayView's own paused flag.
        controller.pause();
        assertTrue(waitFor(() -> "Play".equals(playButton.getText().toString())));
        assertTrue(((PlayView) activity.findViewById(R.id.play_view)).isViewPaused());
        controller.resume();
        assertTrue(waitFor(() -> "Pause".equals(playButton.getText().toString())));
    }

    @Test
    public void fullScreenButtonTurnsTheScreenAndHidesTheStatusBar() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(sample())));
        PlayerActivity activity = open(server.url("/clip.mp4").toString());
        TextView fullScreen = activity.findViewById(R.id.full_screen_btn);
        assertEquals("Full screen", fullScreen.getText().toString());

        // The click only requests landscape; the label and the full-screen flag change when the
        // new configuration arrives.
        fullScreen.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // Robolectric does not rotate on its own, so the qualifiers are switched and the new
        // configuration is delivered to the activity by hand.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(activity.getResources().getConfiguration());
        assertEquals("Exit full screen", fullScreen.getText().toString());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        fullScreen.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange(activity.getResources().getConfiguration());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
        // Back in portrait, rotation goes back to the user 3 s later.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
    }

    @Test
    public void badAddressShowsTheErrorViewAndRetryPlays() throws Exception {
        byte[] clip = sample();
        // The flag is set on the test thread and read on MockWebServer's dispatch thread, so an
        // AtomicBoolean keeps the change visible.
        AtomicBoolean broken = new AtomicBoolean(true);
        // A dispatcher is used instead of enqueue, so the first request gets a 404 and the retry's
        // fresh request gets the clip.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return broken.get() ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setBody(new Buffer().write(clip));
            }
        });
        PlayerActivity activity = open(server.url("/missing.mp4").toString());
        View error = activity.findViewById(R.id.error_container);
        TextView playButton = activity.findViewById(R.id.play_btn);

        // A 404 must end at the error view with the loading container gone.
        assertTrue(waitFor(() -> error.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, activity.findViewById(R.id.loading_container).getVisibility());

        // Flipping the flag before the click means the retry's request receives the clip.
        broken.set(false);
        error.findViewById(R.id.retry_btn).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertTrue(waitFor(() -> "Pause".equals(playButton.getText().toString())));
    }

    @Test
    public void playEventsReachTheManagersListeners() {
        // A single-element array lets the anonymous listener increment a count the test can read.
        int[] played = {0};
        PlayListener listener = new PlayListener() {
            public void onVideoInit() { }
            public void onVideoPlay() { played[0]++; }
            public void onVideoPause() { }
            public void onVideoBuffering() { }
            public void onVideoComplete() { }
        };
        PlayListenerManager manager = new PlayListenerManager();
        manager.addPlayListener(listener);
        // One onVideoPlay on the manager must reach the added listener exactly once.
        manager.onVideoPlay();
        assertEquals(1, played[0]);
    }
}
