package com.veldetia.smpl.util;

import android.content.Context;

/**
 * Phone numbers of the operator's country (Bolivia, +591): 8-digit national numbers.
 * <p>
 * normalize strips spaces and a leading "+591" or "591" country code; the result must be exactly
 * 8 digits, anything else (other characters, other lengths, empty input) gives {@link #INVALID}.
 */
public final class NumberFormatter
{
	public static final String INVALID = "com.veldetia.smpl.util.PhoneNumberHelper.INVALID";
	private static final String COUNTRY_CODE = "591";
	private static final int NATIONAL_LENGTH = 8;

	private NumberFormatter()
	{
	}

	public static String normalize(Context context, String number)
	{
		if (number == null)
		{
			return INVALID;
		}
		String digits = number.replace(" ", "");
		if (digits.startsWith("+" + COUNTRY_CODE))
		{
			digits = digits.substring(COUNTRY_CODE.length() + 1);
		}
		else if (digits.startsWith(COUNTRY_CODE) && digits.length() == COUNTRY_CODE.length() + NATIONAL_LENGTH)
		{
			digits = digits.substring(COUNTRY_CODE.length());
		}
		if (digits.length() != NATIONAL_LENGTH)
		{
			return INVALID;
		}
		for (int i = 0; i < digits.length(); i++)
		{
			if (digits.charAt(i) < '0' || digits.charAt(i) > '9')
			{
				return INVALID;
			}
		}
		return digits;
	}

	/**
	 * A valid number shown in two groups of four, e.g. "7123 4567"; other text is shown as given,
	 * null as "".
	 */
	public static String formatPhoneNumber(Context context, String number)
	{
		if (number == null)
		{
			return "";
		}
		String normalized = normalize(context, number);
		if (INVALID.equals(normalized))
		{
			return number;
		}
		return normalized.substring(0, 4) + " " + normalized.substring(4);
	}
}
