package com.evernote.android.job;

import android.content.Context;

import com.evernote.android.job.util.JobCat;

/**
 * Test helper: runs a scheduled request through android-job's own executor (the JobCreator makes
 * the job), as the platform service would, and waits for its result.
 */
public final class JobRunner
{
	private JobRunner()
	{
	}

	public static Job.Result run(Context context, JobRequest request)
	{
		return new JobProxy.Common(context, new JobCat("JobRunner"), request.getJobId()).executeJobRequest(request, null);
	}
}
