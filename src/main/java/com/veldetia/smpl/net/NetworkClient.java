package com.veldetia.smpl.net;

import com.veldetia.smpl.util.RequestStatusUtil;

/**
 * Per-process state of the client's requests that belongs to one registration. The API itself is
 * built for each job from the stored registration, so only the request statuses outlive it.
 */
public final class NetworkClient
{
	/**
	 * Job types whose requests carry the registration.
	 */
	private static final String[] REGISTERED_TYPES = {ClientNetworkJob.TYPE_SYNC, ClientNetworkJob.TYPE_FULL_SYNC,
		ClientNetworkJob.TYPE_PURCHASE, ClientNetworkJob.TYPE_BALANCE, ClientNetworkJob.TYPE_HISTORY,
		ClientNetworkJob.TYPE_GET_SHARE_CODE, ClientNetworkJob.TYPE_REDEEM_SHARE, ClientNetworkJob.TYPE_TOP_UP,
		ClientNetworkJob.TYPE_TEC_GET_HASH, ClientNetworkJob.TYPE_TEC_HASH_UPDATE, ClientNetworkJob.TYPE_DEVICE_INFO_UPDATE,
		ClientNetworkJob.TYPE_REG_PHASE_ONE, ClientNetworkJob.TYPE_REG_PHASE_TWO};

	private NetworkClient()
	{
	}

	/**
	 * Forgets the status of every registration-bound request, so one left in progress under the
	 * old registration does not hold back the same request under the next one.
	 */
	public static void reset()
	{
		for (String type : REGISTERED_TYPES)
		{
			RequestStatusUtil.setStatus(type, null);
		}
	}
}
