package miui.globalbrowser.common_business.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs scheduled on the platform's JobScheduler and run by JobHost. */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobSchedulerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

    private static JobParameters params(int jobId) {
        return new JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, null);
    }

    @After
    public void tearDown() {
        ServiceManager.unregisterService(AppConfig.class);
    }

    @Test
    public void cleanupIsScheduledDailyAndRunsTheCoreService() {
        BrowserJobScheduler.getInstance().init(app);
        BrowserJobScheduler.getInstance().init(app);

        List<JobInfo> pending = scheduler.getAllPendingJobs();
        assertEquals(1, pending.size());
        JobInfo job = pending.get(0);
        assertEquals(BrowserJobScheduler.JOB_ID_CLEANUP, job.getId());
        assertEquals(JobHost.class.getName(), job.getService().getClassName());
        assertEquals(86400000L, job.getIntervalMillis());

        final List<String> calls = new ArrayList<>();
        ServiceManager.registerService(AppConfig.class, (AppConfig) Proxy.newProxyInstance(
                AppConfig.class.getClassLoader(), new Class<?>[] {AppConfig.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        JobHost host = Robolectric.setupService(JobHost.class);

        assertFalse(host.onStartJob(params(job.getId())));
        assertEquals(List.of("startCoreService"), calls);
        assertTrue(shadowOf(host).getIsJobFinished());
        assertFalse(shadowOf(host).getIsRescheduleNeeded());
    }

    @Test
    public void retentionJobIsScheduledInItsWindowAndUnknownJobsAreRefused() {
        BrowserJobScheduler.getInstance().init(app);
        BrowserJobScheduler.schedule(1000L, 5000L);

        JobInfo job = scheduler.getPendingJob(BrowserJobScheduler.JOB_ID_RETENTION_NOTIFICATION);
        assertEquals(1000L, job.getMinLatencyMillis());
        assertEquals(5000L, job.getMaxExecutionDelayMillis());

        JobHost host = Robolectric.setupService(JobHost.class);
        assertFalse(host.onStartJob(params(job.getId())));
        assertTrue(shadowOf(host).getIsJobFinished());
        assertFalse(Robolectric.setupService(JobHost.class).onStartJob(params(99)));
    }
}
