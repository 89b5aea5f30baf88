/*
 * Adapts the purchase history to a RecyclerView. The constructor turns each HistoryItem into a
 * HistoryEntry once. The RecyclerView then calls getItemCount for the row count,
 * onCreateViewHolder for each new row view, and onBindViewHolder to fill a row from entries at its
 * position. The entries list is public and can be changed by its holder; a change shows only after
 * the adapter is notified.
 */
package com.veldetia.smpl.menu;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bo.com.viva.comptelfwd.smpl.R;

import java.util.ArrayList;

/**
 * Purchase history rows: description, purchase time and cost, one row per item in the order
 * given. HistoryActivity replaces the entries when a new history arrives.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder>
{
	private final LayoutInflater		inflater;
	
	public final ArrayList<HistoryEntry>	entries;
	
	public HistoryAdapter(Context context, ArrayList<HistoryItem> items)
	{
		this.inflater = LayoutInflater.from(context);
		// items must not be null, since toEntries reads its size.
		this.entries = toEntries(items);
	}
	
	public ArrayList<HistoryEntry> toEntries(ArrayList<HistoryItem> items)
	{
		// Sized to the input and kept in the same order; an empty list gives zero rows.
		ArrayList<HistoryEntry> result = new ArrayList<HistoryEntry>(items.size());
		for (HistoryItem item : items)
			result.add(new HistoryEntry(item));
		return result;
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// Passing parent applies the row layout's parameters, and attachToRoot false leaves adding
		// the view to the RecyclerView.
		return new ViewHolder(inflater.inflate(R.layout.item_history, parent, false));
	}
	
	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		// position is always between 0 and getItemCount() - 1.
		HistoryEntry entry = entries.get(position);
		holder.title.setText(entry.title);
		holder.date.setText(entry.date);
		holder.cost.setText(entry.cost);
	}
	
	@Override
	public int getItemCount()
	{
		return entries.size();
	}
	
	/**
	 * Looks up the three text views once per row view, so binding a recycled row only sets the
	 * text.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder
	{
		final TextView	title;
		final TextView	date;
		final TextView	cost;
		
		ViewHolder(View itemView)
		{
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.text_view_item_history_title);
			date = (TextView) itemView.findViewById(R.id.text_view_item_history_date);
			cost = (TextView) itemView.findViewById(R.id.text_view_item_history_cost);
		}
	}
}
