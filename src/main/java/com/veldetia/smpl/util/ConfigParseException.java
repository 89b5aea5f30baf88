package com.veldetia.smpl.util;

/**
 * A JSON value could not be read or written (see JsonUtil).
 */
public class ConfigParseException extends Exception
{
	public ConfigParseException(String message)
	{
		super(message);
	}

	public ConfigParseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
