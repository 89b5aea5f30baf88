package com.veldetia.smpl.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.interaction.SimStateMonitor;

import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the app's notices (no SIM, SIM of another operator) as dialogs on the screen that is
 * attached. Notices that arrive while no screen is attached wait in a queue until showPending;
 * a notice leaves the queue when the user closes its dialog.
 */
public final class DialogManager
{
	private static volatile DialogManager instance;

	private final LinkedList<AppEvent.AppEventType> pending = new LinkedList<>();
	private Activity activity;
	private AlertDialog dialog;

	private DialogManager(final Context context)
	{
		final SimStateMonitor simStateMonitor = SimStateMonitor.getInstance(context);
		if (simStateMonitor.initialized)
		{
			if (!simStateMonitor.registered.get())
			{
				pending.add(AppEvent.AppEventType.UNREGISTERED_SIM);
			}
			else if (!simStateMonitor.isOperatorValid())
			{
				pending.add(AppEvent.AppEventType.INVALID_OPERATOR);
			}
		}
		EventBus.getDefault().register(this);
	}

	public static DialogManager getInstance(final Context context)
	{
		if (instance == null)
		{
			synchronized (DialogManager.class)
			{
				if (instance == null)
				{
					instance = new DialogManager(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	public void attach(final Activity activity)
	{
		if (this.activity != activity)
		{
			dismissDialog();
			this.activity = activity;
		}
	}

	/**
	 * Closes the dialog of this screen without acknowledging it, so it shows again on the next
	 * attach.
	 */
	public void detach(final Activity activity)
	{
		if (this.activity == activity)
		{
			dismissDialog();
			this.activity = null;
		}
	}

	public boolean isShowing()
	{
		return dialog != null && dialog.isShowing();
	}

	public void showPending()
	{
		if (activity == null || activity.isFinishing() || isShowing() || pending.isEmpty())
		{
			return;
		}
		final AppEvent.AppEventType notice = pending.getFirst();
		final boolean noSim = AppEvent.AppEventType.UNREGISTERED_SIM.equals(notice);
		final AlertDialog shown = new AlertDialog.Builder(activity)
			.setTitle(noSim ? R.string.dialog_unregistered_sim_title : R.string.dialog_invalid_operator_title)
			.setMessage(noSim ? R.string.dialog_unregistered_sim_body : R.string.dialog_invalid_operator_body)
			.setPositiveButton(R.string.dialog_button_ok, null)
			.create();
		shown.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(final DialogInterface dialogInterface)
			{
				// only a dialog closed by the user, not one closed by detach, is acknowledged
				if (dialog == shown)
				{
					dialog = null;
					pending.remove(notice);
					showPending();
				}
			}
		});
		dialog = shown;
		shown.show();
	}

	private void dismissDialog()
	{
		final AlertDialog current = dialog;
		dialog = null;
		if (current != null && current.isShowing())
		{
			current.dismiss();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAppEvent(final AppEvent event)
	{
		if (AppEvent.AppEventType.UNREGISTERED_SIM.equals(event.type) || AppEvent.AppEventType.INVALID_OPERATOR.equals(event.type))
		{
			final AppEvent.AppEventType notice = (AppEvent.AppEventType) event.type;
			if (!pending.contains(notice))
			{
				pending.add(notice);
			}
			showPending();
		}
	}
}
