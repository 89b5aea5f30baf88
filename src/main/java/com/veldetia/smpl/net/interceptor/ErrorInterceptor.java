package com.veldetia.smpl.net.interceptor;

import android.content.Context;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.interaction.PacketManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Turns a failed call into an IOException whose message is the error's string resource name
 * (err_...). A non-2xx reply carries {"code":"err_xxx","message":"text"}; a reply without it is
 * named by its status, and a transport failure is err_service_unavailable (no connection or
 * timeout) or err_unknown. The code and the text are left in PacketManager.errorCode and
 * .errorMessage, where the screens read them.
 */
public final class ErrorInterceptor implements Interceptor
{
	private final Context context;

	public ErrorInterceptor(final Context context)
	{
		this.context = context.getApplicationContext();
	}

	@Override
	public Response intercept(final Chain chain) throws IOException
	{
		final Response response;
		try
		{
			response = chain.proceed(chain.request());
		}
		catch (ConnectException | SocketTimeoutException | UnknownHostException e)
		{
			throw fail(context.getResources().getResourceEntryName(R.string.err_service_unavailable), null, e);
		}
		catch (IOException e)
		{
			throw fail(context.getResources().getResourceEntryName(R.string.err_unknown), null, e);
		}

		if (response.isSuccessful())
		{
			return response;
		}

		String code = null;
		String message = null;
		final ResponseBody body = response.body();
		try
		{
			final JsonElement json = JsonParser.parseString(body != null ? body.string() : "");
			if (json.isJsonObject())
			{
				final JsonObject error = json.getAsJsonObject();
				code = error.has("code") && !error.get("code").isJsonNull() ? error.get("code").getAsString() : null;
				message = error.has("message") && !error.get("message").isJsonNull() ? error.get("message").getAsString() : null;
			}
		}
		catch (JsonParseException | IllegalStateException | UnsupportedOperationException | IOException ignored)
		{
			// no error JSON: the status names the error
		}
		finally
		{
			response.close();
		}
		if (code == null || code.isEmpty())
		{
			code = codeFor(context, response.code());
		}
		throw fail(code, message, null);
	}

	/**
	 * Resource name for a reply without an error body: 503 is err_service_unavailable, other 5xx
	 * err_internal_server, anything else err_unknown.
	 */
	public static String codeFor(final Context context, final int status)
	{
		final int resId = status == 503 ? R.string.err_service_unavailable
			: status >= 500 ? R.string.err_internal_server : R.string.err_unknown;
		return context.getResources().getResourceEntryName(resId);
	}

	/**
	 * Notes the error for the screens. Without a message the app's own text for the code is used,
	 * or err_unknown's text for a code the app does not know.
	 */
	private IOException fail(final String code, String message, final Throwable cause)
	{
		if (message == null || message.isEmpty())
		{
			final int resId = context.getResources().getIdentifier(code, "string", context.getPackageName());
			message = context.getString(resId != 0 ? resId : R.string.err_unknown);
		}
		final PacketManager packetManager = PacketManager.getInstance(context);
		packetManager.errorCode = code;
		packetManager.errorMessage = message;
		return cause != null ? new IOException(code, cause) : new IOException(code);
	}
}
