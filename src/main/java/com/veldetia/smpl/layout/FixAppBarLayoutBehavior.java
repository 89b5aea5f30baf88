package com.veldetia.smpl.layout;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * AppBarLayout behavior that ends a fling of the list once the app bar is fully expanded or
 * collapsed, so the fling cannot keep the bar from reacting to the next touch.
 */
public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior
{
	public FixAppBarLayoutBehavior()
	{
		super();
	}

	@Override
	public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target,
			int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type)
	{
		super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed,
				dxUnconsumed, dyUnconsumed, type);
		stopNestedScrollIfNeeded(dyUnconsumed, child, target, type);
	}

	@Override
	public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target,
			int dx, int dy, int[] consumed, int type)
	{
		super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
		stopNestedScrollIfNeeded(dy, child, target, type);
	}

	private void stopNestedScrollIfNeeded(int dy, AppBarLayout child, View target, int type)
	{
		if (type == ViewCompat.TYPE_NON_TOUCH) {
			int offset = getTopAndBottomOffset();

			if ((dy < 0 && offset == 0) || (dy > 0 && offset == -child.getTotalScrollRange())) {
				ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
			}
		}
	}
}
