package com.veldetia.smpl.net;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Request;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Makes every RequestAPI call fail with an IOException whose message is the error's string
 * resource name (err_...), as the ErrorInterceptor names it. Any other failure, such as a reply
 * that cannot be read as the expected type, is err_unknown.
 */
public final class ErrorHandlingCallAdapterFactory extends CallAdapter.Factory
{
	private static final String ERROR_PREFIX = "err_";
	private static final String ERR_UNKNOWN = "err_unknown";

	@Override
	public CallAdapter<?, ?> get(final Type returnType, final Annotation[] annotations, final Retrofit retrofit)
	{
		if (getRawType(returnType) != Call.class || !(returnType instanceof ParameterizedType))
		{
			return null;
		}
		final Type responseType = getParameterUpperBound(0, (ParameterizedType) returnType);
		return new CallAdapter<Object, Call<Object>>()
		{
			@Override
			public Type responseType()
			{
				return responseType;
			}

			@Override
			public Call<Object> adapt(final Call<Object> call)
			{
				return new ErrorHandlingCall<>(call);
			}
		};
	}

	/**
	 * The error name for a failed call: kept when it already is one, err_unknown otherwise.
	 */
	static IOException toError(final Throwable t)
	{
		if (t instanceof IOException && t.getMessage() != null && t.getMessage().startsWith(ERROR_PREFIX))
		{
			return (IOException) t;
		}
		return new IOException(ERR_UNKNOWN, t);
	}

	static final class ErrorHandlingCall<T> implements Call<T>
	{
		private final Call<T> delegate;

		ErrorHandlingCall(final Call<T> delegate)
		{
			this.delegate = delegate;
		}

		@Override
		public Response<T> execute() throws IOException
		{
			// ErrorInterceptor has already turned any non-2xx reply into a named IOException.
			try
			{
				return delegate.execute();
			}
			catch (IOException | RuntimeException e)
			{
				throw toError(e);
			}
		}

		@Override
		public void enqueue(final Callback<T> callback)
		{
			delegate.enqueue(new Callback<T>()
			{
				@Override
				public void onResponse(final Call<T> call, final Response<T> response)
				{
					callback.onResponse(ErrorHandlingCall.this, response);
				}

				@Override
				public void onFailure(final Call<T> call, final Throwable t)
				{
					callback.onFailure(ErrorHandlingCall.this, toError(t));
				}
			});
		}

		@Override
		public boolean isExecuted()
		{
			return delegate.isExecuted();
		}

		@Override
		public void cancel()
		{
			delegate.cancel();
		}

		@Override
		public boolean isCanceled()
		{
			return delegate.isCanceled();
		}

		@Override
		public Call<T> clone()
		{
			return new ErrorHandlingCall<>(delegate.clone());
		}

		@Override
		public Request request()
		{
			return delegate.request();
		}

		@Override
		public Timeout timeout()
		{
			return delegate.timeout();
		}
	}
}
