package com.veldetia.smpl.menu;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * One purchase of the history: its description (the packet's duration), purchase time and
 * formatted cost. The purchase time is formatted here, with the given context's locale.
 */
public class HistoryItem
{
	public final String	description;
	public final long	purchaseTimeMillis;
	public final String	purchaseTime;
	public final String	cost;
	
	public HistoryItem(Context context, String description, long purchaseTimeMillis, String cost)
	{
		this.description = description;
		this.purchaseTimeMillis = purchaseTimeMillis;
		this.purchaseTime = DateUtils.formatDateTime(context, purchaseTimeMillis,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
		this.cost = cost;
	}
}
