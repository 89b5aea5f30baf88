package com.veldetia.smpl.interaction;

/**
 * Posted on the EventBus when a background step fails, with the thread it failed on.
 */
public class ErrorEvent
{
	public final String threadName;
	public final Throwable error;

	public ErrorEvent(final String threadName, final Throwable error)
	{
		this.threadName = threadName;
		this.error = error;
	}
}
