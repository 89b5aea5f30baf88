/*
 * Periodic job body: it creates the LogFiles singleton with the application context, has
 * NotificationPrefs clear stale entries and then reschedule, and always returns SUCCESS.
 */
package com.veldetia.smpl.jobs;

import android.content.Context;

import com.veldetia.smpl.logging.LogFiles;
import com.veldetia.smpl.notification.NotificationPrefs;
import com.evernote.android.job.Job;

public final class FirePeriodicNotificationJob extends Job
{
    @Override
    protected final Job.Result onRunJob(Job.Params params)
    {
        Context appContext = getContext().getApplicationContext();
        LogFiles.getInstance(appContext);
    	
        NotificationPrefs.getInstance(appContext).clearStale();
        NotificationPrefs.getInstance(appContext).reschedule();
        return Job.Result.SUCCESS;
    }
}
