/*
 * Job worker that clears the app cache through the AppConfig service when the job starts, then
 * reports the job finished right away.
 */
package miui.globalbrowser.common_business.job.worker;

import android.app.job.JobParameters;

import miui.globalbrowser.common_business.job.JobHost;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;

/**
 * 清理缓存的任务
 */
public class CleanupWorker extends BaseJobWorker {
    public CleanupWorker(JobHost jobHost, int jobId) {
        super(jobHost, jobId);
    }

    @Override
    public int onStartJob(JobParameters jobParameters) {
        // Cleanup runs synchronously on the calling thread. A null parameter set or a missing
        // AppConfig skips it, but finishJob is still called.
        runCleanup(jobParameters);
        jobHost.finishJob(jobParameters, false);
        return 0;
    }

    private void runCleanup(JobParameters jobParameters) {
        if (jobParameters == null) {
            return;
        }

        AppConfig appConfig = ServiceManager.getService(AppConfig.class);
        if (appConfig == null) {
            return;
        }

        appConfig.clearCache();
    }
}
