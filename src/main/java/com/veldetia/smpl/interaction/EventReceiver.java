package com.veldetia.smpl.interaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.PacketEvent;
import com.veldetia.smpl.jobs.FireTimedNotificationJob;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.notification.NotificationPrefs;
import com.veldetia.smpl.pojo.ActivePacket;
import com.veldetia.smpl.util.DurationFormatter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives the alarms PacketManager arms. "expiringIntentAction": the packets end soon, so the
 * offer notification is scheduled. "expiredIntentAction": the current packet ended, so it leaves
 * the session, the next one is timed, PacketEvent EXPIRED (or FALLBACK when only a fallback packet
 * is left) is posted and a sync is requested. "availableIntentAction": packet availability
 * changed, so the refresh alarm is re-armed and POKES_UPDATED is posted.
 */
public class EventReceiver extends BroadcastReceiver
{
	static final String ACTION_EXPIRING = "expiringIntentAction";
	static final String ACTION_EXPIRED = "expiredIntentAction";
	static final String ACTION_AVAILABLE = "availableIntentAction";

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final String action = intent.getAction();
		if (action == null)
		{
			return;
		}
		final Context appContext = context.getApplicationContext();
		switch (action)
		{
			case ACTION_EXPIRING:
				if (Account.getInstance(appContext).isRegistered())
				{
					FireTimedNotificationJob.scheduleTimedNotification(appContext, NotificationPrefs.POKE_NOTIFICATION_ID);
				}
				break;

			case ACTION_EXPIRED:
				onExpired(appContext);
				break;

			case ACTION_AVAILABLE:
			{
				final PacketManager packetManager = PacketManager.getInstance(appContext);
				// the alarm has fired, so the next availability change is armed afresh
				packetManager.refreshMillis = -1;
				packetManager.getAvailablePackets();
				EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.POKES_UPDATED));
				break;
			}

			default:
				break;
		}
	}

	private static void onExpired(final Context context)
	{
		final PacketManager packetManager = PacketManager.getInstance(context);
		final List<ActivePacket> activePackets = packetManager.activeSession.getActivePackets();
		boolean ended = false;
		if (!activePackets.isEmpty() && remainingMillis(packetManager, activePackets.get(0)) <= 0)
		{
			activePackets.remove(0);
			ended = true;
		}
		packetManager.cancelIntents();

		final PacketEvent.Type type;
		if (!packetManager.activeSession.isValid())
		{
			packetManager.clearSession();
			type = PacketEvent.Type.EXPIRED;
		}
		else
		{
			packetManager.storeActiveSession();
			packetManager.scheduleSessionEnd();
			type = activePackets.isEmpty() ? PacketEvent.Type.FALLBACK : PacketEvent.Type.EXPIRED;
		}
		EventBus.getDefault().post(new PacketEvent(type));

		if (ended && Account.getInstance(context).isRegistered())
		{
			ClientNetworkJob.scheduleWithBackoff(context, ClientNetworkJob.TYPE_SYNC);
		}
	}

	/**
	 * Same reckoning as PacketManager: skewed clock against skewed activation.
	 */
	private static long remainingMillis(final PacketManager packetManager, final ActivePacket packet)
	{
		final long now = System.currentTimeMillis() + packetManager.clockSkew;
		final long started = DurationFormatter.parseTimestamp(packet.getActivation()) + packetManager.purchaseSkew;
		return DurationFormatter.parseDuration(packet.getDuration()) - (now - started);
	}
}
