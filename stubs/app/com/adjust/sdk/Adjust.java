package com.adjust.sdk;

/**
 * Stand-in for the Adjust attribution SDK, which can't be had here. It offers only the calls the
 * app makes: it keeps the enabled flag and otherwise tracks nothing and sends nothing.
 */
public final class Adjust
{
	private static volatile boolean enabled = true;

	private Adjust()
	{
	}

	/**
	 * An activity was resumed. The stand-in has no session to resume.
	 */
	public static void onResume()
	{
	}

	/**
	 * An activity was paused. The stand-in has no session to pause.
	 */
	public static void onPause()
	{
	}

	/**
	 * Turns tracking on or off.
	 */
	public static void setEnabled(final boolean enabled)
	{
		Adjust.enabled = enabled;
	}
}
