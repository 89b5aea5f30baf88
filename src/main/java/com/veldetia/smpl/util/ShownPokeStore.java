package com.veldetia.smpl.util;

import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.List;

/**
 * Ids of the pokes shown in a notification on one day. Stored as JSON (Gson) by the
 * notification code; ids of an earlier day count as not shown today.
 */
public class ShownPokeStore
{
	private String day;
	private List<String> ids = new ArrayList<>();

	public String[] getPokeIdsShownToday()
	{
		if (!today().equals(day) || ids == null)
		{
			return new String[0];
		}
		return ids.toArray(new String[0]);
	}

	public void addPokeToList(String id)
	{
		if (!today().equals(day) || ids == null)
		{
			day = today();
			ids = new ArrayList<>();
		}
		if (!ids.contains(id))
		{
			ids.add(id);
		}
	}

	public boolean hasEntries()
	{
		return ids != null && !ids.isEmpty();
	}

	/**
	 * Drops the ids of an earlier day; returns true if anything was dropped.
	 */
	public boolean clearStale()
	{
		if (hasEntries() && !today().equals(day))
		{
			ids = new ArrayList<>();
			day = null;
			return true;
		}
		return false;
	}

	private static String today()
	{
		return LocalDate.now().toString();
	}
}
