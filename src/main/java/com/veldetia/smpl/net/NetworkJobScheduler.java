package com.veldetia.smpl.net;

import android.content.Context;

/**
 * Entry point for screens that start client network jobs; the jobs are ClientNetworkJob's.
 */
public final class NetworkJobScheduler
{
	private NetworkJobScheduler()
	{
	}

	public static void schedule(final Context context, final String jobType, final Object payload)
	{
		ClientNetworkJob.schedule(context, jobType, payload);
	}

	public static void scheduleWithBackoff(final Context context, final String jobType)
	{
		ClientNetworkJob.scheduleWithBackoff(context, jobType);
	}
}
