package com.veldetia.smpl.util;

import android.content.Context;

import bo.com.viva.comptelfwd.smpl.R;

import org.joda.time.format.ISODateTimeFormat;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the server's duration strings ("&lt;n&gt;m|h|d", e.g. "30m", "1h", "7d") and ISO-8601
 * timestamps, and formats durations for display.
 */
public final class DurationFormatter
{
	private static final Pattern DURATION = Pattern.compile("\\s*(\\d+)\\s*([mhd])\\s*");

	private DurationFormatter()
	{
	}

	/**
	 * A duration as value and unit texts, e.g. "7" and "days"; toString() joins them.
	 */
	public static final class DurationText
	{
		public final String value;
		public final String unit;

		public DurationText(String value, String unit)
		{
			this.value = value;
			this.unit = unit;
		}

		@Override
		public String toString()
		{
			return unit.isEmpty() ? value : value + " " + unit;
		}
	}

	/**
	 * An unreadable duration keeps its raw text as value with an empty unit.
	 */
	public static DurationText format(Context context, String duration)
	{
		Matcher matcher = duration == null ? null : DURATION.matcher(duration);
		if (matcher == null || !matcher.matches())
		{
			return new DurationText(duration == null ? "" : duration, "");
		}
		int amount;
		try
		{
			amount = Integer.parseInt(matcher.group(1));
		}
		catch (NumberFormatException e)
		{
			return new DurationText(duration, "");
		}
		int unitRes;
		switch (matcher.group(2))
		{
			case "m":
				unitRes = R.plurals.util_duration_minutes;
				break;
			case "h":
				unitRes = R.plurals.util_duration_hours;
				break;
			default:
				unitRes = R.plurals.util_duration_days;
				break;
		}
		return new DurationText(Integer.toString(amount), context.getResources().getQuantityString(unitRes, amount));
	}

	/**
	 * Duration in ms; null, unreadable or zero durations give 0.
	 */
	public static long parseDuration(String duration)
	{
		Matcher matcher = duration == null ? null : DURATION.matcher(duration);
		if (matcher == null || !matcher.matches())
		{
			return 0L;
		}
		long amount;
		try
		{
			amount = Long.parseLong(matcher.group(1));
		}
		catch (NumberFormatException e)
		{
			return 0L;
		}
		switch (matcher.group(2))
		{
			case "m":
				return TimeUnit.MINUTES.toMillis(amount);
			case "h":
				return TimeUnit.HOURS.toMillis(amount);
			default:
				return TimeUnit.DAYS.toMillis(amount);
		}
	}

	/**
	 * Epoch ms of an ISO-8601 timestamp such as "2026-12-17T07:42:00.000Z"; null or unreadable
	 * text gives 0.
	 */
	public static long parseTimestamp(String timestamp)
	{
		if (timestamp == null || timestamp.trim().isEmpty())
		{
			return 0L;
		}
		try
		{
			return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseMillis(timestamp.trim());
		}
		catch (IllegalArgumentException e)
		{
			return 0L;
		}
	}
}
