package com.veldetia.smpl.interaction;

import android.content.Context;

import com.veldetia.smpl.pojo.SyncInfo;

/**
 * Applies the account part of a sync result (balance, postpaid flag, time of the sync) for the
 * DataSyncManager, which hands it every SyncInfo it stores.
 */
public class InteractionManager
{
	final Context context;

	public InteractionManager(final Context context)
	{
		this.context = context.getApplicationContext();
	}

	public void onSyncInfo(final SyncInfo syncInfo)
	{
		if (syncInfo == null)
		{
			return;
		}
		final Account account = Account.getInstance(context);
		account.setBalance(syncInfo.getBalance());
		account.setPostpaid(syncInfo.isPostpaid());
		account.setBlocked(syncInfo.isBlocked());
		account.lastSyncMs = System.currentTimeMillis();
		account.saveState();
	}
}
