package com.veldetia.smpl.interaction;

/**
 * Payload of TYPE_TOP_UP: the number to top up, the amount and the voucher code.
 */
public class TopUpRequest
{
	public String msisdn;
	public float amount;
	public String voucher;

	public TopUpRequest(final String msisdn, final float amount, final String voucher)
	{
		this.msisdn = msisdn;
		this.amount = amount;
		this.voucher = voucher;
	}
}
