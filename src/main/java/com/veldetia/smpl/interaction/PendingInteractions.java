package com.veldetia.smpl.interaction;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.pojo.ClientEvents;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Client event batches whose upload failed, kept in SharedPreferences until they are sent again.
 * dispatch moves the stored batches into pending (and, when now is set, uploads them at once);
 * applyPending uploads the batches it is given.
 */
public final class PendingInteractions
{
	private static final String PREF_KEY_ITEMS = "com.veldetia.smpl.interaction.PendingInteractions.PREF_KEY_ITEMS";

	private static volatile PendingInteractions instance;

	private final Context context;
	private final SharedPreferences prefs;
	private final Gson gson = new Gson();

	public final List<ClientEvents> items = new ArrayList<>();
	/**
	 * Batches taken out of items by dispatch and not uploaded yet, or null.
	 */
	public List<ClientEvents> pending;

	private PendingInteractions(final Context context)
	{
		this.context = context.getApplicationContext();
		prefs = this.context.getSharedPreferences(this.context.getPackageName() + ".pending", Context.MODE_PRIVATE);
		final String json = prefs.getString(PREF_KEY_ITEMS, null);
		if (json != null)
		{
			try
			{
				final List<ClientEvents> stored = gson.fromJson(json, new TypeToken<List<ClientEvents>>()
				{
				}.getType());
				if (stored != null)
				{
					items.addAll(stored);
				}
			}
			catch (JsonParseException e)
			{
				prefs.edit().remove(PREF_KEY_ITEMS).apply();
			}
		}
	}

	public static PendingInteractions getInstance(final Context context)
	{
		if (instance == null)
		{
			synchronized (PendingInteractions.class)
			{
				if (instance == null)
				{
					instance = new PendingInteractions(context);
				}
			}
		}
		return instance;
	}

	public synchronized void store(final ClientEvents events)
	{
		if (events != null)
		{
			items.add(events);
			persist();
		}
	}

	/**
	 * Takes every stored batch out of storage into pending; now uploads pending right away.
	 */
	public synchronized void dispatch(final boolean now)
	{
		if (pending == null)
		{
			pending = new ArrayList<>();
		}
		pending.addAll(items);
		items.clear();
		persist();
		if (now)
		{
			applyPending(pending);
			pending = null;
		}
	}

	/**
	 * Schedules one upload per batch. A batch that fails again comes back through store.
	 */
	public void applyPending(final List<ClientEvents> batches)
	{
		if (batches == null)
		{
			return;
		}
		for (ClientEvents events : new ArrayList<>(batches))
		{
			ClientNetworkJob.schedule(context, ClientNetworkJob.TYPE_SEND_CLIENT_EVENTS, events);
		}
		batches.clear();
	}

	private void persist()
	{
		prefs.edit().putString(PREF_KEY_ITEMS, gson.toJson(items)).apply();
	}
}
