/*
 * Maps job tags to Job instances for the job library. ClientNetworkJob tags are checked first,
 * then the fixed tag strings.
 */
package com.veldetia.smpl.jobs;

import com.veldetia.smpl.interaction.SessionTimeoutJob;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public final class SmplJobCreator implements JobCreator {

    @Override
    public final Job create(String tag) {
        if (ClientNetworkJob.isClientJobType(tag)) {
            return new ClientNetworkJob();
        }

        switch (tag) {
            case "fire_periodic_notification":
                return new FirePeriodicNotificationJob();

            case "fire_timed_notification":
                return new FireTimedNotificationJob();

            case "session_timed_out":
                return new SessionTimeoutJob();

            case "upload_traffic_logs":
                return new UploadTrafficJob();

            case "quick_buy_check":
                return new QuickBuyCheckJob();
        }
        // Unknown tags return null, so the library creates no job for them.
        return null;
    }
}
