package com.veldetia.smpl.util;

import android.content.Context;

import bo.com.viva.comptelfwd.smpl.R;

import java.util.Locale;

/**
 * Formats prices with two decimals and the currency symbol (R.string.currency) as prefix, e.g.
 * "Bs 10.00". Offers a static API (init + formatPrice) and an instance API (getInstance or
 * setContext, then format).
 */
public final class PriceFormatter
{
	private static volatile String currency = "";

	private PriceFormatter()
	{
	}

	public static void init(Context context)
	{
		currency = context.getString(R.string.currency);
	}

	public static PriceFormatter getInstance(Context context)
	{
		init(context);
		return new PriceFormatter();
	}

	public String format(float price)
	{
		return formatPrice(price);
	}

	public static String formatPrice(float price)
	{
		return currency.isEmpty() ? formatPriceNoCurrency(price) : currency + " " + formatPriceNoCurrency(price);
	}

	public static String formatPriceNoCurrency(float price)
	{
		return String.format(Locale.US, "%.2f", price);
	}

	/**
	 * Discount of the discounted price against the full one, in whole percent (0 when the full
	 * price is not positive).
	 */
	public static int discountPercentage(float discounted, float full)
	{
		if (full <= 0f)
		{
			return 0;
		}
		return Math.round((full - discounted) * 100f / full);
	}
}
