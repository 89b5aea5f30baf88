package com.veldetia.smpl.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links in the app that handles them (usually the browser).
 */
public final class IntentHelper
{
	private IntentHelper()
	{
	}

	/**
	 * Returns false when the link is empty or no app can open it.
	 */
	public static boolean openLink(Context context, String link)
	{
		if (link == null || link.isEmpty())
		{
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try
		{
			context.startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException e)
		{
			return false;
		}
	}
}
