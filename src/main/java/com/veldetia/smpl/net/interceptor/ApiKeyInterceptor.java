/*
 * Reads the key once at construction, then sets it on each request passing through OkHttp's chain.
 */
package com.veldetia.smpl.net.interceptor;

import android.content.Context;

import bo.com.viva.comptelfwd.smpl.R;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the app's API key (R.string.api_key) as X-Api-Key to every request.
 */
public final class ApiKeyInterceptor implements Interceptor
{
	private final String apiKey;

	public ApiKeyInterceptor(final Context context)
	{
		this.apiKey = context.getString(R.string.api_key);
	}

	@Override
	public Response intercept(final Chain chain) throws IOException
	{
		// header() replaces any X-Api-Key value already on the request instead of adding a second
		// one.
		final Request request = chain.request().newBuilder()
			.header("X-Api-Key", apiKey)
			.build();
		return chain.proceed(request);
	}
}
