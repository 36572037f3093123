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
    public final JobParameters p;

    public JobStartTask(SignalNotificationJob job, int jobId, JobParameters p) {
        this.job = job; this.jobId = jobId; this.p = p;
    }

    @Override
    public void run() {
        SignalNotificationJob job = this.job;
        // Starts true so that any exception leaves a reschedule requested.
        boolean r = true;
        try { SignalAlerts.checkInbox(job); r = false; } catch (Exception ignored) {}
        job.handler.post(new JobCleanupTask(job, jobId, p, r));
    }
}
