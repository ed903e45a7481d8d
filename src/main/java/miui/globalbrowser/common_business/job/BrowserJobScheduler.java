/*
 * Eager singleton whose init must run first: it keeps the application context that getScheduler
 * needs. Until then both the cleanup job and the static schedule call do nothing, since the
 * context is null. Both jobs point at JobHost, which picks a worker by the job id.
 */
package miui.globalbrowser.common_business.job;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

/**
 * Schedules the browser's background jobs on the platform's JobScheduler, run by JobHost: a daily
 * cleanup once init is called, and the retention notification in the window given to schedule.
 */
public class BrowserJobScheduler {
    public static final int JOB_ID_CLEANUP = 1;
    public static final int JOB_ID_RETENTION_NOTIFICATION = 2;
    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    private static final long ONE_DAY = 86400000L;

    private static final BrowserJobScheduler INSTANCE = new BrowserJobScheduler();
    private Context context;

    public static BrowserJobScheduler getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the application context and schedules the daily cleanup, unless it is already pending.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        JobScheduler scheduler = getScheduler();
        // Skipping a cleanup that is already pending keeps its period from restarting each time
        // init runs.
        if (scheduler == null || scheduler.getPendingJob(JOB_ID_CLEANUP) != null) {
            return;
        }
        // The job is not persisted, so a reboot drops it and the next init schedules it again.
        scheduler.schedule(new JobInfo.Builder(JOB_ID_CLEANUP, new ComponentName(this.context, JobHost.class))
                .setPeriodic(ONE_DAY)
                .setPersisted(false)
                .build());
    }

    /**
     * Schedules the retention notification to run between minLatency and deadline milliseconds
     * from now, replacing an earlier one. Does nothing before init.
     */
    public static void schedule(long minLatency, long deadline) {
        JobScheduler scheduler = INSTANCE.getScheduler();
        if (scheduler == null) {
            return;
        }
        // Reusing the job id makes JobScheduler replace a pending notification job. For example,
        // schedule(3600000, 7200000) runs it between one and two hours from now.
        scheduler.schedule(new JobInfo.Builder(JOB_ID_RETENTION_NOTIFICATION,
                new ComponentName(INSTANCE.context, JobHost.class))
                .setMinimumLatency(minLatency)
                .setOverrideDeadline(deadline)
                .build());
    }

    private JobScheduler getScheduler() {
        if (context == null) {
            return null;
        }
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }
}
