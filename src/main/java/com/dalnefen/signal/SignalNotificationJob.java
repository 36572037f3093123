/*
 * Runs the periodic and one-shot alert checks that SignalAlerts schedules. Each job's inbox check
 * runs on a background thread through JobStartTask, and JobCleanupTask finishes it on the main
 * thread. A stopped job's check is interrupted.
 */
package com.dalnefen.signal;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import app.shell.JobEntry;
import app.shell.JobStartTask;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SignalNotificationJob extends JobService {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final HashMap<Integer, JobEntry> activeJobs = new HashMap<>();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override public boolean onStartJob(JobParameters params) {
        activeJobs.put(params.getJobId(), new JobEntry(params, executor.submit(new JobStartTask(this, params.getJobId(), params))));
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        JobEntry entry = activeJobs.remove(params.getJobId());
        if (entry != null) entry.future.cancel(true);
        return true;
    }

    @Override public void onDestroy() { executor.shutdown(); super.onDestroy(); }
}
