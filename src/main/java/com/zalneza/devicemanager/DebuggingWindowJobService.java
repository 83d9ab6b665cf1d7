/*
 * Moves the debugging-window check off the main thread and reports the job done after it, whether
 * the check returns or throws.
 */
package com.zalneza.devicemanager;

import app.mdm.EnrollmentResult;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Job 4102: closes an expired debugging window, or schedules itself again for the expiry.
 */
public final class DebuggingWindowJobService extends JobService {
    @Override public final boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            try {
                new EnrollmentResult(this, 0).enforceDebuggingWindowExpiry();
            } finally {
                // false asks JobScheduler not to reschedule this run, even after an exception.
                jobFinished(params, false);
            }
        }, "capresso-debugging-window").start();
        return true;
    }

    @Override public final boolean onStopJob(JobParameters params) {
        return true;
    }
}
