/*
 * Covers BrowserJobScheduler's registration of jobs with the platform JobScheduler and what
 * JobHost does when a job is started. The first test checks the daily cleanup job. Using a page
 * served locally and shown in a BrowserWindow, it also checks that running the job clears the web
 * cache, so a cached script is fetched again. The second checks the retention job's latency window
 * and that an unknown job id is refused. The third feeds a remote config value through
 * FirebaseRemoteConfig and checks the notification the retention job posts. Static state set here,
 * such as the config server URL and the singletons, is reset in finally blocks.
 */
package miui.globalbrowser.common_business.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mi.globalbrowser.mini.WebEngine;
import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.menu.BrowserWindow;
import com.miui.org.chromium.chrome.browser.privacy.PrivacyManager;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import miui.globalbrowser.common_business.config.RemoteConfigManager;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Jobs scheduled on the platform's JobScheduler and run by JobHost. */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobSchedulerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

    /**
     * Only the job id carries meaning; every other constructor argument is null, 0 or false.
     */
    private static JobParameters params(int jobId) {
        return new JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, null);
    }

    @Test
    @Config(shadows = {WebEngine.class, WebEngine.IconDatabase.class})
    public void cleanupIsScheduledDailyAndClearsTheWebCache() throws Exception {
        BrowserJobScheduler.getInstance().init(app);
        // Calling init a second time still leaves exactly one pending job, so init does not add a
        // duplicate schedule.
        BrowserJobScheduler.getInstance().init(app);

        List<JobInfo> pending = scheduler.getAllPendingJobs();
        assertEquals(1, pending.size());
        JobInfo job = pending.get(0);
        assertEquals(BrowserJobScheduler.JOB_ID_CLEANUP, job.getId());
        assertEquals(JobHost.class.getName(), job.getService().getClassName());
        // 86400000 ms is 24 hours.
        assertEquals(86400000L, job.getIntervalMillis());

        // A page in a tab whose script's answer lets the web view keep it.
        AtomicInteger scriptFetches = new AtomicInteger();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                // Any path not ending in .js gets an HTML page that loads tide.js. The script is
                // served with max-age=3600, so the web view may reuse a cached copy for an hour
                // instead of fetching it again.
                if (!r.getPath().endsWith(".js")) return new MockResponse().setBody("<script src=\"tide.js\"></script>");
                scriptFetches.incrementAndGet();
                return new MockResponse().setHeader("Cache-Control", "max-age=3600").setBody("var tide = 1;");
            }
        });
        server.start();
        BrowserWindow window = new BrowserWindow(server.url("/tide.html").toString());
        try {
            window.webView().reload();
            BrowserWindow.idle();
            // After one load the script has been fetched exactly once.
            assertEquals(1, scriptFetches.get());

            JobHost host = Robolectric.setupService(JobHost.class);
            // onStartJob returning false means the work finished before returning. The shadow
            // confirms that the job was marked finished with no reschedule asked.
            assertFalse(host.onStartJob(params(job.getId())));
            assertTrue(shadowOf(host).getIsJobFinished());
            assertFalse(shadowOf(host).getIsRescheduleNeeded());
            window.webView().reload();
            BrowserWindow.idle();
            // The count rising to 2 shows the cached script was dropped. Had the cache survived,
            // the max-age would let the reload reuse it and the count would stay at 1.
            assertEquals(2, scriptFetches.get());
        } finally {
            window.close();
            server.shutdown();
        }
    }

    @Test
    public void retentionJobIsScheduledInItsWindowAndUnknownJobsAreRefused() {
        BrowserJobScheduler.getInstance().init(app);
        // The arguments are the minimum latency and the maximum execution delay, in milliseconds,
        // as the two assertions below read back.
        BrowserJobScheduler.schedule(1000L, 5000L);

        JobInfo job = scheduler.getPendingJob(BrowserJobScheduler.JOB_ID_RETENTION_NOTIFICATION);
        assertEquals(1000L, job.getMinLatencyMillis());
        assertEquals(5000L, job.getMaxExecutionDelayMillis());

        JobHost host = Robolectric.setupService(JobHost.class);
        assertFalse(host.onStartJob(params(job.getId())));
        assertTrue(shadowOf(host).getIsJobFinished());
        // Id 99 belongs to no job that BrowserJobScheduler schedules; JobHost returns false for
        // it.
        assertFalse(Robolectric.setupService(JobHost.class).onStartJob(params(99)));
    }

    @Test
    public void retentionJobShowsTheRemoteEntryInTheAppsOwnWordsAndItsTapOpensTheUrl() throws Exception {
        MockWebServer server = new MockWebServer();
        // The entry's value is itself JSON carried as a string, hence JSONObject.quote. Its title
        // and button are "default", and the test expects the app to show its own strings in their
        // place.
        server.enqueue(new MockResponse().setBody("{\"entries\":{\"retention_notification\":" + JSONObject.quote(
                "{\"switch\":true,\"url\":\"https://news.example/today\",\"title\":\"default\",\"button\":\"default\"}") + "}}"));
        server.start();
        // Points the config library at the local server for the fetch below.
        FirebaseRemoteConfig.serverUrl = server.url("/template").toString();
        PrivacyManager.getInstance().agree();
        try {
            // The app's remote config, its defaults and then the published values in force.
            ReflectionHelpers.setStaticField(RemoteConfigManager.class, "sInstance", null);
            RemoteConfigManager.getInstance();
            // fetch(0) asks for values with no cache expiry, and activate makes the fetched values
            // the ones in force.
            FirebaseRemoteConfig.getInstance().fetch(0);
            FirebaseRemoteConfig.getInstance().activate();

            assertFalse(Robolectric.setupService(JobHost.class).onStartJob(params(BrowserJobScheduler.JOB_ID_RETENTION_NOTIFICATION)));

            Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
            // Tapping the notification sends an intent whose data is the url from the remote
            // entry.
            assertEquals("https://news.example/today", shadowOf(shown.contentIntent).getSavedIntent().getDataString());
            // The notification's custom content view is inflated into a throwaway parent so the
            // text of its title view can be read.
            TextView title = shown.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.title);
            assertEquals(app.getString(R.string.common_business_retention_notification_default_title), title.getText().toString());
        } finally {
            FirebaseRemoteConfig.serverUrl = null;
            server.shutdown();
            // The library and manager singletons are cleared so that later tests build their own.
            ReflectionHelpers.setStaticField(FirebaseRemoteConfig.class, "instance", null);
            ReflectionHelpers.setStaticField(RemoteConfigManager.class, "sInstance", null);
        }
    }
}
