package com.veldetia.smpl.helper;

/**
 * Turns hash codes into the strings sent in place of raw device ids.
 */
public final class StringHelper
{
	private StringHelper()
	{
	}

	/**
	 * The prefix followed by the hash as unsigned hexadecimal, e.g. (-1, "") gives "ffffffff".
	 */
	public static String hashCodeToString(int hash, String prefix)
	{
		return (prefix != null ? prefix : "") + Integer.toHexString(hash);
	}
}
