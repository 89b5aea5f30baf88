/*
 * Foreground service that keeps the quick-buy data-request dialog shown while the device is
 * offline and holds no packet. Each start re-checks both conditions: it stops if either is now
 * met, otherwise it posts DATA_REQ for the overlay DialogManager. Once subscribed, it closes the
 * dialog and stops when connectivity returns or a purchase succeeds.
 */
package com.veldetia.smpl.interaction;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.StateEvent;
import com.veldetia.smpl.jobs.DialogManager;
import com.veldetia.smpl.util.NetworkUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Foreground service started by the quick-buy check while the device is offline without a packet.
 * It asks the overlay DialogManager for the data-request dialog (AppEvent DATA_REQ) and stops
 * once connectivity returns or a packet is bought, closing the dialog.
 */
public class QuickBuyService extends Service
{
	private static final int NOTIFICATION_ID = 77441122;
	private static final String CHANNEL_ID = "com.veldetia.smpl.interaction.QuickBuyService.CHANNEL";

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Foreground start comes first, so the ongoing notification is up before any dialog work.
		startForeground(NOTIFICATION_ID, buildNotification());
		// the overlay queue must exist before DATA_REQ is posted, it subscribes when created
		DialogManager.getInstance(getApplicationContext());
		// EventBus throws when an already registered subscriber registers again, hence the guard.
		if (!EventBus.getDefault().isRegistered(this))
		{
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// A later start that arrives after recovery stops the service instead of reopening the
		// dialog.
		if (NetworkUtil.isConnected(this) || PacketManager.getInstance(this).hasAnyPacket())
		{
			stopSelf();
		}
		else
		{
			EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.DATA_REQ));
		}
		// The system does not recreate a killed service; a new quick-buy check must start it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		if (EventBus.getDefault().isRegistered(this))
		{
			EventBus.getDefault().unregister(this);
		}
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent)
	{
		return null;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onStateEvent(final StateEvent event)
	{
		if (StateEvent.Type.CONNECTIVITY_CHANGED.equals(event.type) && NetworkUtil.isConnected(this))
		{
			close();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAppEvent(final AppEvent event)
	{
		if (AppEvent.AppEventType.BUY_SUCCESS.equals(event.type))
		{
			close();
		}
		else if (AppEvent.AppEventType.CLOSE_PURCHASE_DIALOG.equals(event.type))
		{
			// The dialog is already closing (close() also lands here), so only stop, without
			// posting again.
			stopSelf();
		}
	}

	private void close()
	{
		EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.CLOSE_PURCHASE_DIALOG));
		stopSelf();
	}

	private Notification buildNotification()
	{
		// Notification channels exist only from Android O; creating one with an existing id keeps
		// that channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (manager != null)
			{
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.quick_buy_channel_name),
					NotificationManager.IMPORTANCE_LOW));
			}
		}
		return new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setContentTitle(getString(R.string.quick_buy_notification_title))
			.setContentText(getString(R.string.quick_buy_notification_text))
			.setOngoing(true)
			.build();
	}
}
