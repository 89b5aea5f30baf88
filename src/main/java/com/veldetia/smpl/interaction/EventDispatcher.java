package com.veldetia.smpl.interaction;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts request results and app events from the network jobs on the default EventBus.
 */
public final class EventDispatcher
{
	private EventDispatcher()
	{
	}

	public static void post(final Object event)
	{
		EventBus.getDefault().post(event);
	}
}
