package com.veldetia.smpl.util;

import android.content.Context;

/**
 * Builds Messages from string resources.
 */
public final class MessageFactory
{
	private MessageFactory()
	{
	}

	public static Message create(Context context, int stringRes)
	{
		return new Message(context.getText(stringRes));
	}

	/**
	 * The resource is a format string with one argument; a null argument is filled as "".
	 */
	public static Message create(Context context, int stringRes, String arg)
	{
		return new Message(context.getString(stringRes, arg != null ? arg : ""));
	}
}
