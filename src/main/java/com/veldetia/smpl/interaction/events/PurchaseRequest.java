package com.veldetia.smpl.interaction.events;

import com.veldetia.smpl.pojo.MetaInfo;
import com.veldetia.smpl.pojo.Packet;

/**
 * Payload of TYPE_PURCHASE: the packet to buy, how it is paid and the purchase context.
 */
public class PurchaseRequest
{
	public static final String PAYMENT_BALANCE = "balance";

	public String paymentMethod;
	public Packet packet;
	public MetaInfo metaInfo;

	public PurchaseRequest(final String paymentMethod, final Packet packet, final MetaInfo metaInfo)
	{
		this.paymentMethod = paymentMethod;
		this.packet = packet;
		this.metaInfo = metaInfo;
	}
}
