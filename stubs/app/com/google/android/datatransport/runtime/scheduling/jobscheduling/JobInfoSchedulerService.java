/*
 * Stand-in for Google datatransport's job service, which Maven Central serves only inside an AAR.
 * UiTask's default case only ends a job through it; no job of this app starts it, so it stays
 * abstract.
 */
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobService;

public abstract class JobInfoSchedulerService extends JobService {
    /** A value that UiTask's default case reads and does not use. */
    public static int a;
}
