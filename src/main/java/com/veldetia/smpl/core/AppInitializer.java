package com.veldetia.smpl.core;

import android.content.Context;

import com.veldetia.smpl.logging.LogFiles;
import com.veldetia.smpl.notification.NotificationPrefs;

/**
 * Per-process set-up for code that may run in a job before (or without) the application's own
 * start-up: the log with its crash handler, and the notification channel. Later calls do
 * nothing.
 */
public final class AppInitializer
{
	private static volatile boolean initialized;

	private AppInitializer()
	{
	}

	public static void init(Context context)
	{
		if (initialized)
		{
			return;
		}
		synchronized (AppInitializer.class)
		{
			if (!initialized)
			{
				Context appContext = context.getApplicationContext();
				LogFiles.getInstance(appContext);
				NotificationPrefs.createChannel(appContext);
				initialized = true;
			}
		}
	}
}
