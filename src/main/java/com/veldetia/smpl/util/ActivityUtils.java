package com.veldetia.smpl.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.veldetia.smpl.helper.IntentHelper;
import com.veldetia.smpl.interaction.SimStateMonitor;
import com.veldetia.smpl.registration.IntroActivity;
import com.veldetia.smpl.registration.OrderSimActivity;

/**
 * Navigation helpers shared by the screens: registration entry, store and web links, app exit and
 * hiding the soft keyboard.
 */
public final class ActivityUtils
{
	private ActivityUtils()
	{
	}

	/**
	 * Opens the registration flow, which starts at the intro screen, or at the order-SIM screen when
	 * the SIM is not the operator's.
	 */
	public static void openRegistration(Activity activity)
	{
		boolean operatorSim = SimStateMonitor.getInstance(activity).isOperatorValid();
		activity.startActivity(new Intent(activity, operatorSim ? IntroActivity.class : OrderSimActivity.class));
	}

	/**
	 * After an unregister, replaces the running screens with the registration intro.
	 */
	public static void handleUnregistered(Context context)
	{
		context.startActivity(new Intent(context, IntroActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}

	/**
	 * Opens the store page of a package: the store app if installed, else its web page.
	 */
	public static void openAppInStore(Activity activity, String packageName)
	{
		try
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		}
		catch (ActivityNotFoundException e)
		{
			openUrl(activity, "https://play.google.com/store/apps/details?id=" + packageName);
		}
	}

	public static void openUrl(Activity activity, String url)
	{
		IntentHelper.openLink(activity, url);
	}

	/**
	 * Closes every screen of the app's task.
	 */
	public static void exitApp(Activity activity)
	{
		activity.finishAffinity();
	}

	public static void hideSoftKeyboard(Activity activity)
	{
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
		if (inputMethodManager != null && view != null)
		{
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
