package miui.globalbrowser.download2;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import miui.globalbrowser.download2.helper.DownloadIdsHelper;
import miui.globalbrowser.download2.manager.BrowserDownloadManager;
import miui.globalbrowser.download2.manager.DownloadManager2;
import miui.globalbrowser.download2.multithread.ThreadPoolHelper;
import okio.Buffer;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Test fixtures for the download jobs: a file server answering byte ranges, and the service driven
 * the way the system would drive it. The download table is the app's own (content://com.miui.browser.mini/
 * downloadmanagement, the browser provider), and ChromeApplication has started the app.
 */
public final class DownloadTestSupport {
    private DownloadTestSupport() {
    }

    /** Serves body at any path; a Range header gets a 206 with that slice, as file servers do. */
    public static Dispatcher fileServer(final byte[] body) {
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String range = request.getHeader("Range");
                if (range == null || !range.startsWith("bytes=")) {
                    return new MockResponse().setResponseCode(200).setBody(new Buffer().write(body));
                }
                String[] parts = range.substring(6).split("-", -1);
                int start = Integer.parseInt(parts[0]);
                int end = parts.length > 1 && !parts[1].isEmpty() ? Integer.parseInt(parts[1]) : body.length - 1;
                end = Math.min(end, body.length - 1);
                if (start > end) {
                    return new MockResponse().setResponseCode(416);
                }
                byte[] slice = new byte[end - start + 1];
                System.arraycopy(body, start, slice, 0, slice.length);
                return new MockResponse().setResponseCode(206)
                        .setHeader("Content-Range", "bytes " + start + "-" + end + "/" + body.length)
                        .setBody(new Buffer().write(slice));
            }
        };
    }

    /**
     * What the app's start gives the download code: the app context, a fresh download table and
     * download folder, and none of the singletons an earlier test left behind.
     */
    public static Application setUpApp(File downloadDir) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        clearStatic(DownloadManager2.class, "instance");
        clearStatic(DownloadStorageHelper.class, "inst");
        clearStatic(TaskCache.class, "inst");
        clearStatic(ThreadPoolHelper.class, "mInstance");
        clearStatic(BrowserDownloadManager.class, "mInstance");
        clearStatic(DownloadIdsHelper.class, "sUnreadIds");
        // A phone with free memory and storage, as the worker checks both before it starts.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 512L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        DownloadStorageHelper.downloadDir = downloadDir.getPath();
        return app;
    }

    /** The app's process ends and starts again: the download table and the files stay. */
    public static void restartProcess() throws Exception {
        clearStatic(DownloadManager2.class, "instance");
        clearStatic(TaskCache.class, "inst");
        clearStatic(ThreadPoolHelper.class, "mInstance");
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The download service as the system creates it. */
    public static ServiceController<DownloadService> createService() {
        return Robolectric.buildService(DownloadService.class).create();
    }

    /** Hands the service every startService intent sent so far, as the system would. */
    public static void deliverCommands(Application app, DownloadService service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** Runs the main looper until condition holds; false after timeoutMs. */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.call();
    }
}
