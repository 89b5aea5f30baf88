package com.veldetia.smpl.dialog;

import android.app.Activity;
import android.content.Context;

/**
 * Lets the menu screens host the app's notice dialogs: bind attaches the screen to the
 * DialogManager and shows what is pending, unbind detaches it.
 */
public final class DialogHelper
{
	private static volatile DialogHelper instance;

	private final DialogManager dialogManager;

	private DialogHelper(final Context context)
	{
		dialogManager = DialogManager.getInstance(context);
	}

	public static DialogHelper getInstance(final Context context)
	{
		if (instance == null)
		{
			synchronized (DialogHelper.class)
			{
				if (instance == null)
				{
					instance = new DialogHelper(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	public void bind(final Activity activity)
	{
		dialogManager.attach(activity);
		dialogManager.showPending();
	}

	public void unbind(final Activity activity)
	{
		dialogManager.detach(activity);
	}

	public static boolean isDialogShowing(final Context context)
	{
		return DialogManager.getInstance(context).isShowing();
	}
}
