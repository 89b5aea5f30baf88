package com.veldetia.smpl.interaction;

/**
 * Result of registration phase one, published by NetworkRequestHandler.
 */
public class PhaseEvent extends InteractionEvents.PhaseEvent
{
	public PhaseEvent(final int state, final String number)
	{
		super(state, number);
	}
}
