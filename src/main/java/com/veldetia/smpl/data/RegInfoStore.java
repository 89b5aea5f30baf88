package com.veldetia.smpl.data;

import android.content.Context;
import android.util.Log;

import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.net.NetworkRequestHandler;
import com.veldetia.smpl.pojo.RegInfo;

/**
 * Stores a new registration (reg id and key already encrypted by the caller) as the account's, so
 * the account counts as registered, and then tells the NetworkRequestHandler with a
 * RegistrationEvent carrying the callback's data.
 */
public class RegInfoStore
{
	public final Context context;

	public RegInfoStore(final Context context)
	{
		this.context = context.getApplicationContext();
	}

	public void save(final SaveTask task, final NetworkRequestHandler listener)
	{
		RegistrationEvent event;
		try
		{
			Account.getInstance(context).setRegInfo(task.regInfo);
			event = new RegistrationEvent(task.code, RegistrationEvent.RegistrationEventStatus.COMPLETE,
				task.callback != null ? task.callback.getData() : null);
		}
		catch (RuntimeException e)
		{
			Log.w("RegInfoStore", "registration not stored", e);
			event = new RegistrationEvent(task.code, RegistrationEvent.RegistrationEventStatus.FAILED, null);
		}
		if (listener != null)
		{
			listener.onRegistrationEvent(event);
		}
	}

	/**
	 * Supplies the data a stored registration reports back.
	 */
	public interface SaveCallback
	{
		Object getData();
	}

	/**
	 * A registration as received, the code naming its origin and the callback for the event data.
	 */
	public static class SaveRequest
	{
		public final RegInfo regInfo;
		public final String code;
		public final SaveCallback callback;

		public SaveRequest(final RegInfo regInfo, final String code, final SaveCallback callback)
		{
			this.regInfo = regInfo;
			this.code = code;
			this.callback = callback;
		}
	}

	/**
	 * A registration ready to store, as it is to be kept.
	 */
	public class SaveTask
	{
		final RegInfo regInfo;
		final String code;
		final SaveCallback callback;

		public SaveTask(final RegInfo regInfo, final String code, final SaveCallback callback)
		{
			this.regInfo = regInfo;
			this.code = code;
			this.callback = callback;
		}
	}

	/**
	 * Result of storing a registration.
	 */
	public static class RegistrationEvent
	{
		public final String code;
		public final RegistrationEventStatus status;
		public final Object data;

		public RegistrationEvent(final String code, final RegistrationEventStatus status, final Object data)
		{
			this.code = code;
			this.status = status;
			this.data = data;
		}

		public enum RegistrationEventStatus
		{
			COMPLETE,
			FAILED
		}
	}
}
