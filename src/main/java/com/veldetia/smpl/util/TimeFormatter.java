package com.veldetia.smpl.util;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Formats a point in time as the device's short date and time.
 */
public final class TimeFormatter
{
	private final Context context;

	private TimeFormatter(Context context)
	{
		this.context = context.getApplicationContext();
	}

	public static TimeFormatter getInstance(Context context)
	{
		return new TimeFormatter(context);
	}

	public String format(long epochMs)
	{
		return DateUtils.formatDateTime(context, epochMs,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE);
	}
}
