package com.veldetia.smpl.manager;

import android.content.Context;
import android.util.Log;

import com.veldetia.smpl.config.ConfigurationManager;
import com.veldetia.smpl.config.PropertyManager;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.interaction.InteractionManager;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.net.NetworkRequestHandler;
import com.veldetia.smpl.pojo.ActiveSessionInfo;
import com.veldetia.smpl.pojo.ClientConfig;
import com.veldetia.smpl.pojo.ClientProperties;
import com.veldetia.smpl.pojo.SyncInfo;
import com.veldetia.smpl.prefs.AppPreferences;

import org.greenrobot.eventbus.EventBus;

/**
 * Applies a SyncInfo from a sync, a registration or a purchase to the local state: the packet
 * catalogue and pokes (PacketManager and the AppPreferences cache), the active session, the client
 * configuration and properties, and the account (through the InteractionManager). Only then is the
 * NetworkRequestHandler told, so it sees the new catalogue. A failure posts SYNC_FAILED.
 */
public class DataSyncManager
{
	private static final String PURCHASE_CODE = "com.veldetia.smpl.net.NetworkRequestHandler.PURCHASE_CODE";

	final Context context;

	public DataSyncManager(final Context context)
	{
		this.context = context.getApplicationContext();
	}

	/**
	 * Applies the sync info of a sync or a registration; the event carries request.data.
	 */
	public void execute(final SyncRequest request, final NetworkRequestHandler listener, final InteractionManager interactionManager)
	{
		apply(request.syncInfo, request.code, request.data, listener, interactionManager);
	}

	/**
	 * Applies the sync info a purchase returned; the event carries the callback's data, which the
	 * callback took before this call changed the catalogue.
	 */
	public void save(final SaveRequest request, final NetworkRequestHandler listener, final InteractionManager interactionManager)
	{
		final Object data = request.callback != null ? request.callback.getData() : null;
		apply(request.syncInfo, request.code, data, listener, interactionManager);
	}

	private synchronized void apply(final SyncInfo syncInfo, final String code, final Object data,
		final NetworkRequestHandler listener, final InteractionManager interactionManager)
	{
		SyncEvent.SyncEventStatus status;
		try
		{
			store(syncInfo, PURCHASE_CODE.equals(code), interactionManager);
			status = SyncEvent.SyncEventStatus.COMPLETE;
		}
		catch (RuntimeException e)
		{
			Log.w("DataSyncManager", "sync info not applied", e);
			status = SyncEvent.SyncEventStatus.FAILED;
			EventBus.getDefault().post(new AppEvent(PURCHASE_CODE.equals(code)
				? AppEvent.AppEventType.BUY_FAILED : AppEvent.AppEventType.SYNC_FAILED));
		}
		if (listener != null)
		{
			listener.onSyncEvent(new SyncEvent(code, status, data));
		}
	}

	private void store(final SyncInfo syncInfo, final boolean purchase, final InteractionManager interactionManager)
	{
		if (syncInfo == null)
		{
			throw new IllegalArgumentException("no sync info");
		}
		final AppPreferences preferences = AppPreferences.getInstance(context);

		// An empty catalogue keeps the stored one (PacketManager.load does the same).
		if (syncInfo.getPackets() != null && !syncInfo.getPackets().isEmpty())
		{
			preferences.savePackets(syncInfo.getPackets());
		}
		if (syncInfo.getPokes() != null)
		{
			preferences.savePokes(syncInfo.getPokes());
		}
		final PacketManager packetManager = PacketManager.getInstance(context);
		packetManager.load(syncInfo.getPackets(), syncInfo.getPokes());
		packetManager.updateSession(ActiveSessionInfo.extract(syncInfo), purchase);

		// The configuration is stored under the same rule ConfigurationManager accepts it by: not
		// older than the stored version and not empty.
		final ClientConfig config = syncInfo.getConfig();
		if (config != null)
		{
			final boolean accepted = config.getVersion() >= preferences.getConfigVersion()
				&& config.getConfigs() != null && !config.getConfigs().isEmpty();
			ConfigurationManager.getInstance(context).updateConfig(config);
			if (accepted)
			{
				preferences.saveConfig(config);
			}
		}

		// PropertyManager compares the hash with the stored one, so it is told before storing.
		final ClientProperties properties = syncInfo.getProperties();
		if (properties != null && properties.getHash() != null)
		{
			PropertyManager.getInstance(context).updateProperties(properties);
			preferences.saveProperties(properties);
		}

		(interactionManager != null ? interactionManager : new InteractionManager(context)).onSyncInfo(syncInfo);
	}

	/**
	 * A sync info to apply, the code naming its origin (NetworkRequestHandler.SYNC_CODE) and the
	 * data handed back in the SyncEvent.
	 */
	public static class SyncRequest
	{
		public final SyncInfo syncInfo;
		public final String code;
		public final Object data;

		public SyncRequest(final SyncInfo syncInfo, final String code, final Object data)
		{
			this.syncInfo = syncInfo;
			this.code = code;
			this.data = data;
		}
	}

	/**
	 * A purchase's sync info to apply, its code (NetworkRequestHandler.PURCHASE_CODE) and the
	 * callback that supplies the SyncEvent's data.
	 */
	public static class SaveRequest
	{
		public final SyncInfo syncInfo;
		public final String code;
		public final SaveCallback callback;

		public SaveRequest(final SyncInfo syncInfo, final String code, final SaveCallback callback)
		{
			this.syncInfo = syncInfo;
			this.code = code;
			this.callback = callback;
		}
	}

	/**
	 * Supplies the data a save reports back.
	 */
	public interface SaveCallback
	{
		Object getData();
	}

	/**
	 * Result of applying a sync info.
	 */
	public static class SyncEvent
	{
		public final String code;
		public final SyncEventStatus status;
		public final Object data;

		public SyncEvent(final String code, final SyncEventStatus status, final Object data)
		{
			this.code = code;
			this.status = status;
			this.data = data;
		}

		public enum SyncEventStatus
		{
			COMPLETE,
			FAILED
		}
	}
}
