package com.veldetia.smpl.util;

/**
 * Digit-string encoding of int hashes and small number padding.
 * <p>
 * toDigits writes the 32 bits of the value, read as unsigned, in base alphabet.length(), using
 * the alphabet's characters as digit symbols (index 0 is the zero symbol). parse reads strings
 * written with {@link #DIGITS}, so parse(toDigits(h, DIGITS), 0) == h for every int, negatives
 * included.
 */
public final class HashUtil
{
	public static final String DIGITS = "1234567890";

	private HashUtil()
	{
	}

	public static String toDigits(int value, String alphabet)
	{
		int base = alphabet.length();
		long rest = value & 0xFFFFFFFFL;
		StringBuilder digits = new StringBuilder();
		do
		{
			digits.append(alphabet.charAt((int) (rest % base)));
			rest /= base;
		}
		while (rest > 0);
		return digits.reverse().toString();
	}

	/**
	 * Reads a string written by toDigits with {@link #DIGITS}; null, empty, foreign characters or
	 * a value beyond 32 bits give the default.
	 */
	public static int parse(String digits, int defaultValue)
	{
		if (digits == null || digits.isEmpty() || digits.length() > 10)
		{
			return defaultValue;
		}
		long value = 0;
		for (int i = 0; i < digits.length(); i++)
		{
			int digit = DIGITS.indexOf(digits.charAt(i));
			if (digit < 0)
			{
				return defaultValue;
			}
			value = value * DIGITS.length() + digit;
		}
		if (value > 0xFFFFFFFFL)
		{
			return defaultValue;
		}
		return (int) value;
	}

	/**
	 * The number left-padded with the pad text to at least two characters, e.g. (5, "0") gives
	 * "05".
	 */
	public static String padLeft(int number, String pad)
	{
		StringBuilder text = new StringBuilder(Integer.toString(number));
		while (text.length() < 2 && pad != null && !pad.isEmpty())
		{
			text.insert(0, pad);
		}
		return text.toString();
	}
}
