package com.zalneza.devicemanager;

import app.mdm.ContextRunnable;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Runs the sync jobs 4100 and 4101 off the main thread; ContextRunnable finishes the job.
 */
public final class RemoteSyncJobService extends JobService {
    @Override public final boolean onStartJob(JobParameters params) {
        new Thread(new ContextRunnable(this, params, 3), "capresso-remote-sync").start();
        return true;
    }

    @Override public final boolean onStopJob(JobParameters params) {
        return true;
    }
}
