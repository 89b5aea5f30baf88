package com.veldetia.smpl.net;

/**
 * Encrypting or decrypting the stored registration failed (missing secret, bad cipher text, or no
 * cipher on the device).
 */
public class EncryptionException extends Exception
{
	public EncryptionException(final String message)
	{
		super(message);
	}

	public EncryptionException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
