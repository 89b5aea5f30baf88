package com.veldetia.smpl.interaction;

import com.veldetia.smpl.pojo.DeviceInfo;
import com.veldetia.smpl.pojo.RTLog;

import org.greenrobot.eventbus.EventBus;

/**
 * The events exchanged between screens, jobs and the interaction classes, and publish to post
 * them. Screen events are RTLogs, so EventTracker reports them like any other client event.
 */
public final class InteractionEvents
{
	private InteractionEvents()
	{
	}

	public static void publish(final Object event)
	{
		EventBus.getDefault().post(event);
	}

	/**
	 * A screen of the menu was entered or left, or a setting there was used.
	 */
	public static class ActivityEvent extends RTLog
	{
		private final ActivityEventType event;

		public ActivityEvent(final ActivityEventType event)
		{
			this.event = event;
		}

		public ActivityEventType getType()
		{
			return event;
		}

		public enum ActivityEventType
		{
			BALANCE_REFRESH,
			ACTIVITY_BALANCE_PURCHASES_IN,
			ACTIVITY_BALANCE_PURCHASES_OUT,
			SETTINGS_DRAWER_ENABLE,
			SETTINGS_DRAWER_DISABLE,
			ACTIVITY_PREFERENCES_IN,
			ACTIVITY_PREFERENCES_OUT,
			ACTIVITY_SELF_CARE_IN,
			ACTIVITY_SELF_CARE_OUT
		}
	}

	/**
	 * The main screen was entered or left.
	 */
	public static class ActivityTransition extends RTLog
	{
		private final Type event;

		public ActivityTransition(final Type event)
		{
			this.event = event;
		}

		public Type getType()
		{
			return event;
		}

		public enum Type
		{
			ACTIVITY_MAIN_IN,
			ACTIVITY_MAIN_OUT
		}
	}

	/**
	 * A registration code arrived by SMS.
	 */
	public static class CodeEntered
	{
		public String code;

		public CodeEntered(final String code)
		{
			this.code = code;
		}
	}

	/**
	 * The packet drawer (quick buy) setting changed.
	 */
	public static class DrawerSettingChanged
	{
		public final boolean enabled;

		public DrawerSettingChanged(final boolean enabled)
		{
			this.enabled = enabled;
		}
	}

	public static class DrawerEvent extends DrawerSettingChanged
	{
		public DrawerEvent(final boolean enabled)
		{
			super(enabled);
		}
	}

	public static class ErrorEvent extends com.veldetia.smpl.interaction.ErrorEvent
	{
		public ErrorEvent(final String threadName, final Throwable error)
		{
			super(threadName, error);
		}
	}

	/**
	 * Result of registration phase one for the given number. The states are int constants, so
	 * screens can switch on them with qualified case labels.
	 */
	public static class PhaseEvent
	{
		public final int state;
		public final String number;

		public PhaseEvent(final int state, final String number)
		{
			this.state = state;
			this.number = number;
		}

		public static final class PhaseState
		{
			public static final int SUCCESS = 0;
			public static final int FAILURE = 1;

			private PhaseState()
			{
			}
		}
	}

	public static class PhaseOneRequest extends com.veldetia.smpl.interaction.PhaseOneRequest
	{
		public PhaseOneRequest(final DeviceInfo deviceInfo, final String msisdn)
		{
			super(deviceInfo, msisdn);
		}
	}

	/**
	 * Result of registration phase two as the code screen sees it.
	 */
	public static class PhaseTwoResponse
	{
		public Status status;

		public PhaseTwoResponse(final Status status)
		{
			this.status = status;
		}

		public enum Status
		{
			SUCCESS,
			FAILURE,
			CONNECTION_FAILED
		}
	}

	public static class TecHashRequest extends com.veldetia.smpl.interaction.TecHashRequest
	{
		public TecHashRequest(final String hash)
		{
			super(hash);
		}
	}
}
