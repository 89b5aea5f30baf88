package com.veldetia.smpl.util;

import android.app.Application;

import com.veldetia.smpl.core.AppInitializer;

/**
 * Process start-up work done while the application is created: the same per-process set-up the
 * jobs run (log and crash handler, notification channel).
 */
public final class ApplicationBootstrap
{
	public ApplicationBootstrap(Application application)
	{
		AppInitializer.init(application);
	}
}
