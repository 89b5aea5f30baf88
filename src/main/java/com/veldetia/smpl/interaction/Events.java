package com.veldetia.smpl.interaction;

import com.veldetia.smpl.interaction.events.PurchaseRequest;
import com.veldetia.smpl.pojo.MetaInfo;
import com.veldetia.smpl.pojo.Packet;

/**
 * Events about packets that are both scheduled as jobs and posted on the EventBus.
 */
public final class Events
{
	private Events()
	{
	}

	/**
	 * A packet purchase paid from the balance.
	 */
	public static class Purchase extends PurchaseRequest
	{
		public Purchase(final Packet packet, final MetaInfo metaInfo)
		{
			super(PurchaseRequest.PAYMENT_BALANCE, packet, metaInfo);
		}
	}
}
