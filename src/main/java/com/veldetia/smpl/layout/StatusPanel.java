package com.veldetia.smpl.layout;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.ConnectionState;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.pojo.ActivePacket;
import com.veldetia.smpl.util.DurationFormatter;
import com.veldetia.smpl.util.PeriodFormatter;

import org.joda.time.Duration;
import org.joda.time.Period;

/**
 * Status panel of the main screen: the active packet with its countdown (connected), or the
 * state without one (disconnected). Each state has an extended view and a compact strip at the
 * panel's bottom, which stays visible under the toolbar when the header is collapsed.
 */
public class StatusPanel extends FrameLayout
{
	/**
	 * Counts the remaining active time down, each second, into the remaining-time texts and the
	 * two progress bars (full = the whole active duration).
	 */
	public static class Countdown
	{
		public final StatusPanel statusPanel;

		public long totalMs;

		public CountDownTimer timer;

		public final ProgressBar progressBar;

		public final ProgressBar compactProgressBar;

		public final int startProgress;

		private final TextView valueText;

		private final TextView unitText;

		private final TextView compactText;

		Countdown(StatusPanel statusPanel)
		{
			this.statusPanel = statusPanel;
			progressBar = (ProgressBar) statusPanel.findViewById(R.id.progress_bar_panel_connection_progress);
			compactProgressBar = (ProgressBar) statusPanel.findViewById(R.id.progress_bar_panel_connection_compact_progress);
			valueText = (TextView) statusPanel.findViewById(R.id.text_view_panel_connection_remaining_value);
			unitText = (TextView) statusPanel.findViewById(R.id.text_view_panel_connection_remaining_unit);
			compactText = (TextView) statusPanel.findViewById(R.id.text_view_panel_connection_compact_remaining);
			startProgress = progressBar.getMax();
		}

		/**
		 * Shows the remaining time and counts it down; a running countdown is replaced.
		 */
		public void start(long remainingMs, PeriodFormatter.Parts parts)
		{
			cancel();
			show(parts, remainingMs);

			if (remainingMs > 0) {
				timer = new CountDownTimer(remainingMs, 1000L)
				{
					@Override
					public void onTick(long millisUntilFinished)
					{
						show(PeriodFormatter.format(new Duration(millisUntilFinished).toPeriod()
								.normalizedStandard()), millisUntilFinished);
					}

					@Override
					public void onFinish()
					{
						timer = null;
						show(PeriodFormatter.format(Period.ZERO), 0);
					}
				};
				timer.start();
			}
		}

		public void cancel()
		{
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}

		private void show(PeriodFormatter.Parts parts, long remainingMs)
		{
			valueText.setText(parts.value);
			unitText.setText(parts.unit);
			compactText.setText(parts.value + " " + parts.unit);

			// The bars show the remaining share of the whole active duration.
			int max = progressBar.getMax();
			int progress = totalMs > 0 ? (int) (max * Math.min(Math.max(remainingMs, 0), totalMs) / totalMs) : 0;
			progressBar.setProgress(progress);
			compactProgressBar.setProgress(progress);
		}
	}

	/**
	 * Detail line of the connected (the active packet) or disconnected state.
	 */
	public static class Details
	{
		private final StatusPanel statusPanel;

		private final TextView textView;

		private final boolean active;

		Details(StatusPanel statusPanel, TextView textView, boolean active)
		{
			this.statusPanel = statusPanel;
			this.textView = textView;
			this.active = active;
		}

		public void update(ConnectionState state)
		{
			Context context = statusPanel.getContext();
			PacketManager packetManager = PacketManager.getInstance(context);

			if (active) {
				ActivePacket packet = packetManager.getCurrentPacket();
				String duration = packet == null ? ""
						: DurationFormatter.format(context, packet.getDuration()).toString();
				int queued = packetManager.getActiveCount() - 1;
				textView.setText(queued > 0
						? context.getString(R.string.status_panel_active_details_queued, duration, queued)
						: context.getString(R.string.status_panel_active_details, duration));
			} else {
				textView.setText(state.fallback
						? R.string.status_panel_inactive_details_fallback
						: R.string.status_panel_inactive_details);
			}
		}
	}

	/**
	 * Dot that pulses while its state holds: the primary ones while a packet is active, the
	 * secondary ones while a fallback packet is there.
	 */
	public static class Indicator
	{
		private final StatusPanel statusPanel;

		private final View view;

		private final boolean primary;

		Indicator(StatusPanel statusPanel, View view, boolean primary)
		{
			this.statusPanel = statusPanel;
			this.view = view;
			this.primary = primary;
		}

		public void refresh()
		{
			boolean on = primary ? statusPanel.shownActive : statusPanel.shownFallback;
			view.setBackgroundResource(!on ? R.drawable.status_indicator_off
					: primary ? R.drawable.status_indicator_on : R.drawable.status_indicator_fallback);

			if (on) {
				if (view.getAnimation() == null) {
					Animation pulse = new AlphaAnimation(1.0f, 0.3f);
					pulse.setDuration(800L);
					pulse.setRepeatMode(Animation.REVERSE);
					pulse.setRepeatCount(Animation.INFINITE);
					view.startAnimation(pulse);
				}
			} else {
				view.clearAnimation();
			}
		}
	}

	public final View connectedCompactView;

	public final View connectedExtendedView;

	public final View disconnectedCompactView;

	public final View disconnectedExtendedView;

	public final Countdown countdown;

	public final Details activeDetails;

	public final Details inactiveDetails;

	public final Indicator primaryIndicator;

	public final Indicator compactPrimaryIndicator;

	public final Indicator secondaryIndicator;

	public final Indicator compactSecondaryIndicator;

	/**
	 * The state the panel shows; shown is false until a state was set.
	 */
	private boolean shown;

	private boolean shownActive;

	private boolean shownFallback;

	public StatusPanel(Context context)
	{
		this(context, null);
	}

	public StatusPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		inflate(context, R.layout.panel_connection, this);
		connectedExtendedView = findViewById(R.id.linear_layout_panel_connection_connected);
		connectedCompactView = findViewById(R.id.linear_layout_panel_connection_connected_compact);
		disconnectedExtendedView = findViewById(R.id.linear_layout_panel_connection_disconnected);
		disconnectedCompactView = findViewById(R.id.linear_layout_panel_connection_disconnected_compact);
		countdown = new Countdown(this);
		activeDetails = new Details(this,
				(TextView) findViewById(R.id.text_view_panel_connection_active_details), true);
		inactiveDetails = new Details(this,
				(TextView) findViewById(R.id.text_view_panel_connection_inactive_details), false);
		primaryIndicator = new Indicator(this,
				findViewById(R.id.view_panel_connection_primary_indicator), true);
		compactPrimaryIndicator = new Indicator(this,
				findViewById(R.id.view_panel_connection_compact_primary_indicator), true);
		secondaryIndicator = new Indicator(this,
				findViewById(R.id.view_panel_connection_secondary_indicator), false);
		compactSecondaryIndicator = new Indicator(this,
				findViewById(R.id.view_panel_connection_compact_secondary_indicator), false);
	}

	public static Context contextOf(StatusPanel statusPanel)
	{
		return statusPanel.getContext();
	}

	public static void setViewVisibility(View view, int visibility)
	{
		if (view != null && view.getVisibility() != visibility) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * Height of the compact strips in pixels.
	 */
	public int getCompactHeight()
	{
		return getResources().getDimensionPixelSize(R.dimen.status_panel_compact_height);
	}

	/**
	 * True when the panel shows the connected state (an active packet).
	 */
	public boolean isConnected()
	{
		return shownActive;
	}

	/**
	 * True when the panel already shows this state.
	 */
	public boolean isShowing(ConnectionState state)
	{
		return shown && shownActive == state.active && shownFallback == state.fallback;
	}

	public void setConnectionCompact(ConnectionState state)
	{
		showState(state.active, state.fallback, true);
	}

	public void setConnectionExtended(ConnectionState state)
	{
		showState(state.active, state.fallback, false);
	}

	/**
	 * A purchase made a packet active: the panel shows the connected state, extended, before the
	 * next sync confirms it.
	 */
	public void setPurchased(boolean purchased)
	{
		if (purchased) {
			showState(true, shownFallback, false);
		}
	}

	private void showState(boolean active, boolean fallback, boolean compact)
	{
		shown = true;
		shownActive = active;
		shownFallback = fallback;
		View compactView = active ? connectedCompactView : disconnectedCompactView;
		View extendedView = active ? connectedExtendedView : disconnectedExtendedView;
		// The other state's views are gone, so the panel measures to this state's height.
		setViewVisibility(active ? disconnectedCompactView : connectedCompactView, View.GONE);
		setViewVisibility(active ? disconnectedExtendedView : connectedExtendedView, View.GONE);
		setViewVisibility(compactView, compact ? View.VISIBLE : View.INVISIBLE);
		setViewVisibility(extendedView, compact ? View.INVISIBLE : View.VISIBLE);
	}
}
