package com.veldetia.smpl.interaction;

/**
 * Payload of the terms-and-conditions hash jobs: the hash as a string of digits.
 */
public class TecHashRequest
{
	public String hash;

	public TecHashRequest(final String hash)
	{
		this.hash = hash;
	}
}
