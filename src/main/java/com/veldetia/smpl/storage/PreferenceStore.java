/*
 * Keeps one process-wide store that get and put use to read and write booleans and strings by key.
 * getInstance builds it lazily with double-checked locking, and each put commits through its own
 * editor.
 */
package com.veldetia.smpl.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small typed key/value store in its own SharedPreferences file. A missing BOOLEAN reads
 * Boolean.FALSE, a missing STRING reads null; putting a null STRING removes the key.
 */
public class PreferenceStore
{
	public enum PreferenceType
	{
		BOOLEAN,
		STRING
	}

	/**
	 * Volatile so that the unsynchronized first check in getInstance sees a fully built store.
	 */
	private static volatile PreferenceStore instance;

	private final SharedPreferences prefs;

	private PreferenceStore(Context context)
	{
		Context appContext = context.getApplicationContext();
		prefs = appContext.getSharedPreferences(appContext.getPackageName() + ".store", Context.MODE_PRIVATE);
	}

	public static PreferenceStore getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (PreferenceStore.class)
			{
				if (instance == null)
				{
					// Only the first caller's context is used; contexts passed later are ignored.
					instance = new PreferenceStore(context);
				}
			}
		}
		return instance;
	}

	public Object get(PreferenceType type, String key)
	{
		switch (type)
		{
			case BOOLEAN:
				return Boolean.valueOf(prefs.getBoolean(key, false));
			case STRING:
			default:
				return prefs.getString(key, null);
		}
	}

	public void put(PreferenceType type, String key, Object value)
	{
		SharedPreferences.Editor editor = prefs.edit();
		switch (type)
		{
			case BOOLEAN:
				// Only Boolean.TRUE writes true; null, the text "true" or any other value writes
				// false.
				editor.putBoolean(key, Boolean.TRUE.equals(value));
				break;
			case STRING:
			default:
				if (value == null)
				{
					editor.remove(key);
				}
				else
				{
					// Non-string values are kept as their toString text, e.g. Integer 5 becomes
					// "5".
					editor.putString(key, value.toString());
				}
				break;
		}
		editor.apply();
	}
}
