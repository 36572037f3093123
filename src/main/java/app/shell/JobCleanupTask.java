/*
 * Handler-side completion for a notification job: it drops the job's entry from the active map and
 * calls jobFinished.
 */
package app.shell;

import android.app.job.JobParameters;

import com.dalnefen.signal.SignalNotificationJob;

import java.util.HashMap;

public final class JobCleanupTask implements Runnable {
    public final SignalNotificationJob job;
    public final int jobId;
    public final JobParameters params;
    public final boolean reschedule;

    public JobCleanupTask(SignalNotificationJob job, int jobId, JobParameters params, boolean reschedule) {
        this.job = job; this.jobId = jobId; this.params = params; this.reschedule = reschedule;
    }

    @Override public void run() {
        HashMap<Integer, JobEntry> jobs = job.activeJobs;
        JobEntry entry = jobs.get(jobId);
        // The identity check keeps a stale task from finishing a newer run. If the entry was
        // removed, or replaced under the same id by different params, nothing is done.
        if (entry != null && entry.params == params) {
            jobs.remove(jobId); job.jobFinished(params, reschedule);
        }
    }
}
