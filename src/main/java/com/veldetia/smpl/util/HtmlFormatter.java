package com.veldetia.smpl.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * Turns simple HTML text (e.g. lines joined with &lt;br&gt;) into styled text.
 */
public final class HtmlFormatter
{
	private HtmlFormatter()
	{
	}

	@SuppressWarnings("deprecation")
	public static Spanned format(String html)
	{
		String text = html == null ? "" : html;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
		}
		return Html.fromHtml(text);
	}
}
