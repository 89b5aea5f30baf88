package com.veldetia.smpl.interaction.events;

/**
 * Posted after a registered account was found without a reg id and was unregistered locally.
 */
public class RegIdEmptyEvent
{
	public final Reason reason;

	public RegIdEmptyEvent(final Reason reason)
	{
		this.reason = reason;
	}

	public enum Reason
	{
		REG_ID_EMPTY
	}
}
