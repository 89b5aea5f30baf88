package com.veldetia.smpl.jobs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import java.util.Set;

/**
 * All scheduling methods are static. getInstance only creates the shared instance holding the
 * application context.
 */
public class JobScheduler {
    @SuppressLint("StaticFieldLeak")
    private static volatile JobScheduler instance;

    private final Context appContext;

    private JobScheduler(Context context) {
        // Only the application context is kept, so the static instance never holds on to an
        // Activity.
        appContext = context.getApplicationContext();
    }

    /**
     * Double-checked locking on a volatile field. The first caller's context is used and later
     * ones are ignored.
     */
    public static JobScheduler getInstance(Context context) {
        if (instance == null) {
            synchronized (JobScheduler.class) {
                if (instance == null) {
                    instance = new JobScheduler(context);
                }
            }
        }
        return instance;
    }

    public static void scheduleJob(final String tag) {
        final JobRequest.Builder jobBuilder = new JobRequest.Builder(tag)
                .startNow();

        jobBuilder.build().schedule();
    }

    public static void scheduleJobWithExtras(final String tag, final PersistableBundleCompat extras) {
        final JobRequest.Builder jobBuilder = new JobRequest.Builder(tag)
                .setExtras(extras)
                .startNow();

        jobBuilder.build().schedule();
    }

    public static void scheduleJobWithBackoff(final String tag, final PersistableBundleCompat extras,
                                              final JobRequest.BackoffPolicy backoffPolicy) {
        final JobRequest.Builder jobBuilder = new JobRequest.Builder(tag)
                .setExtras(extras)
                .startNow();
        // The backoff is fixed at 600000 ms (10 minutes), regardless of the caller.
        jobBuilder.setBackoffCriteria(600000L, backoffPolicy);

        jobBuilder.build().schedule();
    }

    public static void scheduleJobDelayed(final String tag, long startDelayInMillis, final PersistableBundleCompat extras) {
        final JobRequest.Builder jobBuilder = new JobRequest.Builder(tag)
                        .setExact(startDelayInMillis)
                        .setExtras(extras);

        jobBuilder.build().schedule();
    }

    public static void scheduleJobInWindow(final String tag, long startTime, long endTime, final PersistableBundleCompat extras) {
        final JobRequest.Builder jobBuilder = new JobRequest.Builder(tag)
                .setExtras(extras)
                .setExecutionWindow(startTime, endTime);
        jobBuilder.setRequirementsEnforced(true);

        jobBuilder.build().schedule();
    }

    /**
     * Return at least 15 minutes (900000 ms)
     * @param intervalMs requested interval in milliseconds
     * @return return interval time in milliseconds that is >= 900000
     */
    public static long clampIntervalMs(long intervalMs) {
        // E.g. 300000 (5 min) becomes 900000, while 960000 (16 min) is kept.
        if (intervalMs < JobRequest.MIN_INTERVAL || intervalMs > Long.MAX_VALUE) {
            return JobRequest.MIN_INTERVAL;
        } else {
            return intervalMs;
        }
    }

    /**
     * Return true if exactly one job with provided tag is scheduled and its interval matches intervalMs
     *
     * @param tag Exact tag of the job for looking up with
     * @param intervalMs interval to compare with
     */
    public static boolean isScheduledAt(String tag, long intervalMs) {
        final Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag(tag);
        // Zero requests and duplicates both return false, so callers treat duplicates as not
        // scheduled.
        if (requests.size() != 1) {
            return false;
        }

        final JobRequest jobRequest = requests.iterator().next();
        return jobRequest.getIntervalMs() == intervalMs;
    }

    /**
     * Return true if exactly one job with provided tag is scheduled and its interval and flex match.
     *
     * @param tag Exact tag of the job for looking up with
     * @param intervalMs interval to compare with
     * @param flexMs flex to compare with
     */
    public static boolean isScheduledWithFlex(String tag, long intervalMs, long flexMs) {
        final Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag(tag);
        if (requests.size() != 1) {
            return false;
        }

        final JobRequest jobRequest = requests.iterator().next();
        return jobRequest.getIntervalMs() == intervalMs && jobRequest.getFlexMs() == flexMs;
    }

    static boolean isScheduledMetered(String tag, long intervalMs, JobRequest.NetworkType networkType) {
        // Same exactly-one rule. The stored interval and network type must both match, and the
        // flag must be set.
        final Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag(tag);
        if (requests.size() != 1) {
            return false;
        }

        final JobRequest jobRequest = requests.iterator().next();
        return jobRequest.getIntervalMs() == intervalMs
                && jobRequest.requiredNetworkType() == networkType
                && jobRequest.requirementsEnforced();
    }
}
