package com.veldetia.smpl.interaction;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

import com.veldetia.smpl.registration.RegistrationFlow;

/**
 * Wires up the interaction classes once per process: the account, the registration flow and the
 * event tracker start listening on the EventBus. It also answers app-op checks (usage access,
 * drawing over other apps).
 */
public final class InteractionInitializer
{
	private static volatile InteractionInitializer instance;

	private final Context context;
	private volatile boolean initialized;

	private InteractionInitializer(final Context context)
	{
		this.context = context.getApplicationContext();
	}

	public static InteractionInitializer getInstance(final Context context)
	{
		if (instance == null)
		{
			synchronized (InteractionInitializer.class)
			{
				if (instance == null)
				{
					instance = new InteractionInitializer(context);
				}
			}
		}
		return instance;
	}

	public static void initialize(final Context context)
	{
		final InteractionInitializer initializer = getInstance(context);
		synchronized (initializer)
		{
			if (initializer.initialized)
			{
				return;
			}
			Account.getInstance(initializer.context);
			RegistrationFlow.getInstance(initializer.context);
			EventTracker.getInstance(initializer.context);
			initializer.initialized = true;
		}
	}

	public boolean checkAppOp(final String op, final String packageName)
	{
		final AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		return appOps != null && appOps.checkOpNoThrow(op, Process.myUid(), packageName) == AppOpsManager.MODE_ALLOWED;
	}

	/**
	 * Ready once initialized and usage access is granted, which the traffic statistics need.
	 */
	public boolean isReady()
	{
		return initialized && checkAppOp(AppOpsManager.OPSTR_GET_USAGE_STATS, context.getPackageName());
	}
}
