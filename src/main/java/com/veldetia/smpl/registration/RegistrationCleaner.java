package com.veldetia.smpl.registration;

import android.content.Context;

import com.veldetia.smpl.config.TermsAndConditionsManager;
import com.veldetia.smpl.interaction.events.RegIdEmptyEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Removes what a registration leaves behind once the account is unregistered: the attempt in
 * progress and the accepted terms, so a new registration starts from the beginning. Runs after a
 * server unregister and when a registration without reg id was dropped (RegIdEmptyEvent).
 */
public final class RegistrationCleaner
{
	private static volatile RegistrationCleaner instance;

	private final Context context;

	private RegistrationCleaner(final Context context)
	{
		this.context = context.getApplicationContext();
	}

	public static RegistrationCleaner getInstance(final Context context)
	{
		if (instance == null)
		{
			synchronized (RegistrationCleaner.class)
			{
				if (instance == null)
				{
					instance = new RegistrationCleaner(context);
				}
			}
		}
		return instance;
	}

	public void clear()
	{
		RegistrationFlow.getInstance(context).clearState();
		TermsAndConditionsManager termsManager = TermsAndConditionsManager.getInstance(context);
		termsManager.saveHash(0);
		termsManager.saveAcceptedOnce(false);
	}

	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onRegIdEmpty(final RegIdEmptyEvent event)
	{
		clear();
	}
}
