package com.veldetia.smpl.interaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.config.ConfigurationManager;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.StateEvent;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.util.DeviceInfoHelper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

/**
 * Tracks the SIM card and connectivity. registered is true while a SIM is ready. SIM changes post
 * StateEvent SIM_CHANGED (plus UNREGISTERED_SIM / INVALID_OPERATOR when they apply), network
 * changes post StateEvent CONNECTIVITY_CHANGED.
 */
public final class SimStateMonitor
{
	/**
	 * Broadcast the telephony stack sends on SIM state changes.
	 */
	static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";

	private static volatile SimStateMonitor instance;

	private final Context context;
	public boolean initialized;
	public final AtomicBoolean registered = new AtomicBoolean(false);

	private final BroadcastReceiver simReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context receiverContext, final Intent intent)
		{
			onSimChanged();
		}
	};

	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context receiverContext, final Intent intent)
		{
			EventBus.getDefault().post(new StateEvent(StateEvent.Type.CONNECTIVITY_CHANGED));
		}
	};

	private SimStateMonitor(final Context context)
	{
		this.context = context.getApplicationContext();
	}

	public static SimStateMonitor getInstance(final Context context)
	{
		if (instance == null)
		{
			synchronized (SimStateMonitor.class)
			{
				if (instance == null)
				{
					instance = new SimStateMonitor(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Reads the SIM state once and starts listening for SIM and connectivity changes.
	 */
	public void initialize()
	{
		registered.set(isSimReady());
		context.registerReceiver(simReceiver, new IntentFilter(ACTION_SIM_STATE_CHANGED));
		context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	void onSimChanged()
	{
		registered.set(isSimReady());
		EventBus.getDefault().post(new StateEvent(StateEvent.Type.SIM_CHANGED));
		if (!registered.get())
		{
			EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.UNREGISTERED_SIM));
		}
		else if (!isOperatorValid())
		{
			EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.INVALID_OPERATOR));
		}
		// a new SIM changes what the operator knows of the device
		if (registered.get() && Account.getInstance(context).isRegistered())
		{
			ClientNetworkJob.schedule(context, ClientNetworkJob.TYPE_DEVICE_INFO_UPDATE, new DeviceInfoRequest(DeviceInfoHelper.getDeviceInfo(context)));
		}
	}

	private boolean isSimReady()
	{
		final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * The SIM operator (MCC+MNC) must be one of the comma separated valid_operator_codes. An empty
	 * list accepts every operator, and so does a SIM that reports no operator.
	 */
	public boolean isOperatorValid()
	{
		final String codes = (String) ConfigurationManager.getInstance(context).getResourceValue(R.string.valid_operator_codes,
			ConfigurationManager.ValueType.string);
		if (codes == null || codes.trim().isEmpty())
		{
			return true;
		}
		final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		final String operator = telephonyManager == null ? null : telephonyManager.getSimOperator();
		if (operator == null || operator.isEmpty())
		{
			return true;
		}
		for (String code : codes.split(","))
		{
			if (code.trim().equals(operator))
			{
				return true;
			}
		}
		return false;
	}
}
