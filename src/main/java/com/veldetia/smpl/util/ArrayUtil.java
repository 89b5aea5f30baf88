/*
 * Null-tolerant lookup of a string in an array.
 */
package com.veldetia.smpl.util;

/**
 * Array helpers.
 */
public final class ArrayUtil
{
	private ArrayUtil()
	{
	}

	public static boolean contains(String[] array, String value)
	{
		if (array == null)
		{
			return false;
		}
		for (String item : array)
		{
			// A null item matches a null value, so {"a", null} contains null.
			if (item == null ? value == null : item.equals(value))
			{
				return true;
			}
		}
		return false;
	}
}
