/*
 * A ValueAnimator sweeps 0 to 360 degrees every second and repeats without end. Each update stores
 * the angle, counts finished turns and invalidates the drawable, or the parent view when no
 * callback is set. draw() centres everything on the bounds' centre: the background circle uses
 * half the smaller of the fixed width and height, and the arc uses the given radius and stroke.
 * setAlpha changes both paints, but the colour filter applies only to the arc.
 */
package com.veldetia.smpl.drawable;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Indeterminate spinner of a fixed size: a rotating arc (one colour per turn, taken in turn from
 * colors) over a filled circle of config.backgroundColor, centred in its bounds.
 */
public class SpinnerDrawable extends Drawable implements Animatable
{
	/**
	 * Settings read on each draw.
	 */
	public static class Config
	{
		public int backgroundColor;
	}

	public final Config config = new Config();

	private final View parent;

	/**
	 * These are fixed sizes, reported as the intrinsic size after truncation to int.
	 */
	private final float width;

	private final float height;

	private final float radius;

	private final int[] colors;

	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final RectF arcBounds = new RectF();

	private final ValueAnimator animator;

	private float angle;

	/**
	 * This counts completed turns and selects the arc colour by modulo. For example, with 3
	 * colours, turn 4 uses colors[1].
	 */
	private int turn;

	public SpinnerDrawable(View parent, float width, float height, float radius, float stroke, int[] colors)
	{
		this.parent = parent;
		this.width = width;
		this.height = height;
		this.radius = radius;
		this.colors = colors;
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(stroke);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		backgroundPaint.setStyle(Paint.Style.FILL);

		animator = ValueAnimator.ofFloat(0f, 360f);
		animator.setDuration(1000L);
		animator.setInterpolator(new LinearInterpolator());
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				float value = (Float) animation.getAnimatedValue();

				// A smaller angle than before means a new turn began.
				if (value < angle) {
					++turn;
				}

				angle = value;
				invalidateSelf();

				// Without a callback, invalidateSelf reaches no view, so the parent is redrawn
				// directly.
				if (getCallback() == null) {
					SpinnerDrawable.this.parent.invalidate();
				}
			}
		});
	}

	@Override
	public void draw(Canvas canvas)
	{
		Rect bounds = getBounds();
		float cx = bounds.exactCenterX();
		float cy = bounds.exactCenterY();

		// A colour with alpha 0 skips the circle, and so does the field's default value of 0.
		if (Color.alpha(config.backgroundColor) != 0) {
			backgroundPaint.setColor(config.backgroundColor);
			canvas.drawCircle(cx, cy, Math.min(width, height) / 2f, backgroundPaint);
		}

		// When colors is null or empty, the arc keeps the paint's default colour.
		if (colors != null && colors.length > 0) {
			arcPaint.setColor(colors[turn % colors.length]);
		}

		arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
		// Canvas angles start at three o'clock and run clockwise, so subtracting 90 starts the arc
		// at the top when angle is 0. The 270-degree sweep leaves a quarter gap. For example,
		// angle 90 draws from 0 through 270.
		canvas.drawArc(arcBounds, angle - 90f, 270f, false, arcPaint);
	}

	@Override
	public int getIntrinsicWidth()
	{
		return (int) width;
	}

	@Override
	public int getIntrinsicHeight()
	{
		return (int) height;
	}

	@Override
	public void setAlpha(int alpha)
	{
		arcPaint.setAlpha(alpha);
		backgroundPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter)
	{
		arcPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void start()
	{
		// The guard avoids restarting a running animator, which would jump the angle back to 0.
		if (!animator.isStarted()) {
			animator.start();
		}
	}

	@Override
	public void stop()
	{
		// Cancelling keeps angle and turn as they were, so draw keeps showing the last frame.
		animator.cancel();
	}

	@Override
	public boolean isRunning()
	{
		return animator.isRunning();
	}
}
