package com.veldetia.smpl.event;

import android.content.Context;

import com.veldetia.smpl.storage.PreferenceStore;

/**
 * Sticky flags that outlive the process: each key is kept as a boolean in the PreferenceStore
 * under the key string itself (posted = true, removed = false).
 */
public final class StickyEvents
{
	private StickyEvents()
	{
	}

	public static void postSticky(Context context, String key)
	{
		PreferenceStore.getInstance(context).put(PreferenceStore.PreferenceType.BOOLEAN, key, true);
	}

	public static void removeSticky(Context context, String key)
	{
		PreferenceStore.getInstance(context).put(PreferenceStore.PreferenceType.BOOLEAN, key, false);
	}

	public static boolean contains(Context context, String key)
	{
		return (Boolean) PreferenceStore.getInstance(context).get(PreferenceStore.PreferenceType.BOOLEAN, key);
	}
}
