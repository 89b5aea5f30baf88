package com.veldetia.smpl.interaction;

import android.content.Context;

import com.veldetia.smpl.net.ClientNetworkJob;
import com.evernote.android.job.Job;

/**
 * Runs after the current packet ran out: a registered account syncs, so the session the server
 * now holds (the next queued packet, a fallback, or none) replaces the expired one.
 */
public final class SessionTimeoutJob extends Job
{
	@Override
	protected Job.Result onRunJob(final Job.Params params)
	{
		final Context context = getContext().getApplicationContext();
		if (!Account.getInstance(context).isRegistered())
		{
			return Job.Result.SUCCESS;
		}
		ClientNetworkJob.scheduleWithBackoff(context, ClientNetworkJob.TYPE_SYNC);
		return Job.Result.SUCCESS;
	}
}
