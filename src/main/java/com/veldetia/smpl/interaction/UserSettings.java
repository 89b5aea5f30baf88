/*
 * Reads the user's saved purchase option and tracking switch from a private preferences file,
 * through one instance shared by all callers.
 */
package com.veldetia.smpl.interaction;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldetia.smpl.interaction.events.PurchaseRequest;

/**
 * User choices kept across runs: how purchases are paid and whether usage tracking is off.
 */
public final class UserSettings
{
	private static final String PREF_KEY_PURCHASE_OPTION = "com.veldetia.smpl.interaction.UserSettings.PREF_KEY_PURCHASE_OPTION";
	private static final String PREF_KEY_TRACKING_DISABLED = "com.veldetia.smpl.interaction.UserSettings.PREF_KEY_TRACKING_DISABLED";

	private static volatile UserSettings instance;

	private final SharedPreferences prefs;

	private UserSettings(final Context context)
	{
		// The file name is the package name plus ".settings", opened through the application
		// context so the instance holds no activity.
		prefs = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".settings", Context.MODE_PRIVATE);
	}

	public static UserSettings getInstance(final Context context)
	{
		if (instance == null)
		{
			synchronized (UserSettings.class)
			{
				// Checking again under the lock keeps two threads that both saw null from each
				// building an instance; only the first caller's context is used.
				if (instance == null)
				{
					instance = new UserSettings(context);
				}
			}
		}
		return instance;
	}

	public String getPurchaseOption()
	{
		// With nothing stored, purchases are paid from the balance.
		return prefs.getString(PREF_KEY_PURCHASE_OPTION, PurchaseRequest.PAYMENT_BALANCE);
	}

	public boolean isTrackingDisabled()
	{
		// Unset means tracking stays on.
		return prefs.getBoolean(PREF_KEY_TRACKING_DISABLED, false);
	}
}
