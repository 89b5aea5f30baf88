package com.veldetia.smpl.pojo;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of client events (RFReport, PokeEvent and other RTLogs) and traffic entries to upload.
 * The events are kept as JSON objects of their concrete classes, so a batch survives the JSON
 * round trip through the job extras and PendingInteractions although RTLog is abstract.
 */
public class ClientEvents
{
	private List<JsonObject> events = new ArrayList<>();
	private List<TrafficPojo> traffic = new ArrayList<>();

	public List<JsonObject> getEvents()
	{
		return events;
	}

	public void setEvents(List<? extends RTLog> events)
	{
		final Gson gson = new Gson();
		this.events = new ArrayList<>(events == null ? 0 : events.size());
		if (events != null)
		{
			for (RTLog event : events)
			{
				this.events.add(gson.toJsonTree(event).getAsJsonObject());
			}
		}
	}

	public List<TrafficPojo> getTraffic()
	{
		return traffic;
	}

	public void setTraffic(List<TrafficPojo> traffic)
	{
		this.traffic = traffic != null ? traffic : new ArrayList<TrafficPojo>();
	}

	public boolean isEmpty()
	{
		return (events == null || events.isEmpty()) && (traffic == null || traffic.isEmpty());
	}
}
