package com.veldetia.smpl.interaction.events;

import com.veldetia.smpl.interaction.InteractionEvents;

/**
 * Posted by the phase-two job when the request could not be completed.
 */
public class PhaseTwoResultEvent extends InteractionEvents.PhaseTwoResponse
{
	public PhaseTwoResultEvent(final Status status)
	{
		super(status);
	}
}
