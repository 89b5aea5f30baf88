package com.veldetia.smpl.util;

import org.joda.time.DateTime;

/**
 * "HH:mm" times of day and daily windows, used for the do-not-disturb period.
 */
public final class TimeUtils
{
	private TimeUtils()
	{
	}

	/**
	 * Hour of "HH:mm"; unreadable text gives 0.
	 */
	public static int parseHour(String time)
	{
		return part(time, 0, 23);
	}

	/**
	 * Minute of "HH:mm"; unreadable text gives 0.
	 */
	public static int parseMinute(String time)
	{
		return part(time, 1, 59);
	}

	/**
	 * True if now lies in [start, end). A window whose end is before its start wraps midnight,
	 * e.g. 22:00-07:00; start equal to end is an empty window.
	 */
	public static boolean isWithinRange(DateTime now, int startHour, int endHour, int startMin, int endMin)
	{
		int current = now.getHourOfDay() * 60 + now.getMinuteOfHour();
		int start = startHour * 60 + startMin;
		int end = endHour * 60 + endMin;
		if (start <= end)
		{
			return current >= start && current < end;
		}
		return current >= start || current < end;
	}

	/**
	 * Milliseconds from nowMs until the next hour:minute after now (today, or tomorrow if that
	 * time has passed).
	 */
	public static long millisUntil(DateTime now, int hour, int minute, long nowMs)
	{
		DateTime next = now.withTime(hour, minute, 0, 0);
		if (!next.isAfter(now))
		{
			next = next.plusDays(1);
		}
		return Math.max(0L, next.getMillis() - nowMs);
	}

	private static int part(String time, int index, int max)
	{
		if (time == null)
		{
			return 0;
		}
		String[] parts = time.trim().split(":");
		if (parts.length != 2)
		{
			return 0;
		}
		try
		{
			int value = Integer.parseInt(parts[index].trim());
			return value < 0 || value > max ? 0 : value;
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
