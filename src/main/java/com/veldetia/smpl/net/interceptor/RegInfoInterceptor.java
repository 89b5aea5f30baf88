package com.veldetia.smpl.net.interceptor;

import com.veldetia.smpl.pojo.RegInfo;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the credentials of the given registration as X-Reg-Id and X-Reg-Key. A missing
 * registration, id or key is sent as the unregistered placeholder.
 */
public final class RegInfoInterceptor implements Interceptor
{
	private static final String REG_ID_PLACEHOLDER = "APP_REG_ID_PLACEHOLDER";
	private static final String REG_KEY_PLACEHOLDER = "REG_KEY_PLACEHOLDER";

	private final String regId;
	private final String regKey;

	public RegInfoInterceptor(final RegInfo info)
	{
		this.regId = info != null && info.getRegid() != null ? info.getRegid() : REG_ID_PLACEHOLDER;
		this.regKey = info != null && info.getRegkey() != null ? info.getRegkey() : REG_KEY_PLACEHOLDER;
	}

	@Override
	public Response intercept(final Chain chain) throws IOException
	{
		final Request request = chain.request().newBuilder()
			.header("X-Reg-Id", regId)
			.header("X-Reg-Key", regKey)
			.build();
		return chain.proceed(request);
	}
}
