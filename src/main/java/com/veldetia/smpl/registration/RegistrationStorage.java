package com.veldetia.smpl.registration;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Keeps the registration in progress across process restarts: the number sent in phase one and
 * the token of this registration attempt.
 */
public final class RegistrationStorage
{
	private static final String KEY_MSISDN = "com.veldetia.smpl.registration.RegistrationStorage.KEY_MSISDN";
	private static final String KEY_TOKEN = "com.veldetia.smpl.registration.RegistrationStorage.KEY_TOKEN";

	private static volatile RegistrationStorage instance;

	private final SharedPreferences prefs;

	private RegistrationStorage(final Context context)
	{
		prefs = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".registration", Context.MODE_PRIVATE);
	}

	public static RegistrationStorage getInstance(final Context context)
	{
		if (instance == null)
		{
			synchronized (RegistrationStorage.class)
			{
				if (instance == null)
				{
					instance = new RegistrationStorage(context);
				}
			}
		}
		return instance;
	}

	public String getMsisdn()
	{
		return prefs.getString(KEY_MSISDN, null);
	}

	public void setMsisdn(final String msisdn)
	{
		prefs.edit().putString(KEY_MSISDN, msisdn).apply();
	}

	/**
	 * The token of the current attempt, created when first asked for.
	 */
	public String getToken()
	{
		String token = prefs.getString(KEY_TOKEN, null);
		if (token == null)
		{
			token = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_TOKEN, token).apply();
		}
		return token;
	}

	public void clear()
	{
		prefs.edit().clear().apply();
	}
}
