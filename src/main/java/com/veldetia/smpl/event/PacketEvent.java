package com.veldetia.smpl.event;

import com.veldetia.smpl.events.BaseEvent;

/**
 * Change of the active packet session; {@link #type} holds a {@link Type}.
 */
public class PacketEvent extends BaseEvent
{
	public enum Type
	{
		EXPIRED,
		FALLBACK
	}

	public PacketEvent(Type type)
	{
		super(type);
	}
}
