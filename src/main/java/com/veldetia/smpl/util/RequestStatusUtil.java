package com.veldetia.smpl.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-process status of the client network job types; a type is in progress while its last
 * status is STARTED.
 */
public final class RequestStatusUtil
{
	public static final String STARTED = "com.veldetia.smpl.util.RequestStatus.STARTED";
	public static final String DONE = "com.veldetia.smpl.util.RequestStatus.DONE";

	private static final Map<String, String> STATUS = new ConcurrentHashMap<>();

	private RequestStatusUtil()
	{
	}

	public static boolean isInProgress(String jobType)
	{
		return jobType != null && STARTED.equals(STATUS.get(jobType));
	}

	public static void setStatus(String jobType, String status)
	{
		if (jobType == null)
		{
			return;
		}
		if (status == null)
		{
			STATUS.remove(jobType);
		}
		else
		{
			STATUS.put(jobType, status);
		}
	}
}
