package com.veldetia.smpl.menu;

/**
 * One row of the history list, made from a HistoryItem by HistoryAdapter.toEntries.
 */
public class HistoryEntry
{
	public final String	title;
	public final String	date;
	public final String	cost;
	
	public HistoryEntry(HistoryItem item)
	{
		this.title = item.description;
		this.date = item.purchaseTime;
		this.cost = item.cost;
	}
}
