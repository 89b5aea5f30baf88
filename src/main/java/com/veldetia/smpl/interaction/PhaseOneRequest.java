package com.veldetia.smpl.interaction;

import com.veldetia.smpl.pojo.DeviceInfo;

/**
 * Payload of TYPE_REG_PHASE_ONE. Every field lives here, because the job serializes the payload
 * as this class: key is the device info sent as the body, msisdn the number to register.
 */
public class PhaseOneRequest
{
	public DeviceInfo key;
	public String msisdn;

	public PhaseOneRequest(final DeviceInfo key, final String msisdn)
	{
		this.key = key;
		this.msisdn = msisdn;
	}
}
