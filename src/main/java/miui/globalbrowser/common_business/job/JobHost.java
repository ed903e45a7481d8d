/*
 * Connects JobScheduler to the workers: each onStartJob builds a fresh worker for the job id. The
 * boolean it returns tells the system whether to wait for a later finishJob call. No worker is
 * kept between starts.
 */
package miui.globalbrowser.common_business.job;

import android.app.job.JobParameters;
import android.app.job.JobService;

import miui.globalbrowser.common_business.job.worker.BaseJobWorker;
import miui.globalbrowser.common_business.job.worker.CleanupWorker;
import miui.globalbrowser.common_business.job.worker.RetentionNotificationWorker;

/**
 * The JobService that the platform's JobScheduler runs for BrowserJobScheduler's jobs: it hands
 * each job to the worker for its id, and a worker reports the end through finishJob.
 */
public class JobHost extends JobService {
    private BaseJobWorker createWorker(int jobId) {
        switch (jobId) {
            case BrowserJobScheduler.JOB_ID_CLEANUP:
                return new CleanupWorker(this, jobId);
            case BrowserJobScheduler.JOB_ID_RETENTION_NOTIFICATION:
                return new RetentionNotificationWorker(this, jobId);
            default:
                // An unknown id gets no worker, so onStartJob reports the job as finished at once.
                return null;
        }
    }

    /**
     * True while the worker still runs (it returned non-zero); false when it is done already.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        BaseJobWorker worker = createWorker(params.getJobId());
        if (worker == null) {
            return false;
        }
        // Returning false lets the system treat the job as done right away.
        return worker.onStartJob(params) != 0;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks the system not to reschedule a job it stops early.
        return false;
    }

    /**
     * Tells the scheduler the job is over; needsReschedule asks for it to run again later.
     */
    public void finishJob(JobParameters params, boolean needsReschedule) {
        jobFinished(params, needsReschedule);
    }
}
