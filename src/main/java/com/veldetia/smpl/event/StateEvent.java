package com.veldetia.smpl.event;

import com.veldetia.smpl.events.BaseEvent;

/**
 * Device state change (connectivity or SIM); {@link #type} holds a {@link Type}.
 */
public class StateEvent extends BaseEvent
{
	public enum Type
	{
		CONNECTIVITY_CHANGED,
		SIM_CHANGED
	}

	public StateEvent(Type type)
	{
		super(type);
	}
}
