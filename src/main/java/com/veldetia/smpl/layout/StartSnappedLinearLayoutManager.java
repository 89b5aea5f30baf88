package com.veldetia.smpl.layout;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

/**
 * Vertical list layout whose smooth scroll stops with the target item at the top of the list.
 */
public class StartSnappedLinearLayoutManager extends LinearLayoutManager
{
	public StartSnappedLinearLayoutManager(Context context)
	{
		super(context);
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position)
	{
		LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext())
		{
			@Override
			protected int getVerticalSnapPreference()
			{
				return SNAP_TO_START;
			}
		};
		scroller.setTargetPosition(position);
		startSmoothScroll(scroller);
	}
}
