/*
 * Searches an activity's view tree depth-first for a shown TextView whose whole text equals the
 * given string. Starting at the decor view lets it reach views outside the content layout, such as
 * snackbars.
 */
package com.veldetia.smpl.menu;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Looks for a text among the views an activity shows (snackbars included). */
final class Screens
{
	private Screens()
	{
	}

	static boolean shows(Activity activity, String text)
	{
		return shows(activity.getWindow().getDecorView(), text);
	}

	private static boolean shows(View view, String text)
	{
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
		{
			return true;
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				if (shows(((ViewGroup) view).getChildAt(i), text))
				{
					return true;
				}
			}
		}
		return false;
	}
}
