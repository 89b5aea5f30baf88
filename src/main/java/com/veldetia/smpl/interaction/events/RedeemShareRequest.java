package com.veldetia.smpl.interaction.events;

/**
 * Payload of TYPE_REDEEM_SHARE: the share code to redeem.
 */
public class RedeemShareRequest
{
	public String shareCode;

	public RedeemShareRequest(final String shareCode)
	{
		this.shareCode = shareCode;
	}
}
