package com.veldetia.smpl.net.interceptor;

import android.content.Context;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the device language as Accept-Language, read on each request so a language change applies
 * at once.
 */
public final class LocaleInterceptor implements Interceptor
{
	/**
	 * The context is not needed: the values come from the platform.
	 */
	public LocaleInterceptor(final Context context)
	{
	}

	@Override
	public Response intercept(final Chain chain) throws IOException
	{
		final Request request = chain.request().newBuilder()
			.header("Accept-Language", Locale.getDefault().toLanguageTag())
			.build();
		return chain.proceed(request);
	}
}
