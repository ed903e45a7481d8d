/*
 * Base for the workers JobHost creates on each start. Subclasses get the host, to report the end
 * through finishJob, and the job id they were created for.
 */
package miui.globalbrowser.common_business.job.worker;

import android.app.job.JobParameters;

import miui.globalbrowser.common_business.job.JobHost;

/**
 * One kind of background job, run by JobHost for its job id. onStartJob returns 0 when the work is
 * done, non-zero while it goes on; either way the worker calls jobHost.finishJob when it ends.
 */
public abstract class BaseJobWorker {
    protected final JobHost jobHost;
    protected final int jobId;

    public BaseJobWorker(JobHost jobHost, int jobId) {
        this.jobHost = jobHost;
        this.jobId = jobId;
    }

    public abstract int onStartJob(JobParameters jobParameters);
}
