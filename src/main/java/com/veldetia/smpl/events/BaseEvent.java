package com.veldetia.smpl.events;

/**
 * Common base of the app's EventBus events. Subscribers cast {@link #type} to the nested enum of
 * the concrete event class.
 */
public class BaseEvent
{
	public Object type;

	public BaseEvent()
	{
	}

	public BaseEvent(Object type)
	{
		this.type = type;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "(" + type + ")";
	}
}
