package com.veldetia.smpl.net.interceptor;

import android.content.Context;
import android.os.Build;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the device model (X-Device-Model) and the Android release (X-Os-Version) to every request.
 */
public final class DeviceInfoInterceptor implements Interceptor
{
	/**
	 * The context is not needed: the values come from the platform.
	 */
	public DeviceInfoInterceptor(final Context context)
	{
	}

	@Override
	public Response intercept(final Chain chain) throws IOException
	{
		final Request request = chain.request().newBuilder()
			.header("X-Device-Model", Build.MODEL != null ? Build.MODEL : "")
			.header("X-Os-Version", Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "")
			.build();
		return chain.proceed(request);
	}
}
