package com.veldetia.smpl.interaction.events;

/**
 * Payload of TYPE_REG_PHASE_TWO: shortCode is the number submitted in phase one (sent as the
 * '#'-prefixed reg id) and authCode the SMS code.
 */
public class PhaseTwoRequest
{
	public String shortCode;
	public String authCode;

	public PhaseTwoRequest(final String shortCode, final String authCode)
	{
		this.shortCode = shortCode;
		this.authCode = authCode;
	}
}
