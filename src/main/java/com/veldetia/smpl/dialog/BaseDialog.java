package com.veldetia.smpl.dialog;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * An overlay view that jobs.DialogManager adds to the WindowManager. It slides in when attached
 * (unless skipAnimation was called). playExitAnimation() plays its closing fade and then tells the
 * animation listener that it ended, after which the manager removes the view and calls dismiss().
 */
public class BaseDialog extends FrameLayout
{
	private static final long ANIMATION_MS = 300L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Animation.AnimationListener animationListener;
	private boolean skipEntryAnimation;
	private boolean closing;
	private boolean dismissed;

	public BaseDialog(final Context context)
	{
		super(context);
	}

	public void skipAnimation()
	{
		skipEntryAnimation = true;
	}

	public WindowManager.LayoutParams getWindowLayoutParams()
	{
		final int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
			? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, type,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
			PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.BOTTOM;
		return params;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (!skipEntryAnimation)
		{
			final Animation entry = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
			entry.setDuration(ANIMATION_MS);
			startAnimation(entry);
		}
	}

	public void setAnimationListener(final Animation.AnimationListener listener)
	{
		this.animationListener = listener;
	}

	/**
	 * Plays the closing animation once. The listener hears of its end after ANIMATION_MS, whether
	 * or not the view is on screen.
	 */
	public void playExitAnimation()
	{
		if (closing || dismissed)
		{
			return;
		}
		closing = true;
		final Animation exit = new AlphaAnimation(1f, 0f);
		exit.setDuration(ANIMATION_MS);
		exit.setFillAfter(true);
		startAnimation(exit);
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (animationListener != null)
				{
					animationListener.onAnimationEnd(exit);
				}
			}
		}, ANIMATION_MS);
	}

	public void dismiss()
	{
		dismissed = true;
		animationListener = null;
		clearAnimation();
		handler.removeCallbacksAndMessages(null);
		onDismiss();
	}

	public boolean isDismissed()
	{
		return dismissed;
	}

	/**
	 * Hook for subclasses to release what they hold.
	 */
	protected void onDismiss()
	{
	}
}
