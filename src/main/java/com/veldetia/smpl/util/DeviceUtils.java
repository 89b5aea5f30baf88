package com.veldetia.smpl.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen measurements used for layout decisions.
 */
public final class DeviceUtils
{
	/**
	 * Screens shorter than this (in dp) hide the registration toolbar to leave room for the
	 * keypad.
	 */
	private static final int SMALL_SCREEN_HEIGHT_DP = 560;

	private DeviceUtils()
	{
	}

	public static int getScreenHeight(Activity activity)
	{
		return activity.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getStatusBarHeight(Activity activity)
	{
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}

	public static boolean shouldHideToolbar(Context context)
	{
		Configuration configuration = context.getResources().getConfiguration();
		return configuration.screenHeightDp != Configuration.SCREEN_HEIGHT_DP_UNDEFINED
				&& configuration.screenHeightDp < SMALL_SCREEN_HEIGHT_DP;
	}
}
