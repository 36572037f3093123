/*
 * Background body of a notification job. It checks the inbox, then posts a JobCleanupTask to the
 * job's handler, asking for a reschedule only when the check threw.
 */
package app.shell;

import android.app.job.JobParameters;

import app.alerts.SignalAlerts;
import com.dalnefen.signal.SignalNotificationJob;

public final class JobStartTask implements Runnable {
    public final SignalNotificationJob job;
    public final int jobId;
    public final JobParameters params;

    public JobStartTask(SignalNotificationJob job, int jobId, JobParameters params) {
        this.job = job; this.jobId = jobId; this.params = params;
    }

    @Override
    public void run() {
        // Starts true so that any exception leaves a reschedule requested.
        boolean reschedule = true;
        try { SignalAlerts.checkInbox(job); reschedule = false; } catch (Exception ignored) {}
        job.handler.post(new JobCleanupTask(job, jobId, params, reschedule));
    }
}
