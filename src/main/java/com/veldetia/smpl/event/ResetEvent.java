package com.veldetia.smpl.event;

import com.veldetia.smpl.events.BaseEvent;

/**
 * Result of a reset request; {@link #type} holds a {@link Type}.
 */
public class ResetEvent extends BaseEvent
{
	public enum Type
	{
		RESET_SOFT_SUCCESS
	}

	public ResetEvent(Type type)
	{
		super(type);
	}
}
