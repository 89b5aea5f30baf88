package com.veldetia.smpl.interaction;

import android.content.Context;
import android.util.Log;

import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.pojo.ClientEvents;
import com.veldetia.smpl.pojo.PokeEvent;
import com.veldetia.smpl.pojo.RTLog;
import com.veldetia.smpl.pojo.TrafficPojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Reports client events to the server: every RTLog posted on the EventBus (registration steps,
 * screen transitions), poke events handed to startTrackingEvent, and the traffic lists of the
 * traffic job. Each report becomes a ClientEvents upload (TYPE_SEND_CLIENT_EVENTS). An event
 * tracked with a duration is reported once per that many seconds for the same key.
 */
public final class EventTracker
{
	private static volatile EventTracker instance;

	private final Context context;
	private final Map<String, Long> lastTrackedSecs = new HashMap<>();

	private EventTracker(final Context context)
	{
		this.context = context.getApplicationContext();
		EventBus.getDefault().register(this);
	}

	public static EventTracker getInstance(final Context context)
	{
		if (instance == null)
		{
			synchronized (EventTracker.class)
			{
				if (instance == null)
				{
					instance = new EventTracker(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Reports the event unless the same key was reported less than durationSecs ago. For example
	 * a poke SHOWN twice within a 300 s window is reported once.
	 */
	public void startTrackingEvent(final RTLog event, final long durationSecs)
	{
		if (durationSecs > 0)
		{
			final String key = event instanceof PokeEvent ? ((PokeEvent) event).getKey(durationSecs)
				: event.getClass().getName() + "-" + durationSecs;
			synchronized (lastTrackedSecs)
			{
				final Long last = lastTrackedSecs.get(key);
				if (last != null && event.getTimestamp() - last < durationSecs)
				{
					return;
				}
				lastTrackedSecs.put(key, event.getTimestamp());
			}
		}
		final List<RTLog> events = new ArrayList<>(1);
		events.add(event);
		send(events, new ArrayList<TrafficPojo>(0));
	}

	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onLog(final RTLog event)
	{
		startTrackingEvent(event, 0L);
	}

	/**
	 * The traffic job posts its usage entries as a List.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onTraffic(final List<?> list)
	{
		final List<TrafficPojo> traffic = new ArrayList<>(list.size());
		for (Object item : list)
		{
			if (item instanceof TrafficPojo)
			{
				traffic.add((TrafficPojo) item);
			}
		}
		if (!traffic.isEmpty())
		{
			send(new ArrayList<RTLog>(0), traffic);
		}
	}

	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onError(final ErrorEvent event)
	{
		Log.w("EventTracker", "error on " + event.threadName, event.error);
	}

	private void send(final List<RTLog> events, final List<TrafficPojo> traffic)
	{
		final ClientEvents clientEvents = new ClientEvents();
		clientEvents.setEvents(events);
		clientEvents.setTraffic(traffic);
		ClientNetworkJob.schedule(context, ClientNetworkJob.TYPE_SEND_CLIENT_EVENTS, clientEvents);
	}
}
