package com.veldetia.smpl.event;

import com.veldetia.smpl.events.BaseEvent;

/**
 * State of the current packet session; {@link #type} holds a {@link State}.
 */
public class SessionStateEvent extends BaseEvent
{
	public enum State
	{
		ACTIVE
	}

	public SessionStateEvent(State state)
	{
		super(state);
	}
}
