package com.veldetia.smpl.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collection;

/**
 * App bar of the main screen. Its one child is the header: the background picture, the toolbar
 * and the status panel. The screen sets or animates the header height; while the header
 * collapses, the toolbar stays pinned at the top and the panel's compact strip stays below it.
 */
public class AdjustingAppBarLayout extends AppBarLayout
{
	/**
	 * Told when a height transition started with transitionEndListener ends without being
	 * stopped.
	 */
	public interface TransitionListener
	{
		void onTransitionEnd();
	}

	public ImageView backgroundView;

	public Toolbar toolbar;

	public StatusPanel statusPanel;

	public final Context context;

	public long transitionDurationMs;

	public final Collection<TransitionListener> transitionListeners = new ArrayList<>();

	/**
	 * Keeps the background picture as tall as the header while no transition runs.
	 */
	public final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
			new ViewTreeObserver.OnGlobalLayoutListener()
	{
		@Override
		public void onGlobalLayout()
		{
			View header = getHeader();

			if (heightAnimator == null && header != null && backgroundView != null
					&& header.getHeight() > 0
					&& backgroundView.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT
					&& backgroundView.getLayoutParams().height != header.getHeight()) {
				setBackgroundHeight(header.getHeight());
			}
		}
	};

	/**
	 * Notifies transitionListeners when the animation ends, but not when it was stopped.
	 */
	public final Animator.AnimatorListener transitionEndListener = new AnimatorListenerAdapter()
	{
		private boolean canceled;

		@Override
		public void onAnimationStart(Animator animation)
		{
			canceled = false;
		}

		@Override
		public void onAnimationCancel(Animator animation)
		{
			canceled = true;
		}

		@Override
		public void onAnimationEnd(Animator animation)
		{
			if (!canceled) {
				for (TransitionListener listener : new ArrayList<>(transitionListeners)) {
					listener.onTransitionEnd();
				}
			}
		}
	};

	private ValueAnimator heightAnimator;

	public AdjustingAppBarLayout(Context context)
	{
		this(context, null);
	}

	public AdjustingAppBarLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		transitionDurationMs = context.getResources().getInteger(android.R.integer.config_longAnimTime);

		// The toolbar is moved down by as much as the header scrolled up, so it stays on top.
		addOnOffsetChangedListener(new OnOffsetChangedListener()
		{
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int offset)
			{
				if (toolbar != null) {
					toolbar.setTranslationY(-offset);
				}
			}
		});
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		View header = getHeader();

		if (header instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) header;

			for (int i = 0; i < group.getChildCount(); ++i) {
				View child = group.getChildAt(i);

				if (child instanceof Toolbar) {
					toolbar = (Toolbar) child;
				} else if (child instanceof StatusPanel) {
					statusPanel = (StatusPanel) child;
				} else if (child instanceof ImageView) {
					backgroundView = (ImageView) child;
				}
			}

			// Collapsed, the header keeps the toolbar and the panel's compact strip.
			if (toolbar != null && statusPanel != null) {
				header.setMinimumHeight(toolbar.getLayoutParams().height + statusPanel.getCompactHeight());
			}
		}
	}

	private View getHeader()
	{
		return getChildCount() > 0 ? getChildAt(0) : null;
	}

	public static void setViewVisibility(View view, int visibility)
	{
		if (view != null && view.getVisibility() != visibility) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * Sets the header height in pixels.
	 */
	public void setAdjustingAppBarHeight(int height)
	{
		View header = getHeader();

		if (header != null) {
			ViewGroup.LayoutParams params = header.getLayoutParams();
			params.height = height;
			header.setLayoutParams(params);
		}
	}

	/**
	 * Sets the background picture height in pixels.
	 */
	public void setBackgroundHeight(int height)
	{
		if (backgroundView != null) {
			ViewGroup.LayoutParams params = backgroundView.getLayoutParams();
			params.height = height;
			backgroundView.setLayoutParams(params);
		}
	}

	/**
	 * Animates header and background from one height to another. The toolbar is shown again when
	 * the animation ends or is stopped. The listener may be null.
	 */
	public void animateHeight(int fromHeight, int toHeight, long durationMs, Animator.AnimatorListener listener)
	{
		stopTransition();
		final ValueAnimator animator = ValueAnimator.ofInt(fromHeight, toHeight).setDuration(durationMs);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				int height = (Integer) animation.getAnimatedValue();
				setAdjustingAppBarHeight(height);
				setBackgroundHeight(height);
			}
		});
		animator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				if (heightAnimator == animator) {
					heightAnimator = null;
				}

				setViewVisibility(toolbar, View.VISIBLE);
			}
		});

		if (listener != null) {
			animator.addListener(listener);
		}

		heightAnimator = animator;
		animator.start();
	}

	/**
	 * Stops a running height animation where it is.
	 */
	public void stopTransition()
	{
		if (heightAnimator != null) {
			ValueAnimator animator = heightAnimator;
			heightAnimator = null;
			animator.cancel();
		}
	}
}
