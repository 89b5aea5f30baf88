package com.veldetia.smpl.util;

import android.content.Context;

import com.veldetia.smpl.pojo.Packet;

import org.joda.time.DateTime;

/**
 * When catalogue packets can be bought. The clock is the device clock plus the server clock skew
 * that PacketManager keeps; a packet is available from its "created" time on (a packet without a
 * readable created time is always available).
 */
public final class PacketAvailability
{
	private static final String PREF_KEY_SKEW_CLOCK = "com.veldetia.smpl.interaction.PacketManager.PREF_KEY_SKEW_CLOCK";

	private PacketAvailability()
	{
	}

	public static final class Result
	{
		public final boolean available;
		/**
		 * The next time the availability changes, or null if it won't.
		 */
		public final DateTime nextChange;

		public Result(boolean available, DateTime nextChange)
		{
			this.available = available;
			this.nextChange = nextChange;
		}
	}

	/**
	 * Reads the skew from PacketManager's preferences file (package name + ".p").
	 */
	public static DateTime now(Context context)
	{
		Context appContext = context.getApplicationContext();
		long skew = appContext.getSharedPreferences(appContext.getPackageName() + ".p", Context.MODE_PRIVATE)
				.getLong(PREF_KEY_SKEW_CLOCK, 0L);
		return DateTime.now().plus(skew);
	}

	public static Result check(Packet packet, DateTime now)
	{
		long created = DurationFormatter.parseTimestamp(packet.getCreated());
		if (created > 0L && created > now.getMillis())
		{
			return new Result(false, new DateTime(created));
		}
		return new Result(true, null);
	}
}
