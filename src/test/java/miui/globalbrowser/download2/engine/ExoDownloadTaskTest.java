/*
 * Checks the HLS path of DownloadController. A MockWebServer serves a two-segment playlist and a
 * small generated MPEG-TS segment; the controller selects its HLS engine, and the download runs
 * through ExoHelper's ExoPlayer download manager. DownloadManager2 is initialized with a
 * DownloadListener2 that records state strings, and waitFor polls them while moving the main
 * looper's clock forward. Results are read from the player's download index and from the
 * controller's taskCopy. setUp fakes a validated active network before any download starts.
 */
package miui.globalbrowser.download2.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.google.android.exoplayer2.offline.Download;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import miui.globalbrowser.download2.manager.DownloadManager2;
import miui.globalbrowser.exo.download.ExoHelper;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class ExoDownloadTaskTest {
    /**
     * The segment names are relative, so they resolve against the playlist URL to /clip/seg0.ts
     * and /clip/seg1.ts. #EXT-X-ENDLIST marks the playlist as complete.
     */
    private static final String PLAYLIST = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n"
            + "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\nseg0.ts\n#EXTINF:2.0,\nseg1.ts\n#EXT-X-ENDLIST\n";

    /** An MPEG-TS segment of three packets: its program table, program map and one audio PES. */
    private static final byte[] SEGMENT = segment();

    private static byte[] segment() {
        // Three 188-byte packets, all filled with 0xFF first, so any byte not written stays 0xFF.
        // The two tables go at offsets 0 and 188, and the audio packet at 376.
        byte[] ts = new byte[188 * 3];
        java.util.Arrays.fill(ts, (byte) 0xFF);
        int[] pat = {0x00, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xF0, 0x00};
        int[] pmt = {0x02, 0xB0, 0x12, 0x00, 0x01, 0xC1, 0x00, 0x00, 0xE1, 0x01, 0xF0, 0x00,
                0x0F, 0xE1, 0x01, 0xF0, 0x00};
        section(ts, 0, 0x0000, pat);
        section(ts, 188, 0x1000, pmt);
        // ADTS AAC LC frames, 44.1 kHz stereo, each a 7-byte header and 9 bytes of payload.
        int frame = 16;
        // The shifts spread the frame length of 16 across three header bytes.
        int[] adts = {0xFF, 0xF1, 0x50, 0x80 | (frame >> 11), (frame >> 3) & 0xFF, ((frame & 7) << 5) | 0x1F, 0xFC};
        // The length field is 3 + 5 + 2 × 16 = 40. It counts the three bytes after it, the five
        // after those, and both 16-byte frames.
        int[] pes = {0x00, 0x00, 0x01, 0xC0, 0x00, 3 + 5 + 2 * frame, 0x80, 0x80, 0x05, 0x21, 0x00, 0x01, 0x00, 0x01};
        // The packet gets a 4-byte header, the 14-byte PES header, then two frames of 7 header
        // bytes and 9 zero bytes each. That ends at 376 + 4 + 14 + 32 = 426, leaving the last 138
        // bytes of the packet as 0xFF.
        int p = 376;
        for (int b : new int[] {0x47, 0x41, 0x01, 0x10}) ts[p++] = (byte) b;
        for (int b : pes) ts[p++] = (byte) b;
        for (int f = 0; f < 2; f++) {
            for (int b : adts) ts[p++] = (byte) b;
            for (int i = 0; i < frame - adts.length; i++) ts[p++] = 0;
        }
        return ts;
    }

    private static void section(byte[] ts, int at, int pid, int[] section) {
        // Writes a 5-byte prefix (the 4-byte packet header and a zero byte), the table bytes, then
        // a 4-byte checksum. For the 12-byte table that ends 21 bytes in.
        int p = at;
        for (int b : new int[] {0x47, 0x40 | (pid >> 8), pid & 0xFF, 0x10, 0x00}) ts[p++] = (byte) b;
        // A bitwise checksum, most significant bit first, starting from all ones with no final
        // inversion. It covers the table bytes only, not the prefix. The int shift drops the top
        // bit on each step.
        int crc = 0xFFFFFFFF;
        for (int b : section) {
            ts[p++] = (byte) b;
            crc ^= b << 24;
            for (int i = 0; i < 8; i++) crc = (crc << 1) ^ ((crc & 0x80000000) != 0 ? 0x04C11DB7 : 0);
        }
        // Appended most significant byte first.
        for (int i = 3; i >= 0; i--) ts[p++] = (byte) (crc >> (8 * i));
    }

    private final MockWebServer server = new MockWebServer();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A phone online: its network is checked and reaches the internet.
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any other path gets 404, which aPlaylistTheServerLacksFailsTheTask relies on for
                // /gone/video.m3u8.
                switch (request.getPath()) {
                    case "/clip/video.m3u8":
                        return new MockResponse().setBody(PLAYLIST);
                    case "/clip/seg0.ts":
                    case "/clip/seg1.ts":
                        return new MockResponse().setBody(new Buffer().write(SEGMENT));
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start();
        // The download service's side of the manager: it hears every state the engines report.
        DownloadManager2.getInstance().init(context, new DownloadManager2.DownloadListener2() {
            public void onError(DownloadTask task) { events.add("error"); }
            public void onPending(DownloadTask task) { events.add("pending"); }
            public void onStart(DownloadTask task) { events.add("start"); }
            public void onInfoUpdate(DownloadTask task) { }
            public void onPause(DownloadTask task) { events.add("pause"); }
            public void onCompleted(DownloadTask task) { events.add("completed"); }
            public void onNetworkMobile(DownloadTask task) { }
            public void onDeleted(DownloadTask task) { }
            public void onTasksRemoved(List<DownloadTask> tasks) { }
            public void onNetworkStateChanged(ConcurrentLinkedQueue<Integer> status, int state) { }
            public void onProgress(DownloadTask task) { }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private DownloadController controller(String path) {
        return new DownloadController(context, DownloadManager2.getInstance(), server.url(path).toString(),
                context.getFilesDir(), "clip.m3u8", "", "", "", 0);
    }

    private void waitFor(String event) throws InterruptedException {
        // Up to 400 rounds, each moving the looper clock 50 ms and sleeping 25 ms: 20 seconds of
        // looper time and at least 10 seconds of real time before the assertion fails.
        for (int i = 0; i < 400 && !events.contains(event); i++) {
            // The player's threads wait on the system clock, which moves only with the main looper.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        assertTrue(event + " never came, got " + events, events.contains(event));
    }

    @Test
    public void hlsVideoDownloadsThroughThePlayersDownloadManager() throws Exception {
        DownloadController controller = controller("/clip/video.m3u8");
        // The controller is expected to choose the HLS engine for this .m3u8 URL.
        assertTrue(controller.isHlsEngine());

        controller.engine.start();
        // The engine reports a finished download as completed.
        waitFor("completed");
        // The playlist and both segments are in the player's download cache.
        Download download = ExoHelper.getInstance(context).getDownloadManager().getDownloadIndex()
                .getDownload(server.url("/clip/video.m3u8").toString());
        assertEquals(Download.STATE_COMPLETED, download.state);
        // The playlist is ASCII, so its character count equals its byte count; the two segments
        // add 2 × 564 = 1,128 bytes.
        long bytes = PLAYLIST.length() + 2L * SEGMENT.length;
        assertEquals(bytes, download.getBytesDownloaded());
        // The engine took the final sizes over into the task before telling the manager.
        assertEquals(bytes, controller.taskCopy.downloadedSize);
        assertEquals(bytes, controller.taskCopy.totalSize);
        // The finished HLS task is expected to be marked not resumable.
        assertFalse(controller.taskCopy.resumable);
    }

    @Test
    public void aPlaylistTheServerLacksFailsTheTask() throws Exception {
        DownloadController controller = controller("/gone/video.m3u8");
        controller.engine.start();
        waitFor("error");
        // A missing playlist is expected to leave error code 1 on the task, which is again not
        // resumable.
        assertEquals(1, controller.taskCopy.errorCode);
        assertFalse(controller.taskCopy.resumable);
    }
}
