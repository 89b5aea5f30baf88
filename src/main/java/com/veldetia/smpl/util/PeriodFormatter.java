package com.veldetia.smpl.util;

import org.joda.time.Period;

/**
 * Reduces a remaining period to its largest non-zero unit for the status panel countdown.
 */
public final class PeriodFormatter
{
	private PeriodFormatter()
	{
	}

	/**
	 * A value/unit pair such as "3" / "d"; unit is one of "d", "h", "m", "s".
	 */
	public static final class Parts
	{
		public final long amount;
		public final String value;
		public final String unit;

		public Parts(long amount, String unit)
		{
			this.amount = amount;
			this.value = Long.toString(amount);
			this.unit = unit;
		}

		@Override
		public String toString()
		{
			return value + " " + unit;
		}
	}

	public static Parts format(Period period)
	{
		long seconds = period == null ? 0L : Math.max(0L, period.toStandardDuration().getStandardSeconds());
		if (seconds >= 86400L)
		{
			return new Parts(seconds / 86400L, "d");
		}
		if (seconds >= 3600L)
		{
			return new Parts(seconds / 3600L, "h");
		}
		if (seconds >= 60L)
		{
			return new Parts(seconds / 60L, "m");
		}
		return new Parts(seconds, "s");
	}
}
