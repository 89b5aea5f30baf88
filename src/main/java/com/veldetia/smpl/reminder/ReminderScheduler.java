package com.veldetia.smpl.reminder;

import android.content.Context;

import com.veldetia.smpl.jobs.JobScheduler;
import com.veldetia.smpl.notification.NotificationPrefs;
import com.veldetia.smpl.util.TimeUtils;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import org.joda.time.DateTime;

import java.util.concurrent.TimeUnit;

/**
 * Queues the reminder notifications that FireTimedNotificationJob shows: the intro one day after
 * the first start (once), and the daily summary at the next DAILY_SUMMARY_HOUR:00. A reminder
 * that is already queued is left as it is.
 */
public final class ReminderScheduler
{
	private static final int INTRO_ID = 12341234;
	private static final int DAILY_SUMMARY_ID = 45674567;
	private static final int DAILY_SUMMARY_HOUR = 10;
	private static final long INTRO_DELAY_MS = TimeUnit.DAYS.toMillis(1);
	private static final String TIMED_JOB_TAG = "fire_timed_notification";
	private static final String TIMED_JOB_ID_KEY = "com.veldetia.smpl.jobs.FireTimedNotification.NOTIFICATION_ID";

	private ReminderScheduler()
	{
	}

	public static void schedule(Context context)
	{
		NotificationPrefs notificationPrefs = NotificationPrefs.getInstance(context);
		JobScheduler.getInstance(context);
		if (!notificationPrefs.isShown(INTRO_ID) && !notificationPrefs.isScheduled(INTRO_ID))
		{
			JobScheduler.scheduleJobDelayed(TIMED_JOB_TAG, INTRO_DELAY_MS, extras(INTRO_ID));
		}
		if (!notificationPrefs.isScheduled(DAILY_SUMMARY_ID))
		{
			long delay = TimeUtils.millisUntil(DateTime.now(), DAILY_SUMMARY_HOUR, 0, System.currentTimeMillis());
			JobScheduler.scheduleJobDelayed(TIMED_JOB_TAG, Math.max(1L, delay), extras(DAILY_SUMMARY_ID));
		}
	}

	private static PersistableBundleCompat extras(int id)
	{
		PersistableBundleCompat extras = new PersistableBundleCompat();
		extras.putInt(TIMED_JOB_ID_KEY, id);
		return extras;
	}
}
